/*
 * Shows a Google OAuth consent page inside a full-screen translucent dialog and hands the
 * resulting authorization code to a DialogListener. The constructor calls init. init shows a
 * spinner, builds the auth URL on a worker thread, then on the UI thread builds a FrameLayout
 * holding the WebView and a close button and shows the dialog. MyWebViewClient checks every page
 * start. Once a URL begins with the redirect URI, it reads the code or error, reports it and
 * dismisses both dialogs. mSpinner is shared by init and the page callbacks, and is recreated
 * whenever a page starts while none is showing.
 */
package dorrarix.photos.googleplus;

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
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import dorrarix.photos.R;
import dorrarix.util.ExceptionLogger;
import dorrarix.util.L;

public class GooglePlusDialog extends Dialog {

    /**
     * Receives the outcome: onComplete gets a Bundle whose "ACCESS_CODE" entry holds the code.
     * onFailure fires on cancel, on the close button, on an error redirect or when building the
     * URL fails.
     */
    public interface DialogListener {

        public void onComplete(Bundle values);
        public void onFailure();
    }
	
    /**
     * Optional hook for init; onSuccess runs on the UI thread after the layout is attached and
     * just before show.
     */
    public interface DialogInitializedListener {

        public void onSuccess();
        public void onFailure();
    }
    
    /**
     * Space-separated scopes, concatenated into the auth URL as they are.
     */
    public static final String SCOPE = "http://picasaweb.google.com/data/ https://www.googleapis.com/auth/userinfo.profile https://www.googleapis.com/auth/plus.login";
    
    protected static final float[] DIMENSIONS_DIFF_LANDSCAPE = {20, 60};
    protected static final float[] DIMENSIONS_DIFF_PORTRAIT = {40, 60};
    /**
     * Created on the worker thread in init; holds the padded WebView container with the close
     * button on top.
     */
    protected FrameLayout mContent;
    protected ImageView mCrossImage;
    /**
     * Loading indicator shared by init and MyWebViewClient; it is dismissed when a page finishes
     * and recreated on the next page start.
     */
    protected ProgressDialog mSpinner;
    protected static final FrameLayout.LayoutParams MATCH_PARENT = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    protected static final FrameLayout.LayoutParams WRAP_CONTENT = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    protected WebView mWebView;
    protected static final String DISPLAY_STRING = "touch";
    protected static final int MARGIN = 4;
    protected static final int PADDING = 2;
    protected Context mCtx;
    protected String mClientId;
    protected String mClientSecret;
    /**
     * Prefix that marks the end of the flow: a page URL starting with it is parsed for the code
     * instead of being shown.
     */
    protected String mRedirectUri;
    protected DialogListener mListener;
    
    public GooglePlusDialog(Context context, DialogListener clistener, String clientId, 
            String clientSecret, String redirectUri) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
        mListener = clistener;
        mCtx = context;
        mClientId = clientId;
        mRedirectUri = redirectUri;
        mClientSecret = clientSecret;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Loading starts during construction; the context must be an Activity because init casts
        // it to post work to the UI thread.
        init(context, null);
    }

    /**
     * The close button reports failure and dismisses the dialog; it stays invisible until the
     * first page finishes loading.
     */
    private void createCrossImage() {
        mCrossImage = new ImageView(getContext());
        mCrossImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onFailure();
                GooglePlusDialog.this.dismiss();
            }
        });
        Drawable crossDrawable = getContext().getResources().getDrawable(R.drawable.close);
        mCrossImage.setImageDrawable(crossDrawable);
        mCrossImage.setVisibility(View.INVISIBLE);
    }

    /**
     * Returns the decoded auth URL, or null after logging and calling onFailure if building it
     * throws. Uri.decode turns any percent-escapes in the concatenated redirect URI or client id
     * back into plain characters.
     */
    private String initAuth() {
        String uriStr = null;
        try {
            String url = "https://accounts.google.com/o/oauth2/auth?scope=" + SCOPE + "&redirect_uri=" + mRedirectUri + "&response_type=code&client_id=" + mClientId + "&approval_prompt=force&access_type=offline";
            uriStr = Uri.decode(url); 
        } catch (Exception e) {
            ExceptionLogger.log(e);
            mListener.onFailure();
        }
        
        return uriStr;
    }
    
    @SuppressLint("SetJavaScriptEnabled")
    private void setUpWebView(int margin, String url) {
        // The container is padded by margin on every side. The close button, drawn at the top-left
        // corner, therefore overlaps the page edge. The WebView stays invisible until
        // onPageFinished.
        LinearLayout webViewContainer = new LinearLayout(getContext());
        mWebView = new WebView(getContext());
        mWebView.setVerticalScrollBarEnabled(false);
        mWebView.setHorizontalScrollBarEnabled(false);
        mWebView.setWebViewClient(new MyWebViewClient());
        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        mWebView.loadUrl(url);
        mWebView.setLayoutParams(MATCH_PARENT);
        mWebView.setVisibility(View.INVISIBLE);
        // Sets the initial zoom to 85 percent.
        mWebView.setInitialScale(85);
        webViewContainer.setPadding(margin, margin, margin, margin);
        webViewContainer.addView(mWebView);
        mContent.addView(webViewContainer);
    }
    
    /**
     * Dismisses only a dialog that is showing; any exception, such as one from a window that is
     * already gone, is logged rather than thrown.
     */
    public void dismissSpinnerDialog(ProgressDialog p) {
        try {
            if (p.isShowing()) p.dismiss();
        } catch (Exception e) {
            ExceptionLogger.log(e);
        }
    }
    
    public void init(final Context ctx, final DialogInitializedListener initListener) {
        mSpinner = showSpinnerDialog();
        mSpinner.show();
        // Overrides the non-cancelable default from showSpinnerDialog, so backing out during setup
        // runs the cancel listener and reports failure.
        mSpinner.setCancelable(true);
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                final String url = initAuth();

                // A null url means initAuth already reported failure, so no layout is built.
                if (url != null) {
                    mContent = new FrameLayout(getContext());
                    ((Activity)ctx).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A cancelled spinner has already reported failure, so the dialog is not built
                            // or shown.
                            if (!mSpinner.isShowing())
                                return;
                            createCrossImage();
                            // Half the close icon's intrinsic width becomes the WebView padding;
                            // for a 48 px icon the page is inset by 24 px.
                            int crossWidth = mCrossImage.getDrawable().getIntrinsicWidth();
                            if (url != null && url.length() > 0) setUpWebView(crossWidth / 2, url);
                            else {
                                GooglePlusDialog.this.dismiss();
                                dismissSpinnerDialog(mSpinner);
                            }
                            // Added after the web view container, so the FrameLayout draws the
                            // button on top at its default top-left position.
                            mContent.addView(mCrossImage, WRAP_CONTENT);
                            addContentView(mContent, MATCH_PARENT);
                            if (initListener != null) initListener.onSuccess();
                            show();
                        }
                    });
                }
            }
        });

        thread.start();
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
     * Builds a spinner but does not show it; canceling it reports failure and closes both it and
     * this dialog. It is non-cancelable unless a caller changes that, as init does.
     */
    public ProgressDialog showSpinnerDialog() {
        ProgressDialog p = new ProgressDialog(getContext());
        p.requestWindowFeature(Window.FEATURE_NO_TITLE);
        p.setMessage("Loading..");
        p.setCancelable(false);
        p.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
                mListener.onFailure();
                GooglePlusDialog.this.dismiss();                
            }
            
        });

        return p;
    }
    
    private class MyWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            L.d("url: %s", url);
            // Only pages outside the redirect URI reach the default handling.
            if (url != null && !url.toString().startsWith(mRedirectUri)) {
                super.onPageStarted(view, url, favicon);
            }      
            // onPageFinished dismissed the previous spinner, so each new page load gets a fresh
            // one. A spinner created here keeps the non-cancelable default.
            if (!mSpinner.isShowing()) {
                mSpinner = showSpinnerDialog();
                mSpinner.show();
            }
            if (url != null && url.toString().startsWith(mRedirectUri)) {
                // get access_code here
                try {
                    // The search starts after the redirect prefix, so only the part appended to it
                    // is checked for an error parameter.
                    if (url.indexOf("error=", mRedirectUri.length()) >= 0) {
                        mListener.onFailure();
                    } else {
                        // Skips the redirect URI plus six characters, the length of "?code=". With
                        // a 20-character redirect URI, the code starts at index 26. Anything after
                        // the code stays in the string.
                        String code = url.substring(mRedirectUri.length() + 6, url.length()); 
                        Bundle params = new Bundle();
                        params.putString("ACCESS_CODE", code);
                        mListener.onComplete(params);
                    }
                    // Stops the WebView from loading the redirect target itself.
                    mWebView.stopLoading();                    
                } catch (Exception e) {
                    ExceptionLogger.log(e);
                    dismissSpinnerDialog(mSpinner);
                    mWebView.stopLoading();
                } finally {
                    // Runs for every redirect outcome, including the exception path where no
                    // listener call is made, so both dialogs end up dismissed.
                    dismissSpinnerDialog(mSpinner);
                    GooglePlusDialog.this.dismiss();
                }
            }                
        }
        
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            dismissSpinnerDialog(mSpinner);
            mContent.setBackgroundColor(Color.TRANSPARENT);
            mWebView.setVisibility(View.VISIBLE);
            mCrossImage.setVisibility(View.VISIBLE);
        }
    }
    
}
