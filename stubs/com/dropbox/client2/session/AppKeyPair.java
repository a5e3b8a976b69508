/*
 * Stand-in for the Dropbox Android SDK 1.x AppKeyPair (not served by any registry): the app's
 * key and secret.
 */
package com.dropbox.client2.session;

public final class AppKeyPair {
	public final String key;
	public final String secret;

	public AppKeyPair(String key, String secret) {
		this.key = key;
		this.secret = secret;
	}
}
