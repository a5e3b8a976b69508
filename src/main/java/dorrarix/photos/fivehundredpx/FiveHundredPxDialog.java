package dorrarix.photos.fivehundredpx;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import dorrarix.photos.R;
import dorrarix.util.ExceptionLogger;
import dorrarix.util.L;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.commonshttp.CommonsHttpOAuthProvider;

/**
 * Full-screen dialog that runs the 500px OAuth 1.0a login in a WebView and hands the resulting
 * access token and secret to a DialogListener.
 */
public class FiveHundredPxDialog extends Dialog {
	static final String DISPLAY_STRING = "touch";

	private DialogListener mListener;
	private ProgressDialog mSpinner;

	private String mConsumerSecretKey;
	private String mConsumerKey;
	private String mRedirectUri;

	private FrameLayout mContent;
	private WebView mWebView;
	private ImageView mCrossImage;
	static final float[] DIMENSIONS_DIFF_LANDSCAPE = { 20, 60 }; // 20px
	// per
	// side
	// -
	// width,
	// 60px
	// -
	// height
	// in
	// landscape
	// mode
	static final float[] DIMENSIONS_DIFF_PORTRAIT = { 40, 60 }; // 40px
	// per
	// side
	// -
	// width,
	// 60px
	// -
	// height
	// in
	// portrait
	// mode
	static final FrameLayout.LayoutParams MATCH_PARENT = new FrameLayout.LayoutParams(
			FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

	static final FrameLayout.LayoutParams WRAP_CONTENT = new FrameLayout.LayoutParams(
			FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);

	static final int MARGIN = 4;
	static final int PADDING = 2;

	private CommonsHttpOAuthConsumer mConsumer;
	private CommonsHttpOAuthProvider mProvider;

	// OAuth endpoints for 500px.
	private static final String REQUEST_URL = "https://api.500px.com/v1/oauth/request_token";
	private static final String ACCESS_URL = "https://api.500px.com/v1/oauth/access_token";
	private static final String AUTHORIZE_URL = "https://api.500px.com/v1/oauth/authorize";

	public FiveHundredPxDialog(Context context, DialogListener listener, String consumerKey,
			String consumerSecretKey, String redirectUri) {
		// Full screen dialog without a title bar.
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
		mListener = listener;
		mConsumerKey = consumerKey;
		mRedirectUri = redirectUri;
		mConsumerSecretKey = consumerSecretKey;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		init(context, null);
	}

	private void createCrossImage() {
		mCrossImage = new ImageView(getContext());
		// Dismiss the dialog when user click on the 'x'
		mCrossImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mListener.onFailure();
				FiveHundredPxDialog.this.dismiss();
			}
		});
		Drawable crossDrawable = getContext().getResources().getDrawable(R.drawable.close);
		mCrossImage.setImageDrawable(crossDrawable);
		/*
		 * 'x' should not be visible while webview is loading make it visible
		 * only after webview has fully loaded
		 */
		mCrossImage.setVisibility(View.INVISIBLE);
	}

	/**
	 * Runs on the background thread started by init, because retrieveRequestToken makes a network
	 * call; returns null and reports onFailure if the request token cannot be fetched.
	 */
	private String initAuth() {
		// Initialize parts of Signpost.
		mConsumer = new CommonsHttpOAuthConsumer(mConsumerKey, mConsumerSecretKey);
		mProvider = new CommonsHttpOAuthProvider(REQUEST_URL, ACCESS_URL, AUTHORIZE_URL);

		// Request token; yields the authorization URL to direct the user to.
		String authUrl = null;

		try {
			// Returns the URL we'll send the user to.
			authUrl = mProvider.retrieveRequestToken(mConsumer, mRedirectUri);
		} catch (Exception e) {
			ExceptionLogger.log(e);
			mListener.onFailure();
			authUrl = null;
		}
		return authUrl;

	}

	/**
	 * JavaScript is enabled so the 500px authorize page can work; both the WebView and the close
	 * button stay invisible until the first page finishes loading.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	private void setUpWebView(int margin, String authUrl) {
		LinearLayout webViewContainer = new LinearLayout(getContext());
		mWebView = new WebView(getContext());
		mWebView.setVerticalScrollBarEnabled(false);
		mWebView.setHorizontalScrollBarEnabled(false);
		mWebView.setWebViewClient(new MyWebViewClient());
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.loadUrl(authUrl);
		mWebView.setLayoutParams(MATCH_PARENT);
		mWebView.setVisibility(View.INVISIBLE);
		mWebView.setInitialScale(85);

		webViewContainer.setPadding(margin, margin, margin, margin);
		webViewContainer.addView(mWebView);
		mContent.addView(webViewContainer);
	}

	private class MyWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			return super.shouldOverrideUrlLoading(view, url);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			dismissSpinnerDialog(mSpinner);
			mContent.setBackgroundColor(Color.TRANSPARENT);
			mWebView.setVisibility(View.VISIBLE);
			mCrossImage.setVisibility(View.VISIBLE);
		}

		@Override
		public void onPageStarted(WebView view, final String url, Bitmap favicon) {
			L.d("url: %s", url);

			// A page on the redirect URI is not passed to the superclass, so it is handled only by
			// the verifier exchange below rather than treated as a normal load.
			if (url != null && !url.toString().startsWith(mRedirectUri))
				super.onPageStarted(view, url, favicon);

			// mSpinner is replaced with a new instance when the old one has been hidden, so each
			// page load shows a fresh spinner.
			if (!mSpinner.isShowing()) {
				mSpinner = showSpinnerDialog();
				mSpinner.show();
			}

			// Reaching the redirect URI ends the login: the oauth_verifier query parameter is
			// taken from the URL and exchanged for an access token.
			if (url != null && url.toString().startsWith(mRedirectUri)) {
				try {
					Uri oUri = Uri.parse(url);
					final String oauthVerifier = oUri.getQueryParameter("oauth_verifier");
					L.d("oauthVerifier: %s", oauthVerifier);

					// The access token exchange is a network call, so it runs off the UI thread;
					// onComplete is called on this worker thread, and a failure is logged and
					// reported through onFailure on the same thread.
					new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								// Exchange the verifier for the access token.
								mProvider.retrieveAccessToken(mConsumer, oauthVerifier);

								Bundle values = new Bundle();
								values.putString("ACCESS_TOKEN", mConsumer.getToken());
								values.putString("TOKEN_SECRET", mConsumer.getTokenSecret());
								
								mListener.onComplete(values);
							} catch (Exception e) {
								ExceptionLogger.log(e);
								mListener.onFailure();
							}
						}
					}).start();

					// Loading is stopped and the dialog is dismissed right away; the token
					// exchange keeps running on its own thread after the dialog has closed.
					mWebView.stopLoading();
				} catch (Exception e) {
					ExceptionLogger.log(e);
				} finally {
					dismissSpinnerDialog(mSpinner);
					FiveHundredPxDialog.this.dismiss();
				}
			}
		}
	}

	public void dismissSpinnerDialog(ProgressDialog spinner) {
		try {
			if (spinner.isShowing()) {
				spinner.dismiss();
			}
		} catch (Exception e) {
			ExceptionLogger.log(e);
		}
	}

	public interface DialogListener {
		public void onComplete(Bundle values);

		public void onFailure();
	}

	public interface DialogInitializedListener {

		public void onSuccess();

		public void onFailure();
	}

	/**
	 * Shows the spinner, fetches the authorization URL in the background, then builds the WebView
	 * on the UI thread; ctx must be an Activity because of the cast below.
	 */
	public void init(final Context ctx, final DialogInitializedListener initListener) {
		mSpinner = showSpinnerDialog();
		mSpinner.show();
		mSpinner.setCancelable(true);

		// Start background thread to fetch URL to direct user to.
		new Thread(new Runnable() {
			@Override
			public void run() {
				final String url = initAuth();
				// A null URL means initAuth has already reported onFailure, so nothing is built
				// and the spinner stays on screen until it is cancelled.
				if (url != null) {
					mContent = new FrameLayout(getContext());
					// Runnable to be executed on Main UI thread to create UI
					// elements which will in turn set up the web view
					Runnable uiThreadCallback = new Runnable() {
						@Override
						public void run() {
							// A cancelled spinner has already reported failure, so the dialog is not built
							// or shown.
							if (!mSpinner.isShowing())
								return;
							createCrossImage();
							int crossWidth = mCrossImage.getDrawable().getIntrinsicWidth();
							// The close button's half width becomes the WebView's padding, so the
							// button, placed at the frame's corner, overlaps the page edge by half
							// its size.
							if (url != null && url.length() > 0) {
								setUpWebView(crossWidth / 2, url);
							} else {
								dismiss();
								dismissSpinnerDialog(mSpinner);
							}

							// Cross image is drawn off from the corner(crossWidth/2
							// pixels). So we position it accordingly in the Frame
							mContent.addView(mCrossImage, WRAP_CONTENT);
							addContentView(mContent, MATCH_PARENT);
							if (initListener != null) {
								initListener.onSuccess();
							}
							show();
						}
					};
					((Activity) ctx).runOnUiThread(uiThreadCallback);
				}
			}
		}).start();

	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * Each spinner is created non-cancelable; cancelling one reports onFailure and closes the
	 * login dialog as well.
	 */
	public ProgressDialog showSpinnerDialog() {
		ProgressDialog spinner = new ProgressDialog(getContext());
		spinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
		spinner.setMessage("Loading..");
		spinner.setCancelable(false);
		spinner.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
				mListener.onFailure();
				FiveHundredPxDialog.this.dismiss();
			}
		});
		return spinner;
	}

}
