/*
 * Stand-in for the Dropbox Android SDK 1.x AndroidAuthSession (not served by any registry). It is
 * a sign-in stand-in: no Dropbox server is asked. The session is linked once the app's login path
 * sets an access token pair (setAccessTokenPair) and unlinked again by unlink(). sign() adds the
 * same OAuth 1.0 PLAINTEXT Authorization header the SDK adds.
 */
package com.dropbox.client2.android;

import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.http.HttpRequest;

public class AndroidAuthSession implements Session {
	private final AppKeyPair mAppKeyPair;
	private AccessTokenPair mAccessTokenPair;

	/**
	 * The SDK's constructor also takes an AccessType. This stub takes only the app key pair.
	 */
	public AndroidAuthSession(AppKeyPair appKeyPair) {
		mAppKeyPair = appKeyPair;
	}

	@Override
	public AppKeyPair getAppKeyPair() {
		return mAppKeyPair;
	}

	@Override
	public AccessTokenPair getAccessTokenPair() {
		return mAccessTokenPair;
	}

	@Override
	public void setAccessTokenPair(AccessTokenPair accessTokenPair) {
		mAccessTokenPair = accessTokenPair;
	}

	@Override
	public boolean isLinked() {
		return mAccessTokenPair != null;
	}

	@Override
	public void unlink() {
		mAccessTokenPair = null;
	}

	@Override
	public void sign(HttpRequest request) {
		StringBuilder auth = new StringBuilder();
		auth.append("OAuth oauth_version=\"1.0\"");
		auth.append(", oauth_signature_method=\"PLAINTEXT\"");
		auth.append(", oauth_consumer_key=\"").append(encode(mAppKeyPair.key)).append("\"");
		String signature = encode(mAppKeyPair.secret) + "&";
		if (mAccessTokenPair != null) {
			auth.append(", oauth_token=\"").append(encode(mAccessTokenPair.key)).append("\"");
			signature += encode(mAccessTokenPair.secret);
		}
		auth.append(", oauth_signature=\"").append(signature).append("\"");
		request.addHeader("Authorization", auth.toString());
	}

	private static String encode(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new AssertionError(e);
		}
	}
}
