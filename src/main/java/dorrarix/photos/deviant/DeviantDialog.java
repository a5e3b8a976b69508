/*
 * Runs an OAuth 2 authorization-code login in a full-screen dialog holding a WebView. The
 * constructor calls init, which builds the authorize URL on a worker thread, then on the UI thread
 * adds the web view and a close button and shows the dialog. MyWebViewClient catches the redirect
 * URI, reads its code parameter, trades it for an access token on another thread and dismisses the
 * dialog, while mSpinner is shared by each step that shows or hides progress.
 */
package dorrarix.photos.deviant;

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

import net.smartam.leeloo.client.OAuthClient;
import net.smartam.leeloo.client.URLConnectionClient;
import net.smartam.leeloo.client.request.OAuthClientRequest;
import net.smartam.leeloo.client.response.OAuthJSONAccessTokenResponse;
import net.smartam.leeloo.common.message.types.GrantType;

public class DeviantDialog extends Dialog {
	
	static final String DISPLAY_STRING = "touch";
    static final int PADDING = 2;
    static final int MARGIN = 4;
    
    private String mClientId;
    private String mClientSecret;
    private String mRedirectUri;
    
    private ProgressDialog mSpinner;
    private ImageView mCrossImage;
    private WebView mWebView;
    private FrameLayout mContent;
    
    private static final String TOKEN_URL = "https://www.deviantart.com/oauth2/draft15/token";
    private static final String AUTHORIZE_URL = "https://www.deviantart.com/oauth2/draft15/authorize";
    static final float[] DIMENSIONS_DIFF_LANDSCAPE = {20, 60};
    static final float[] DIMENSIONS_DIFF_PORTRAIT = {40, 60};
    
    /**
     * Shared by every instance: used for the web view and for the content frame.
     */
    static final FrameLayout.LayoutParams MATCH_PARENT = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT);
    
    static final FrameLayout.LayoutParams WRAP_CONTENT = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT);
	
    /**
     * Receives onComplete only from the token thread, and onFailure from the close button, spinner
     * cancel, initAuth or token exchange.
     */
    private DialogListener mListener;
    
    /**
     * Callbacks may arrive off the UI thread; onComplete's Bundle holds the token under
     * ACCESS_TOKEN.
     */
    public static interface DialogListener {
        public abstract void onFailure();
        public abstract void onComplete(Bundle values);
    }
    
    /**
     * init calls onSuccess on the UI thread once content is added, just before show.
     */
    public static interface DialogInitializedListener {
        public abstract void onSuccess();
        public abstract void onFailure();
    }
    
    /**
     * Starting init here means constructing the dialog is enough to show it; the title feature is
     * requested before init adds any content view, as Android requires.
     */
    @SuppressWarnings("deprecation")
	public DeviantDialog(Context context, DialogListener listener, String clientId, String clientSecret, String redirectUri) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
		mListener = listener;
		mClientId = clientId;
		mRedirectUri = redirectUri;
		mClientSecret = clientSecret;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		init(context, null);
	}

	private void createCrossImage() {
		mCrossImage = new ImageView(getContext());
		// Dismiss the dialog when user click on the 'x'
		mCrossImage.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mListener.onFailure();
				DeviantDialog.this.dismiss();
			}
		});
		Drawable crossDrawable = getContext().getResources().getDrawable(R.drawable.close);
		mCrossImage.setImageDrawable(crossDrawable);
		/*
		* 'x' should not be visible while webview is loading
		* make it visible only after webview has fully loaded
		*/
		mCrossImage.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Runs on init's worker thread, so a failure here reaches onFailure on that thread; null is
	 * then returned and init builds nothing.
	 */
	private String initAuth() {
		String url = null;
		try {
			OAuthClientRequest request = OAuthClientRequest
					.authorizationLocation(AUTHORIZE_URL)
					.setClientId(mClientId)
					.setRedirectURI(mRedirectUri)
					.buildQueryMessage();
					
			url = request.getLocationUri();
			// Asks for the authorization-code grant, which onPageStarted later completes.
			url += "&response_type=code";
		} catch (Exception e) {
			ExceptionLogger.log(e);
			mListener.onFailure();
		}
		return url;
	}

	/**
	 * margin pads the container on all sides, e.g. a 48-pixel cross gives 24 pixels; the web view
	 * stays invisible until onPageFinished.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	private void setUpWebView(int margin, String url) {
		LinearLayout webViewContainer = new LinearLayout(getContext());
		mWebView = new WebView(getContext());

		mWebView.setVerticalScrollBarEnabled(false);
		mWebView.setHorizontalScrollBarEnabled(false);
		
		mWebView.setWebViewClient(new MyWebViewClient());
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.loadUrl(url);
		mWebView.setLayoutParams(MATCH_PARENT);
		mWebView.setVisibility(View.INVISIBLE);
		mWebView.setInitialScale(85);
		webViewContainer.setPadding(margin, margin, margin, margin);
		webViewContainer.addView(mWebView);
		mContent.addView(webViewContainer);
	}
	
	private class MyWebViewClient extends WebViewClient {
		@Override
		public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
	
		dismissSpinnerDialog(mSpinner);
		/* Once webview is fully loaded, set the mContent background to be transparent */
		mContent.setBackgroundColor(Color.TRANSPARENT);
		mWebView.setVisibility(View.VISIBLE);
		mCrossImage.setVisibility(View.VISIBLE);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
		L.d("url: %s", url);
		// The base handler is skipped for the redirect URL, which is intercepted below.
		if(url != null && url.toString().startsWith(mRedirectUri) == false){
			super.onPageStarted(view, url, favicon);
		}
		// Each new page start shows a fresh spinner and replaces mSpinner, so later dismissals
		// target it; this one stays non-cancelable, since only init enables cancel.
		if (!mSpinner.isShowing()) {
			mSpinner = showSpinnerDialog();
			mSpinner.show();
		}
		// Matched by prefix: a URL made of the redirect URI plus ?code=abc yields code abc.
		if(url != null && url.toString().startsWith(mRedirectUri)){
			try {
				Uri uri = Uri.parse(url);
				final String code = uri.getQueryParameter("code");
				L.d("code: %s", code);
				
				// The token request is network work kept off the UI thread; the listener callbacks
				// below run on this worker thread.
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							OAuthClientRequest request = OAuthClientRequest
									.tokenLocation(TOKEN_URL)
									.setGrantType(GrantType.AUTHORIZATION_CODE)
									.setClientId(mClientId)
									.setClientSecret(mClientSecret)
							        .setRedirectURI(mRedirectUri)
									.setCode(code)
									.buildBodyMessage();
							OAuthClient auth = new OAuthClient(new URLConnectionClient());
							OAuthJSONAccessTokenResponse token = auth.accessToken(request);
							String accessToken = token.getAccessToken();
							Bundle bundle = new Bundle();
							bundle.putString("ACCESS_TOKEN", accessToken);
							mListener.onComplete(bundle);
						} catch (Exception e) {
							ExceptionLogger.log(e);
							mListener.onFailure();
						}
					}
				}).start();
				
				// Stopping the load keeps the redirect page from rendering; the finally block
				// closes spinner and dialog without waiting for the token request.
				mWebView.stopLoading();
			} catch (Exception e) {
				ExceptionLogger.log(e);
				mWebView.stopLoading();
			} finally {
				dismissSpinnerDialog(mSpinner);
				DeviantDialog.this.dismiss();
			}
			return;
		}
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
		return super.shouldOverrideUrlLoading(view, url);
		}
	}
	
	/**
	 * The ctx cast requires an Activity, used to reach the UI thread; mContent is created on the
	 * worker thread before the UI runnable reads it.
	 */
	public void init(final Context ctx, final DialogInitializedListener initListener) {
		mSpinner = showSpinnerDialog();
		mSpinner.show();
		// Overrides the false set in showSpinnerDialog, so pressing back on this first spinner
		// triggers onCancel and reports failure.
		mSpinner.setCancelable(true);
		new Thread(new Runnable () {
			@Override
			public void run() {
				final String url = initAuth();
				if (url != null) {
					mContent = new FrameLayout(getContext());
					((Activity) ctx).runOnUiThread(new Runnable () {
						@Override
						public void run() {
							// A cancelled spinner has already reported failure, so the dialog is not built or shown.
							if (!mSpinner.isShowing())
								return;
							createCrossImage();
							
							int crossWidth = mCrossImage.getDrawable().getIntrinsicWidth();
					
							// null was filtered on the worker thread, so only an empty URL takes
							// the else branch.
							if(url != null && url.length()>0) {
								setUpWebView(crossWidth / 2, url);
							} else {
								DeviantDialog.this.dismiss();
								dismissSpinnerDialog(mSpinner);
							}
							
							// Added after the web view container so the cross draws above it in
							// the FrameLayout.
							mContent.addView(mCrossImage, WRAP_CONTENT);
							addContentView(mContent, MATCH_PARENT);
							
							if (initListener != null)
								initListener.onSuccess();
							
							DeviantDialog.this.show();
						}
					});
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
	 * Only builds the spinner; callers call show. Cancelling closes the spinner and this dialog
	 * and reports onFailure.
	 */
	public ProgressDialog showSpinnerDialog() {
		ProgressDialog dialog = new ProgressDialog(getContext());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setMessage("Loading..");
		dialog.setCancelable(false);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
				mListener.onFailure();
				DeviantDialog.this.dismiss();
			}
		});
		return dialog;
	}
	
	/**
	 * Any exception from isShowing or dismiss is logged rather than thrown.
	 */
	public void dismissSpinnerDialog(ProgressDialog dialog) {
		try {
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
		} catch (Exception e) {
			ExceptionLogger.log(e);
		}
	}
}
