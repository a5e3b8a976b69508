/*
 * Full-screen dialog that runs a Twitter OAuth login in a WebView using twitter4j. The constructor
 * clears cookies, builds a client from the consumer key and secret, starts a background task to
 * fetch a request token, and shows itself. When the token arrives, the task builds a close button
 * and a WebView that loads the authorization URL. The WebView client watches for a redirect to the
 * callback URL, pulls out the oauth_verifier, and swaps it for an access token on a worker thread.
 * The token, secret, user id and screen name then go to DialogListener.onComplete, while a cancel
 * or an error goes to onCancel. One shared ProgressDialog shows a spinner during network and page
 * loads.
 */
package dorrarix.photos.twitter;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import dorrarix.photos.R;
import dorrarix.util.ExceptionLogger;
import dorrarix.util.L;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;

public class TwitterDialog extends Dialog {

	protected DialogListener mListener;
	protected ProgressDialog mSpinner;
	protected ImageView mCrossImage;
	protected WebView mWebView;
	protected FrameLayout mContent;
	protected Twitter mTwitter = null;
	protected RequestToken mRequestToken = null;
	protected ConfigurationBuilder mConfbuilder;
	protected String mUrl;
	protected String mCallbackUrl;
	protected String mConsumerKey;
	protected String mConsumerSecret;
	protected Configuration mConf;

	protected static final String DISPLAY_STRING = "touch";
	protected static final int PADDING = 2;
	protected static final int MARGIN = 4;
	protected static final float[] DIMENSIONS_DIFF_LANDSCAPE = { 20, 60 };
	protected static final float[] DIMENSIONS_DIFF_PORTRAIT = { 40, 60 };
	protected static final FrameLayout.LayoutParams FILL = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);

	/**
	 * Removing all cookies keeps an earlier web session from logging in silently as the previous
	 * account. The access token is set to null so that the request-token call is signed with
	 * consumer credentials only.
	 */
	public TwitterDialog(Context context, DialogListener listener, String consumerKey, String consumerSecret, String callbackUrl) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		mListener = listener;
		CookieSyncManager.createInstance(context);
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.removeAllCookie();
		mCallbackUrl = callbackUrl;
		mConsumerKey = consumerKey;
		mConsumerSecret = consumerSecret;
		mContent = new FrameLayout(getContext());
		mConfbuilder = new ConfigurationBuilder();
		mConf = mConfbuilder.setOAuthConsumerKey(mConsumerKey).setOAuthConsumerSecret(mConsumerSecret).build();
		mTwitter = new TwitterFactory(mConf).getInstance();
		mTwitter.setOAuthAccessToken(null);
		// The task runs before show(), but its UI callbacks post to the main thread, so they run
		// after the constructor returns.
		new BackgroundAsyncTask().execute();

		show();
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	public interface DialogListener {
		public abstract void onComplete(Bundle bundle);

		public abstract void onCancel();
	}

	private class BackgroundAsyncTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The spinner is created on the UI thread before the network call. onPageStarted and
			// the cancel paths later rely on mSpinner being non-null.
			mSpinner = TwitterDialog.this.showSpinnerDialog();
			mSpinner.show();
		}

		@Override
		protected Boolean doInBackground(Void... args) {
			try {
				// These are network calls, so they stay off the UI thread. mRequestToken is kept
				// because the later access-token exchange needs the same token.
				mRequestToken = mTwitter.getOAuthRequestToken(mCallbackUrl);
				mUrl = mRequestToken.getAuthorizationURL();

			} catch (TwitterException ex) {
				ExceptionLogger.log(ex);
				return false;
			}

			return true;
		}

		@Override
		protected void onPostExecute(Boolean success) {
			super.onPostExecute(success);

			// The close image is created first because its drawable's intrinsic width sets the
			// WebView padding. For example, a 40 px wide icon gives 20 px padding on each side.
			if (success) {
				createCrossImage();
				int crossWidth = mCrossImage.getDrawable().getIntrinsicWidth();
				setUpWebView(crossWidth / 2);
				mContent.addView(mCrossImage, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				addContentView(mContent, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			} else {
				TwitterDialog.this.dismissSpinnerDialog(mSpinner);
				if (isShowing())
					dismiss();
			}
		}

	}

	/**
	 * The icon starts invisible and only appears in onPageFinished, so it cannot be tapped before
	 * the page is shown. Tapping it reports onCancel and then closes the dialog.
	 */
	private void createCrossImage() {
		mCrossImage = new ImageView(getContext());

		mCrossImage.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mListener.onCancel();
				dismiss();
			}
		});

		Drawable crossDrawable = getContext().getResources().getDrawable(R.drawable.close);
		mCrossImage.setImageDrawable(crossDrawable);
		mCrossImage.setVisibility(View.INVISIBLE);
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void setUpWebView(int margin) {
		LinearLayout webViewContainer = new LinearLayout(getContext());

		mWebView = new WebView(getContext());
		mWebView.setVerticalScrollBarEnabled(false);
		mWebView.setHorizontalScrollBarEnabled(false);
		mWebView.setWebViewClient(new TwitterWebViewClient());
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.loadUrl(mUrl);
		mWebView.setLayoutParams(FILL);
		mWebView.setVisibility(View.INVISIBLE);

		webViewContainer.setPadding(margin, margin, margin, margin);
		webViewContainer.addView(mWebView);
		mContent.addView(webViewContainer);
	}

	private class TwitterWebViewClient extends WebViewClient {
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			L.d("Webview loading URL: %s", url);
			super.onPageStarted(view, url, favicon);
			// Each new page load shows the spinner again if an earlier load dismissed it. This
			// replaces mSpinner with a new dialog.
			if (!mSpinner.isShowing()) {
				mSpinner = TwitterDialog.this.showSpinnerDialog();
				mSpinner.show();
			}
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			TwitterDialog.this.dismissSpinnerDialog(mSpinner);
			mContent.setBackgroundColor(Color.TRANSPARENT);
			mWebView.setVisibility(View.VISIBLE);
			mCrossImage.setVisibility(View.VISIBLE);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			L.d("Redirect URL: %s", url);

			if (url != null) {
				if (url.toString().startsWith(mCallbackUrl)) {
					final String verifier = Uri.parse(url).getQueryParameter("oauth_verifier");
					// The verifier-for-token exchange is a network call, so it runs on a new
					// thread. The listener callbacks below are therefore made from that thread.
					new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								AccessToken accessToken = mTwitter.getOAuthAccessToken(mRequestToken, verifier);
								String token = accessToken.getToken();
								String secret = accessToken.getTokenSecret();
								long id = accessToken.getUserId();
								String userName = String.valueOf(accessToken.getScreenName());

								Bundle bundle = new Bundle();
								bundle.putString("TwitterToken", token);
								bundle.putString("TwitterSecretKey", secret);
								bundle.putLong("UserId", id);
								bundle.putString("UserName", userName);

								mListener.onComplete(bundle);
								return;
							} catch (Exception e) {
								ExceptionLogger.log(e);
								TwitterDialog.this.dismissSpinnerDialog(mSpinner);
								mListener.onCancel();
								return;
							} finally {
								TwitterDialog.this.dismissSpinnerDialog(mSpinner);
								dismiss();
							}
						}
					}).start();
				}
			}

			return url != null && url.startsWith(mCallbackUrl);
		}
	}

	/**
	 * Cancelling the spinner, for example with the back button, ends the whole login: it dismisses
	 * the spinner, reports onCancel and closes the dialog.
	 */
	public ProgressDialog showSpinnerDialog() {
		ProgressDialog progressDialog;
		progressDialog = new ProgressDialog(getContext());
		progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		progressDialog.setMessage("Loading..");
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
				mListener.onCancel();
				TwitterDialog.this.dismiss();
			}
		});
		return progressDialog;
	}

	/**
	 * Any exception from dismiss is logged and swallowed, so callers never see it.
	 */
	public void dismissSpinnerDialog(ProgressDialog p) {
		try {
			p.dismiss();
		} catch (Exception ex) {
			ExceptionLogger.log(ex);
		}
	}
}
