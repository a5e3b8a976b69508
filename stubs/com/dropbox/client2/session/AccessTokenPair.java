/*
 * Stand-in for the Dropbox Android SDK 1.x AccessTokenPair (not served by any registry): the
 * token key and secret a sign-in gives; setting it on the session links the session.
 */
package com.dropbox.client2.session;

public final class AccessTokenPair {
	public final String key;
	public final String secret;

	public AccessTokenPair(String key, String secret) {
		this.key = key;
		this.secret = secret;
	}
}
