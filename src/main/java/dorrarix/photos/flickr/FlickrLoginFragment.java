/*
 * Supplies the Flickr OAuth steps to the LoginFragment flow. prepareUrl fetches a request token
 * for the redirect URI, keeps the Flickr client and token secret in fields, and returns an
 * authorization URL asking for WRITE permission; processFinalUrl later reads the token and
 * verifier from the redirect URL and exchanges them for an access token. prepareUrl must therefore
 * run first, or mFlickr is still null.
 */
package dorrarix.photos.flickr;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.net.URL;

import dorrarix.photos.base.LoginFragment;
import dorrarix.photos.constant.PhotoSource;
import dorrarix.util.ExceptionLogger;

import com.googlecode.flickrjandroid.Flickr;
import com.googlecode.flickrjandroid.auth.Permission;
import com.googlecode.flickrjandroid.oauth.OAuth;
import com.googlecode.flickrjandroid.oauth.OAuthInterface;
import com.googlecode.flickrjandroid.oauth.OAuthToken;
import com.googlecode.flickrjandroid.people.User;

public class FlickrLoginFragment extends LoginFragment {

	protected String mTokenSecret;
	/**
	 * Set before the success post so a repeated exchange cannot post onComplete twice; once set it
	 * also suppresses onFailure.
	 */
	protected boolean mIsCompleted;
	protected String mApiKey;

	protected Flickr mFlickr;
	protected String mAuthTokenSecret;

	/**
	 * Assigns no key, secret, redirect or listener.
	 */
	public FlickrLoginFragment() {
		super();
	}

	public FlickrLoginFragment(String apiKey, String secretKey,
			String redirectUrl, LoginListener listener) {
		super(redirectUrl, listener);
		this.mApiKey = apiKey;
		this.mTokenSecret = secretKey;
	}

	@Override
	protected PhotoSource getSource() {
		return PhotoSource.Flickr;
	}

	@Override
	protected String prepareUrl() throws Exception {
		// Network calls; any exception propagates to the caller.
		mFlickr = new Flickr(mApiKey, mTokenSecret);
		OAuthToken token;
		token = mFlickr.getOAuthInterface().getRequestToken(
				mRedirectUri);
		mAuthTokenSecret = token.getOauthTokenSecret();
		URL url = mFlickr.getOAuthInterface().buildAuthenticationUrl(
				Permission.WRITE, token);
		return url.toString();
	}

	@Override
	protected void processFinalUrl(String finalUrl) {
		try {
			// Expects exactly two &-separated parts and keeps the text after the first = in each:
			// a redirect ending in ?oauth_token=abc&oauth_verifier=def gives abc and def, provided
			// the redirect URI has no = of its own. Other part counts return without calling the
			// listener.
			String[] urlParts = finalUrl.split("&");

			if (urlParts == null || urlParts.length != 2) {
				return;
			}
			final String oauthToken = urlParts[0].substring(urlParts[0]
					.indexOf("=") + 1);
			final String oauthVerifier = urlParts[1]
					.substring(urlParts[1].indexOf("=") + 1);

			final OAuthInterface oauthApi = mFlickr.getOAuthInterface();
			// The exchange runs on a worker thread; onComplete, or onFailure when the exchange
			// throws, is posted to the UI thread through the main looper.
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						OAuth accessToken = oauthApi.getAccessToken(
								oauthToken, mAuthTokenSecret, oauthVerifier);

						// A null access token posts nothing, so the listener hears neither
						// outcome.
						if (accessToken != null) {
							User user = accessToken.getUser();
							OAuthToken token = accessToken.getToken();
							final Bundle bundle = new Bundle();
							bundle.putString("OAUTH_TOKEN",
									token.getOauthToken());
							bundle.putString("TOKEN_SECRET",
									token.getOauthTokenSecret());
							bundle.putString("USER_ID", user.getId());
							bundle.putString("USERNAME", user.getUsername());
							bundle.putString("PHOTOS_URL", user.getPhotosurl());
							bundle.putString("MOBILE_URL", user.getMobileurl());
							bundle.putString("PROFILE_URL",
									user.getProfileurl());

							if (!mIsCompleted) {
								mIsCompleted = true;
								new Handler(Looper.getMainLooper()).post(new Runnable() {
									@Override
									public void run() {
										mListener.onComplete(bundle);
									}
								});

							}
						}
					} catch (Exception e) {
						ExceptionLogger.log(e);
						if (!mIsCompleted) {
							new Handler(Looper.getMainLooper()).post(new Runnable() {
								@Override
								public void run() {
									mListener.onFailure(e);
								}
							});
						}
					}
				}
			}).start();
		} catch (Exception e) {
			// Errors before the thread starts, such as a null mFlickr, are only logged.
			ExceptionLogger.log(e);
		}
	}
}
