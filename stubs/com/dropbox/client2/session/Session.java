/*
 * Stand-in for the Dropbox Android SDK 1.x Session (not served by any registry): the sign-in
 * state a DropboxAPI works with. AndroidAuthSession is the only implementation.
 */
package com.dropbox.client2.session;

import org.apache.http.HttpRequest;

public interface Session {

	/**
	 * The access an app asked for: only its own app folder, or the whole Dropbox.
	 */
	public enum AccessType {
		APP_FOLDER, DROPBOX
	}

	public AppKeyPair getAppKeyPair();

	public AccessTokenPair getAccessTokenPair();

	public void setAccessTokenPair(AccessTokenPair accessTokenPair);

	public boolean isLinked();

	public void unlink();

	public void sign(HttpRequest request);
}
