package dorrarix.photos.dropbox;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import dorrarix.photos.base.LoginFragment;
import dorrarix.photos.constant.PhotoSource;
import dorrarix.util.ExceptionLogger;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.commonshttp.CommonsHttpOAuthProvider;

/**
 * LoginFragment variant for Dropbox, using the OAuth 1 request-token, authorize and access-token
 * steps of the Dropbox API. The result bundle carries "ACCESS_TOKEN" and "ACCESS_SECRET", the keys
 * DropboxPhotos.processLoginBundle reads.
 */
public class DropboxLoginFragment extends LoginFragment {

	protected static final String REQUEST_URL = "https://api.dropbox.com/1/oauth/request_token";
	protected static final String ACCESS_URL = "https://api.dropbox.com/1/oauth/access_token";
	protected static final String AUTHORIZE_URL = "https://www.dropbox.com/1/oauth/authorize";

	private String mAppKey;
	private String mAppSecret;
	private CommonsHttpOAuthProvider mProvider;
	private CommonsHttpOAuthConsumer mConsumer;

	/**
	 * No-arg constructor for framework re-creation; the keys and listener are then unset.
	 */
	public DropboxLoginFragment() {
		super();
	}

	public DropboxLoginFragment(String appKey, String appSecret, String redirectUrl, LoginListener listener) {
		super(redirectUrl, listener);
		this.mAppKey = appKey;
		this.mAppSecret = appSecret;
	}

	@Override
	protected PhotoSource getSource() {
		return PhotoSource.Dropbox;
	}

	/**
	 * Blocking network call that returns the authorization URL; a failure is thrown to init, which
	 * reports it to the listener.
	 */
	@Override
	protected String prepareUrl() throws Exception {
		mConsumer = new CommonsHttpOAuthConsumer(mAppKey, mAppSecret);
		mProvider = new CommonsHttpOAuthProvider(REQUEST_URL, ACCESS_URL, AUTHORIZE_URL);
		// mConsumer keeps the request token that processFinalUrl exchanges, so this must run
		// before it.
		return mProvider.retrieveRequestToken(mConsumer, mRedirectUri);
	}

	/**
	 * Dropbox redirects with the authorized request token (and no verifier); it is exchanged for
	 * the access token on a background thread, and onComplete is posted to the UI thread.
	 */
	@Override
	protected void processFinalUrl(String url) {
		new Thread(new Runnable() {
			public void run() {
				try {
					// Uses the provider and consumer set by prepareUrl; without that call they are
					// null.
					mProvider.retrieveAccessToken(mConsumer, null);

					final Bundle values = new Bundle();
					values.putString("ACCESS_TOKEN", mConsumer.getToken());
					values.putString("ACCESS_SECRET", mConsumer.getTokenSecret());
					// Posted to the main looper so onComplete runs on the UI thread.
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							mListener.onComplete(values);
						}
					});
				} catch (final Exception e) {
					ExceptionLogger.log(e);
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							// Passes the exception itself on, not a code and message as
							// DropboxDialog does.
							mListener.onFailure(e);
						}
					});
				}
			}
		}).start();

		// Runs right after the exchange thread starts, so loading stops without waiting for the
		// token.
		mWebView.stopLoading();
	}
}
