/*
 * Runs Instagram's OAuth login, which returns the token in the redirect URL, in a WebView inside a
 * full-screen translucent dialog and reports the result through DialogListener. onCreate builds
 * the authorize URL, a spinner, the close image and then the web view; the web view comes last
 * because its padding depends on the close image's width. After that, InstagramWebViewClient shows
 * a spinner on each page start and reveals the page on each finish. Reaching the redirect URI ends
 * the dialog with onComplete or onCancel, and the close image or a spinner cancel ends it with
 * onCancel.
 */
package dorrarix.photos.instagram;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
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

import java.lang.ref.WeakReference;

public class InstagramDialog extends Dialog {

    // --------------------------------------------------------------------------------------------
    // Fields
    // --------------------------------------------------------------------------------------------
    private final String REQUEST_URI =
            "https://api.instagram.com/oauth/authorize/?client_id=%s&redirect_uri=%s&scope=likes+comments+relationships&response_type=token";

    /**
     * Fill-parent layout params applied to both the web view and the dialog's content frame.
     */
    static final FrameLayout.LayoutParams MATCH_PARENT = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
    static final FrameLayout.LayoutParams WRAP_CONTENT = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);

    static final int MARGIN = 4;
    static final int PADDING = 2;
    static final String DISPLAY_STRING = "touch";
    static final float[] DIMENSIONS_DIFF_LANDSCAPE = { 20, 60 };
    static final float[] DIMENSIONS_DIFF_PORTRAIT = { 40, 60 };

    private String clientId;
    /**
     * Replaced by InstagramWebViewClient whenever a page starts while the current spinner is not
     * showing, so code should read this field rather than keep an earlier reference.
     */
    private ProgressDialog mSpinner;
    private String mUrl;
    private DialogListener mListener;
    private String redirectUri;
    private WebView mWebView;
    private FrameLayout mContent;
    private ImageView mCrossImage;


    // --------------------------------------------------------------------------------------------
    // Constructors
    // --------------------------------------------------------------------------------------------
    public InstagramDialog(Context context, DialogListener listener, String client_id,
                           String redirect_uri) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
        mListener = listener;
        clientId = client_id;
        redirectUri = redirect_uri;
    }


    // --------------------------------------------------------------------------------------------
    // Private Methods
    // --------------------------------------------------------------------------------------------
    private void createCrossImage() {
        mCrossImage = new ImageView(getContext());
        // Closing reports onCancel to the listener before the dialog is dismissed.
        mCrossImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mListener.onCancel();
                InstagramDialog.this.dismiss();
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
     * setUpWebView expects mUrl and mContent to be set already, as onCreate does before calling
     * it; margin is applied as padding on all four sides of the container around the web view.
     */
    @SuppressLint({"JavascriptInterface", "SetJavaScriptEnabled"})
    private void setUpWebView(int margin) {
        LinearLayout webViewContainer = new LinearLayout(getContext());
        mWebView = new WebView(getContext());

        mWebView.setVerticalScrollBarEnabled(false);
        mWebView.setHorizontalScrollBarEnabled(false);
        mWebView.setWebViewClient(new InstagramWebViewClient(this));

        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.loadUrl(mUrl);
        mWebView.setLayoutParams(MATCH_PARENT);
        /*
         * to make webview visible only after it has fully loaded
         */
        mWebView.setVisibility(View.INVISIBLE);
        webViewContainer.setPadding(margin, margin, margin, margin);
        webViewContainer.addView(mWebView);
        mContent.addView(webViewContainer);
    }

    public void dismissSpinnerDialog(final ProgressDialog spinnerDialog) {
        // Any exception from isShowing or dismiss, including a NullPointerException for a null
        // spinner, is logged and swallowed so the caller carries on.
        try {
            if (spinnerDialog.isShowing()) {
                spinnerDialog.dismiss();
            }
        } catch (Exception e) {
            ExceptionLogger.log(e);
        }
    }


    // --------------------------------------------------------------------------------------------
    // Overridden Methods
    // --------------------------------------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Must come before addContentView, since Android rejects window feature requests once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // This first spinner is created but not shown; the first page start finds it not showing
        // and replaces it with a fresh spinner that it shows.
        mSpinner = showSpinnerDialog();
        // Cancelable only for this first instance; spinners made later by the web view client keep
        // showSpinnerDialog's non-cancelable setting.
        mSpinner.setCancelable(true);

        // Must be built before setUpWebView, which loads mUrl right away.
        mUrl = String.format(REQUEST_URI, clientId, redirectUri);

        mContent = new FrameLayout(getContext());
        /* Create the 'x' image, but don't add to the mContent layout yet
         * at this point, we only need to know the drawable width and height
         * to place the webview
         */
        createCrossImage();

        /* Now we know 'x' drawable width and height,
         * layout the webivew and add it the mContent layout
         */
        int crossWidth = mCrossImage.getDrawable().getIntrinsicWidth();
        // Half the close image's width becomes padding. For a 40 pixel wide image the web view is
        // inset 20 pixels, so the image, placed at the frame's top-left by default, straddles the
        // web view's left edge.
        setUpWebView(crossWidth / 2);

        /* Finally add the 'x' image to the mContent layout and
         * add mContent to the Dialog view
         */
        mContent.addView(mCrossImage, WRAP_CONTENT);
        addContentView(mContent, MATCH_PARENT);
    }

    public ProgressDialog showSpinnerDialog() {
        ProgressDialog spinnerDialog = new ProgressDialog(getContext());
        spinnerDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        spinnerDialog.setMessage("Loading..");
        // Not cancelable by default, so Back and outside touches do not cancel it unless a caller
        // makes it cancelable, as onCreate does.
        spinnerDialog.setCancelable(false);
        spinnerDialog.setOnCancelListener(new OnCancelListener() {
            // Cancelling the spinner ends the whole login: the spinner goes away, the listener
            // hears onCancel, and the dialog closes.
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
                mListener.onCancel();
                InstagramDialog.this.dismiss();
            }
        });
        return spinnerDialog;
    }


    // --------------------------------------------------------------------------------------------
    // Listener
    // --------------------------------------------------------------------------------------------
    public interface DialogListener {

        /**
         * Receives a Bundle whose ACCESS_TOKEN entry holds the token cut from the redirect URL.
         */
        public void onComplete(Bundle values);

        /**
         * Called when the close image is tapped or a cancelable spinner is cancelled, when the
         * redirect carries no access token, and when reading the token throws.
         */
        public void onCancel();

    }


    // --------------------------------------------------------------------------------------------
    // WebView Listener
    // --------------------------------------------------------------------------------------------
    private static class InstagramWebViewClient extends WebViewClient {

        /**
         * Held weakly so the web view's client does not keep a dismissed dialog reachable; both
         * callbacks do nothing once it has been collected.
         */
        protected WeakReference<InstagramDialog> mParent;

        public InstagramWebViewClient(InstagramDialog parent) {
            mParent = new WeakReference<InstagramDialog>(parent);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            InstagramDialog parent = mParent.get();
            if (parent != null) {
                // the redirect URL carries the access token, so only its base is logged
                L.d("url: %s", url != null && url.startsWith(parent.redirectUri) ? parent.redirectUri : url);
                // On every finished page, not just the first, the spinner is dismissed and the
                // page and close image are shown.
                parent.dismissSpinnerDialog(parent.mSpinner);
                parent.mContent.setBackgroundColor(Color.TRANSPARENT);
                parent.mWebView.setVisibility(View.VISIBLE);
                parent.mCrossImage.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            InstagramDialog parent = mParent.get();
            if (parent != null) {
                // the redirect URL carries the access token, so only its base is logged
                L.d("Webview loading URL: %s", url != null && url.startsWith(parent.redirectUri) ? parent.redirectUri : url);
                super.onPageStarted(view, url, favicon);
                // Every page start shows a spinner if none is up, creating a new non-cancelable
                // one each time.
                if (!parent.mSpinner.isShowing()) {
                    parent.mSpinner = parent.showSpinnerDialog();
                    parent.mSpinner.show();
                }

                // A prefix match on the redirect URI marks the end of the login; other URLs, such
                // as the login form itself, load normally.
                if (url != null && url.toString().startsWith(parent.redirectUri)) {
                    try {
                        // Takes everything after the first '=' as the token. For example,
                        // "uri#access_token=abc" gives "abc". A URL without an access token,
                        // such as a denied authorization, is reported as a cancel.
                        if (!url.contains("access_token=")) {
                            parent.mListener.onCancel();
                            return;
                        }
                        String token = url.substring(url.indexOf("=") + 1, url.length());
                        Bundle values = new Bundle();
                        values.putString("ACCESS_TOKEN", token);
                        parent.mListener.onComplete(values);
                    } catch (Exception e) {
                        ExceptionLogger.log(e);
                        parent.mListener.onCancel();
                    } finally {
                        // Runs after onComplete, after onCancel and also after the early return
                        // for a URL without a token, so the spinner and the dialog close in every
                        // outcome.
                        parent.dismissSpinnerDialog(parent.mSpinner);
                        parent.dismiss();
                    }
                    return;
                }
            }
        }
    }
}
