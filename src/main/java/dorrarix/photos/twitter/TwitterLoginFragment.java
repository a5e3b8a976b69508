/*
 * LoginFragment variant for Twitter OAuth built on twitter4j. onActivityCreated builds a client
 * from the consumer key and secret and starts a task that fetches a request token and
 * authorization URL. That task then calls processUrl, which loads the URL into the base class's
 * web view on the UI thread. The base class hands the final redirect URL to processFinalUrl, which
 * swaps the oauth_verifier for an access token off the UI thread and posts the result or failure
 * to the listener on the main looper. mRequestToken is shared between the two steps, so the final
 * URL must belong to the request token this fragment fetched.
 */
package dorrarix.photos.twitter;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import dorrarix.photos.base.LoginFragment;
import dorrarix.photos.constant.PhotoSource;
import dorrarix.util.ExceptionLogger;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;

public class TwitterLoginFragment extends LoginFragment {

	protected String mConsumerKey;
	protected String mConsumerSecret;
	protected Twitter mTwitter = null;
	protected RequestToken mRequestToken = null;
	protected ConfigurationBuilder mConfbuilder;
	protected String mUrl;
	protected Configuration mConf;

	/**
	 * The no-arg constructor leaves the keys null. A fragment that the system recreates is
	 * replaced or dropped by its host (LoginActivity, OnboardingActivity) before it starts.
	 */
	public TwitterLoginFragment() {
	}

	public TwitterLoginFragment(String consumerKey, String consumerSecret, String redirectUri, LoginListener listener) {
		super(redirectUri, listener);
		mConsumerKey = consumerKey;
		mConsumerSecret = consumerSecret;
	}

	@Override
	public void init(DialogInitializedListener listener) {
		// nothing to do here, all init is done at onActivityCreated
	}

	@Override
	protected PhotoSource getSource() {
		return PhotoSource.Twitter;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mConfbuilder = new ConfigurationBuilder();
		mConf = mConfbuilder.setOAuthConsumerKey(mConsumerKey).setOAuthConsumerSecret(mConsumerSecret).build();
		mTwitter = new TwitterFactory(mConf).getInstance();
		mTwitter.setOAuthAccessToken(null);
		new BackgroundAsyncTask().execute();
	}

	@Override
	protected void processFinalUrl(String url) {
		final String verifier = Uri.parse(url).getQueryParameter("oauth_verifier");
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					AccessToken accessToken = mTwitter.getOAuthAccessToken(mRequestToken, verifier);
					String token = accessToken.getToken();
					String secret = accessToken.getTokenSecret();
					long id = accessToken.getUserId();
					String userName = String.valueOf(accessToken.getScreenName());

					final Bundle bundle = new Bundle();
					bundle.putString("TwitterToken", token);
					bundle.putString("TwitterSecretKey", secret);
					bundle.putLong("UserId", id);
					bundle.putString("UserName", userName);

					// deliver the result on the UI thread through the main looper
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							mListener.onComplete(bundle);
						}
					});
				} catch (Exception e) {
					ExceptionLogger.log(e);
					// Failure is also delivered on the UI thread.
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							// onFailure gets null as its argument; the logged exception is not
							// passed on.
							mListener.onFailure(null);
						}
					});
				}
            }
		}).start();
	}

	@Override
	protected String prepareUrl() {
		return mUrl;
	}

	/**
	 * Setup happens on the UI thread through the activity. A null URL or a detached activity ends
	 * the call with no listener callback at all, while an empty URL reports onFailure.
	 */
	public void processUrl(final DialogInitializedListener initListener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				final String url = prepareUrl();

				if (url != null && getActivity() != null) {
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (url != null && url.length() > 0) {
								setUpWebView(url);
								if (initListener != null) {
									initListener.onSuccess();
								}
							} else {
								if (initListener != null) {
									initListener.onFailure();
								}
							}
						}
					});
				}
			}
		}).start();
	}

	private class BackgroundAsyncTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(Void... args) {
			try {
				// mRedirectUri comes from the LoginFragment constructor. Twitter redirects to it
				// with oauth_verifier once the user authorizes.
				mRequestToken = mTwitter.getOAuthRequestToken(mRedirectUri);
				mUrl = mRequestToken.getAuthorizationURL();
			} catch (TwitterException ex) {
				ExceptionLogger.log(ex);
				return false;
			}

			return true;
		}

		@Override
		protected void onPostExecute(Boolean success) {
			// processUrl is called whether or not the fetch succeeded. After a failed first fetch
			// mUrl is still null, so processUrl does nothing visible.
			super.onPostExecute(success);
			processUrl(null);
		}
	}
}
