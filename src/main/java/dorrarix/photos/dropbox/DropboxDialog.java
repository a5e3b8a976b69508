/*
 * Runs the Dropbox OAuth 1 sign-in inside a full-screen dialog. Constructing it shows a spinner
 * and fetches a request token on a background thread. It then builds, on the UI thread, a WebView
 * on the authorization page with a close image over it. When the WebView starts loading a URL that
 * begins with the redirect URI, the request token is exchanged for the access token on another
 * thread. The result goes to the listener through the main looper. mCancelled lets the spinner's
 * cancel listener stop a pending UI step from showing the dialog after the login was already
 * reported as cancelled.
 */
package dorrarix.photos.dropbox;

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
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import dorrarix.photos.R;
import dorrarix.photos.base.PhotoAPI;
import dorrarix.util.ExceptionLogger;
import dorrarix.util.L;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.commonshttp.CommonsHttpOAuthProvider;

/**
 * Full-screen translucent dialog that runs the Dropbox OAuth 1 login in a WebView and reports the
 * token pair through DialogListener, under "ACCESS_TOKEN" and "ACCESS_SECRET".
 */
public class DropboxDialog extends Dialog {
    /** Layout parameters that make layouts be the width and height of the device */
    static final FrameLayout.LayoutParams MATCH_PARENT = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
    /** Layout parameters that will wrap a layout to the size set by the layout itself */
    static final FrameLayout.LayoutParams WRAP_CONTENT = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);

    /**
     * The provider uses these three endpoints in turn: getting the request token, exchanging it
     * for the access token, and the page the user signs in on.
     */
    private static final String REQUEST_URL = "https://api.dropbox.com/1/oauth/request_token";
    private static final String ACCESS_URL = "https://api.dropbox.com/1/oauth/access_token";
    private static final String AUTHORIZE_URL = "https://www.dropbox.com/1/oauth/authorize";

    private DialogListener mListener;
    private ProgressDialog mSpinner;
    private ImageView mCrossImage;
    private WebView mWebView;
    private FrameLayout mContent;
    /**
     * Created together in initAuth and reused in onPageStarted; the consumer holds the request
     * token between the two steps and the access token pair after the exchange.
     */
    private CommonsHttpOAuthProvider mProvider;
    private CommonsHttpOAuthConsumer mConsumer;
    private String mAppKey;
    private String mAppSecret;
    /**
     * Passed as the OAuth callback and also used as the prefix that onPageStarted watches for to
     * end the flow.
     */
    private String mRedirectUri;
    /**
     * Written by the spinner's cancel listener and read by init's UI-thread runnable, both on the
     * main thread.
     */
    private boolean mCancelled;

    /**
     * The interface to trigger a dialog listener if login was successful or not. A failure carries
     * one of PhotoAPI's CODE_ values and its message.
     */
    public interface DialogListener {
        /**
         * Every call to either method reaches the listener on the main thread, whether from a
         * click, a cancel or a runnable posted to the main looper.
         */
        void onComplete(Bundle values);
        void onFailure(int code, String errorMsg);
    }

    /**
     * Creating the dialog starts the login: the request token is fetched and the dialog shows
     * itself once the page can load. context must be an Activity.
     */
    public DropboxDialog(Context context, DialogListener listener, String appKey, String appSecret, String redirectUri) {
        // The translucent theme leaves the activity visible behind the spinner until the page is
        // drawn.
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
        mListener = listener;
        mAppKey = appKey;
        mAppSecret = appSecret;
        mRedirectUri = redirectUri;
        // Must come before any content is added, and content is only added later, in init's
        // UI-thread runnable.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Runs last so the listener, keys and redirect URI are set before the background thread
        // reads them.
        init(context);
    }

    private void createCrossImage() {
        mCrossImage = new ImageView(getContext());
        mCrossImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The cancel is reported before the dialog is dismissed.
                mListener.onFailure(PhotoAPI.CODE_AUTH_CANCEL, PhotoAPI.MSG_AUTH_CANCEL);
                DropboxDialog.this.dismiss();
            }
        });
        // The drawable's intrinsic width also sets the WebView margin in init.
        Drawable crossDrawable = getContext().getResources().getDrawable(R.drawable.close);
        mCrossImage.setImageDrawable(crossDrawable);
        // hidden until the page has loaded
        mCrossImage.setVisibility(View.INVISIBLE);
    }

    /**
     * Makes a network call, so it must run off the main thread. Returns null after reporting the
     * failure.
     */
    private String initAuth() {
        // Each call makes a fresh consumer and provider, so no token from an earlier attempt is
        // carried over.
        mConsumer = new CommonsHttpOAuthConsumer(mAppKey, mAppSecret);
        mProvider = new CommonsHttpOAuthProvider(REQUEST_URL, ACCESS_URL, AUTHORIZE_URL);
        String url = null;
        try {
            // Blocks on the network; the returned string is the authorization page URL for the new
            // request token, with mRedirectUri sent as the callback.
            url = mProvider.retrieveRequestToken(mConsumer, mRedirectUri);
        } catch (Exception e) {
            ExceptionLogger.log(e);
            // This runs on init's worker thread, so the failure is posted to the main looper for
            // the listener.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    mListener.onFailure(PhotoAPI.CODE_AUTH_ERROR, PhotoAPI.MSG_AUTH_ERROR);
                }
            });
        }
        // null tells init that the failure is already reported and only the spinner needs closing.
        return url;
    }

    public void dismissSpinnerDialog(ProgressDialog dialog) {
        try {
            // The isShowing check makes repeat calls do nothing, since both page callbacks call
            // this on every load; any exception from dismiss is logged, not thrown.
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        } catch (Exception e) {
            ExceptionLogger.log(e);
        }
    }

    /**
     * Fetches the request token on a background thread, then builds the views and shows the
     * dialog on the UI thread.
     */
    private void init(final Context ctx) {
        mSpinner = showSpinnerDialog();
        // showSpinnerDialog builds the spinner as not cancelable; switching it on after show lets
        // the user cancel while the request token is fetched.
        mSpinner.show();
        mSpinner.setCancelable(true);

        new Thread(new Runnable() {
            public void run() {
                // The network call runs here, off the main thread, as initAuth requires.
                final String url = initAuth();
                if (url != null) {
                    ((Activity) ctx).runOnUiThread(new Runnable() {
                        public void run() {
                            // Without this check, a login cancelled while the token was fetched
                            // would still show the dialog after onFailure was sent.
                            if (mCancelled) {
                                return;
                            }
                            mContent = new FrameLayout(getContext());
                            createCrossImage();
                            // The margin is half the close image's width, e.g. a 40-pixel image
                            // gives 20 pixels of padding on each side of the page.
                            setUpWebView(mCrossImage.getDrawable().getIntrinsicWidth() / 2, url);
                            // Added after the WebView container, so the close image is drawn on
                            // top of the page's corner.
                            mContent.addView(mCrossImage, WRAP_CONTENT);
                            addContentView(mContent, MATCH_PARENT);
                            show();
                        }
                    });
                } else {
                    ((Activity) ctx).runOnUiThread(new Runnable() {
                        public void run() {
                            // initAuth has already reported the failure; the dialog is never
                            // shown.
                            dismissSpinnerDialog(mSpinner);
                        }
                    });
                }
            }
        }).start();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void setUpWebView(int margin, String url) {
        LinearLayout webViewContainer = new LinearLayout(getContext());
        mWebView = new WebView(getContext());
        mWebView.setVerticalScrollBarEnabled(false);
        mWebView.setHorizontalScrollBarEnabled(false);
        mWebView.setWebViewClient(new DropboxWebViewClient());
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.loadUrl(url);
        mWebView.setLayoutParams(MATCH_PARENT);
        // Kept hidden until onPageFinished, while the spinner covers the wait.
        mWebView.setVisibility(View.INVISIBLE);
        webViewContainer.setPadding(margin, margin, margin, margin);
        webViewContainer.addView(mWebView);
        mContent.addView(webViewContainer);
    }

    private class DropboxWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Runs for each page of the flow; after the first one the spinner is already gone and
            // this does nothing.
            dismissSpinnerDialog(mSpinner);
            mContent.setBackgroundColor(Color.TRANSPARENT);
            mWebView.setVisibility(View.VISIBLE);
            mCrossImage.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            L.d("url: %s", url);
            // Any other URL, or none, loads as usual.
            if (url == null || !url.startsWith(mRedirectUri)) {
                super.onPageStarted(view, url, favicon);
                return;
            }

            // Reaching the redirect URI ends the flow: Dropbox has authorized the request token,
            // which is exchanged for the access token on its own thread.
            mWebView.stopLoading();
            new Thread(new Runnable() {
                public void run() {
                    try {
                        // A null verifier is passed; the consumer still holds the request token
                        // from initAuth, and afterwards holds the access token pair.
                        mProvider.retrieveAccessToken(mConsumer, null);
                        final Bundle values = new Bundle();
                        values.putString("ACCESS_TOKEN", mConsumer.getToken());
                        values.putString("ACCESS_SECRET", mConsumer.getTokenSecret());
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            public void run() {
                                mListener.onComplete(values);
                            }
                        });
                    } catch (Exception e) {
                        ExceptionLogger.log(e);
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            public void run() {
                                mListener.onFailure(PhotoAPI.CODE_AUTH_ERROR, PhotoAPI.MSG_AUTH_ERROR);
                            }
                        });
                    }
                }
            }).start();
            // The dialog closes at once; the exchange thread keeps running and still reports to
            // the listener when it finishes.
            dismissSpinnerDialog(mSpinner);
            DropboxDialog.this.dismiss();
        }
    }

    public ProgressDialog showSpinnerDialog() {
        ProgressDialog dialog = new ProgressDialog(getContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Shown until the first page finishes or the login ends.
        dialog.setMessage("Loading..");
        dialog.setCancelable(false);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
                // Set before the listener call so the pending UI step in init returns without
                // showing the dialog.
                mCancelled = true;
                // cancelling the spinner counts as a cancelled login
                DropboxDialog.this.mListener.onFailure(PhotoAPI.CODE_AUTH_CANCEL, PhotoAPI.MSG_AUTH_CANCEL);
                DropboxDialog.this.dismiss();
            }
        });
        return dialog;
    }
}
