/*
 * Runs a Flickr OAuth sign-in inside an embedded WebView and reports the result through
 * DialogListener. The constructor calls init, which shows a spinner, fetches a request token and
 * authorization URL on a worker thread, then builds the WebView and close button on the UI thread
 * and shows the dialog. The WebViewClient reveals the page once loading finishes and watches each
 * page start for the callback URI, from which it takes the token and verifier to exchange for an
 * access token on another thread.
 */
package dorrarix.photos.flickr;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.net.URL;

import dorrarix.photos.R;
import dorrarix.util.ExceptionLogger;
import dorrarix.util.L;

import com.googlecode.flickrjandroid.Flickr;
import com.googlecode.flickrjandroid.auth.Permission;
import com.googlecode.flickrjandroid.oauth.OAuth;
import com.googlecode.flickrjandroid.oauth.OAuthInterface;
import com.googlecode.flickrjandroid.oauth.OAuthToken;
import com.googlecode.flickrjandroid.people.User;

public class FlickrDialog extends Dialog {

	static final String DISPLAY_STRING = "touch";
	static final int MARGIN = 4;
	static final int PADDING = 2;
	static final float[] DIMENSIONS_DIFF_LANDSCAPE = { 20, 60 };
	static final float[] DIMENSIONS_DIFF_PORTRAIT = { 40, 60 };
	static final FrameLayout.LayoutParams MATCH_PARENT = new FrameLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT,
			ViewGroup.LayoutParams.MATCH_PARENT);
	static final FrameLayout.LayoutParams WRAP_CONTENT = new FrameLayout.LayoutParams(
			ViewGroup.LayoutParams.WRAP_CONTENT,
			ViewGroup.LayoutParams.WRAP_CONTENT);

	/**
	 * Set just before onComplete fires; checked before onComplete and before the exception-path
	 * onFailure so neither follows a success.
	 */
	protected boolean mIsCompleted;
	private WebView mWebView;
	private FrameLayout mContent;
	private ProgressDialog mSpinner;
	private ImageView mCrossImage;
	private DialogListener mListener;

	private String apiKey;
	private String callbackUri;
	/**
	 * Holds the secretKey constructor argument, passed with apiKey to create the Flickr client.
	 */
	private String tokenSecret;
	/**
	 * Secret of the request token saved by initAuth; the access token exchange needs it along with
	 * the returned token and verifier.
	 */
	private String authTokenSecret;
	/**
	 * Created in initAuth and reused in onPageStarted to reach the OAuth interface for the
	 * exchange.
	 */
	Flickr flickr;

	public interface DialogListener {
		void onComplete(Bundle values);

		void onFailure();
	}

	public interface DialogInitializedListener {
		void onSuccess();

		void onFailure();
	}

	/**
	 * init starts here with no init listener, so network work begins as soon as the dialog is
	 * built; context must be an Activity because init casts it.
	 */
	public FlickrDialog(Context context, DialogListener listener,
			String apiKey, String secretKey, String callbackUri) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
		this.mListener = listener;
		this.apiKey = apiKey;
		this.callbackUri = callbackUri;
		this.tokenSecret = secretKey;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		init(context, null);
	}

	/**
	 * Clicking reports failure and dismisses; the button stays invisible until the first page
	 * finishes loading.
	 */
	private void createCrossImage() {
		mCrossImage = new ImageView(getContext());
		mCrossImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mListener.onFailure();
				FlickrDialog.this.dismiss();
			}
		});
		Drawable crossDrawable = getContext().getResources().getDrawable(
				R.drawable.close);
		mCrossImage.setImageDrawable(crossDrawable);

		mCrossImage.setVisibility(View.INVISIBLE);
	}

	/**
	 * Runs on init's worker thread: fetches a request token for callbackUri and builds an
	 * authorization URL asking for WRITE permission. Returns null after logging and calling
	 * onFailure if any step throws.
	 */
	private String initAuth() {
		String authUrl = null;
		try {
			flickr = new Flickr(apiKey, tokenSecret);

			OAuthToken token = flickr.getOAuthInterface().getRequestToken(
					callbackUri);

			authTokenSecret = token.getOauthTokenSecret();

			URL url = flickr.getOAuthInterface().buildAuthenticationUrl(
					Permission.WRITE, token);

			authUrl = url.toString();
		} catch (Exception e) {
			ExceptionLogger.log(e);
			mListener.onFailure();
		}
		return authUrl;
	}

	/**
	 * The web view starts invisible and is shown by onPageFinished; margin pads all four sides, so
	 * a 40 px wide close icon gives 20 px.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	private void setUpWebView(int margin, String authUrl) {
		LinearLayout webViewContainer = new LinearLayout(getContext());
		mWebView = new WebView(getContext());
		mWebView.setVerticalScrollBarEnabled(false);
		mWebView.setHorizontalScrollBarEnabled(false);
		mWebView.setWebViewClient(new FbWebViewClient());
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.loadUrl(authUrl);
		mWebView.setLayoutParams(MATCH_PARENT);
		mWebView.setVisibility(View.INVISIBLE);
		mWebView.setInitialScale(85);

		webViewContainer.setPadding(margin, margin, margin, margin);
		webViewContainer.addView(mWebView);
		mContent.addView(webViewContainer);

	}

	/**
	 * Exceptions from isShowing or dismiss are logged and swallowed, so this may be called when
	 * the spinner is already gone.
	 */
	public void dismissSpinnerDialog(ProgressDialog spinner) {
		try {
			if (spinner.isShowing()) {
				spinner.dismiss();
			}
		} catch (Exception e) {
			ExceptionLogger.log(e);
		}
	}

	public void init(final Context ctx,
			final DialogInitializedListener onCompletedListener) {

		// setCancelable(true) follows show, so this first spinner can be cancelled, which runs the
		// cancel handler set in showSpinnerDialog.
		mSpinner = showSpinnerDialog();
		mSpinner.show();
		mSpinner.setCancelable(true);
		new Thread(new Runnable() {
			public void run() {
				mContent = new FrameLayout(getContext());
				// initAuth runs off the UI thread; the result is handed back by casting ctx to
				// Activity, which throws ClassCastException for any other context.
				final String authUrl = initAuth();

				((Activity) ctx).runOnUiThread(new Runnable() {

					@Override
					public void run() {

						if (authUrl != null) {

							// A cancelled spinner has already reported failure, so the dialog is not built
							// or shown.
							if (!mSpinner.isShowing())
								return;
							createCrossImage();
							int crossWidth = mCrossImage.getDrawable()
									.getIntrinsicWidth();

							if (authUrl != null && authUrl.length() > 0) {

								setUpWebView(crossWidth / 2, authUrl);
							} else {
								dismiss();
								dismissSpinnerDialog(mSpinner);
							}
							mContent.addView(mCrossImage, WRAP_CONTENT);
							addContentView(mContent, MATCH_PARENT);

							if (onCompletedListener != null) {
								onCompletedListener.onSuccess();
							}

							show();
						} else {
							// initAuth has already reported failure, so only the spinner is
							// closed.
							dismissSpinnerDialog(mSpinner);
						}
					}
				});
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

	private class FbWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			return super.shouldOverrideUrlLoading(view, url);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// mCrossImage exists by now because init creates it before setUpWebView loads the URL.
			dismissSpinnerDialog(mSpinner);
			mContent.setBackgroundColor(Color.TRANSPARENT);
			mWebView.setVisibility(View.VISIBLE);
			mCrossImage.setVisibility(View.VISIBLE);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			L.e("url: %s", url);
			// The base handler is skipped for the callback URL, which is handled below.
			if (url != null
					&& !url.toString().startsWith(FlickrDialog.this.callbackUri)) {
				super.onPageStarted(view, url, favicon);
			}

			// Every page start brings a spinner back; spinners made here are not cancelable.
			if (!mSpinner.isShowing()) {
				mSpinner = showSpinnerDialog();
				mSpinner.show();
			}

			if (url != null
					&& url.toString().startsWith(
							FlickrDialog.this.callbackUri)) {
				try {
					// Expects exactly two &-separated parts and keeps the text after the first =
					// in each: a callback ending in ?oauth_token=abc&oauth_verifier=def yields
					// token abc and verifier def, provided callbackUri holds no = itself. Any
					// other count returns, and the finally block still closes spinner and dialog.
					String[] urlParts = url.split("&");

					if (urlParts == null || urlParts.length != 2) {
						return;
					}

					final String oauthToken = urlParts[0].substring(urlParts[0]
							.indexOf("=") + 1);
					final String oauthVerifier = urlParts[1]
							.substring(urlParts[1].indexOf("=") + 1);

					final OAuthInterface oauthApi = flickr
							.getOAuthInterface();

					// The exchange is network work on a new thread, so the listener is called from
					// that thread rather than the UI thread.
					new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								OAuth accessToken = oauthApi
										.getAccessToken(oauthToken,
												authTokenSecret,
												oauthVerifier);

								// A null access token reports failure without checking
								// mIsCompleted.
								if (accessToken == null) {
									mListener.onFailure();
									return;
								} else {
									User user = accessToken.getUser();
									OAuthToken token = accessToken.getToken();
									final Bundle bundle = new Bundle();
									bundle.putString("OAUTH_TOKEN",
											token.getOauthToken());
									bundle.putString("TOKEN_SECRET",
											token.getOauthTokenSecret());
									bundle.putString("USER_ID", user.getId());
									bundle.putString("USERNAME",
											user.getUsername());
									bundle.putString("PHOTOS_URL",
											user.getPhotosurl());
									bundle.putString("MOBILE_URL",
											user.getMobileurl());
									bundle.putString("PROFILE_URL",
											user.getProfileurl());

									if (!mIsCompleted) {
										mIsCompleted = true;
										mListener.onComplete(bundle);
									}
								}
							} catch (Exception e) {
								ExceptionLogger.log(e);
								if (!mIsCompleted) {
									mListener.onFailure();
								}
							}
						}
					}).start();

				} catch (Exception e) {
					ExceptionLogger.log(e);
				} finally {
					// Runs right after the exchange thread starts, so the dialog closes without
					// waiting for its result.
					dismissSpinnerDialog(mSpinner);
					dismiss();
				}
				return;
			}
		}
	}

	/**
	 * Builds a fresh spinner that is not cancelable; its cancel handler, reachable only after
	 * setCancelable(true) as in init, closes it, reports failure and dismisses this dialog.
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
				dismiss();
			}
		});
		return spinner;
	}
}
