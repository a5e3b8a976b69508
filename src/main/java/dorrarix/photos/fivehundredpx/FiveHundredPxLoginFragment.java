package dorrarix.photos.fivehundredpx;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import dorrarix.photos.base.LoginFragment;
import dorrarix.photos.constant.PhotoSource;
import dorrarix.util.ExceptionLogger;
import dorrarix.util.L;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.commonshttp.CommonsHttpOAuthProvider;

/**
 * Performs the 500px OAuth 1.0a flow for LoginFragment: prepareUrl fetches the authorization URL
 * and processFinalUrl exchanges the returned verifier for tokens.
 */
public class FiveHundredPxLoginFragment extends LoginFragment {

	protected String mConsumerSecretKey;
	protected String mConsumerKey;

	protected CommonsHttpOAuthConsumer mConsumer;
	protected CommonsHttpOAuthProvider mProvider;

	// OAuth endpoints for 500px.
	protected static final String REQUEST_URL = "https://api.500px.com/v1/oauth/request_token";
	protected static final String ACCESS_URL = "https://api.500px.com/v1/oauth/access_token";
	protected static final String AUTHORIZE_URL = "https://api.500px.com/v1/oauth/authorize";

	public FiveHundredPxLoginFragment() {
		super();
	}

	public FiveHundredPxLoginFragment(String consumerKey, String consumerSecretKey,
			String redirectUri, LoginListener listener) {
		super(redirectUri, listener);
		mConsumerKey = consumerKey;
		mConsumerSecretKey = consumerSecretKey;
	}

	@Override
	protected PhotoSource getSource() {
		return PhotoSource.FiveHundredPx;
	}

	@Override
	protected String prepareUrl() {
		String authUrl = null;
		// Initialize parts of Signpost.
		mConsumer = new CommonsHttpOAuthConsumer(mConsumerKey, mConsumerSecretKey);
		mProvider = new CommonsHttpOAuthProvider(REQUEST_URL, ACCESS_URL, AUTHORIZE_URL);
		try {
			// Returns the URL we'll send the user to.
			authUrl = mProvider.retrieveRequestToken(mConsumer, mRedirectUri);
		} catch (Exception e) {
			ExceptionLogger.log(e);
			// prepareUrl runs on a worker thread, so the failure is posted to the UI thread.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					mListener.onFailure(null);
				}
			});
		}
		return authUrl;
	}

	@Override
	public void processFinalUrl(String url) {
		try {
			Uri oUri = Uri.parse(url);
			final String oauthVerifier = oUri.getQueryParameter("oauth_verifier");
			L.d("oauthVerifier: %s", oauthVerifier);

			// The token exchange runs on its own thread, and the result is posted to the UI thread
			// through the main looper, so it does not depend on the fragment still being attached.
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						// Exchange the verifier for the access token.
						mProvider.retrieveAccessToken(mConsumer, oauthVerifier);

						final Bundle values = new Bundle();
						values.putString("ACCESS_TOKEN", mConsumer.getToken());
						values.putString("TOKEN_SECRET", mConsumer.getTokenSecret());
						new Handler(Looper.getMainLooper()).post(new Runnable() {

							@Override
							public void run() {
								mListener.onComplete(values);
							}
						});
					} catch (Exception e) {
						new Handler(Looper.getMainLooper()).post(new Runnable() {
							@Override
							public void run() {
								mListener.onFailure(null);
							}
						});
						ExceptionLogger.log(e);
					}
				}
			}).start();
		} catch (Exception e) {
			mListener.onFailure(null);
			ExceptionLogger.log(e);
		}
	}
}
