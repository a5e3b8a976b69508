/*
 * Shows a full-screen translucent dialog that signs a user in to Tumblr with OAuth through the
 * signpost library. The constructor calls init, which shows a loading spinner and fetches a
 * request token on a background thread. It then builds, on the UI thread, a WebView that loads the
 * authorize URL, with a close image drawn over it. The WebView client checks every page start.
 * When a URL begins with the redirect URI, it reads the oauth_verifier, exchanges it for an access
 * token on another thread, and passes the token and secret to the DialogListener. Cancelling the
 * first spinner or tapping the close image reports failure and dismisses the dialog.
 */
package dorrarix.photos.tumblr;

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

public class TumblrDialog extends Dialog{
    /** Layout parameters that make layouts be the width and height of the device */
    static final FrameLayout.LayoutParams MATCH_PARENT = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
    /** Layout parameters that will wrap a layout to the size set by the layout itself */
    static final FrameLayout.LayoutParams WRAP_CONTENT = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
    /** The width and height margins of the dialog in landscape mode */
    static final float[] DIMENSIONS_DIFF_LANDSCAPE = { 20, 60 };
    /** The width and height margins of the dialog in portrait mode */
    static final float[] DIMENSIONS_DIFF_PORTRAIT = { 40, 60 };
    static final int MARGIN = 4;
    static final int PADDING = 2;
    static final String DISPLAY_STRING = "touch";	
    /**
     * Receives the result on whichever thread produced it: the token exchange and a failed request
     * token call it from worker threads, and cancel or close taps call it from the UI thread.
     */
    private DialogListener mListener;
    /**
     * Replaced with a new instance in onPageStarted whenever the current one is hidden, so code
     * must read the field at the moment it uses it.
     */
    private ProgressDialog mSpinner;
    private ImageView mCrossImage;
    private WebView mWebView;
    private FrameLayout mContent;
    /**
     * Created in initAuth and reused in onPageStarted for the access-token exchange, so initAuth
     * must run first.
     */
    private CommonsHttpOAuthProvider provider;
    /**
     * Holds the request token after initAuth, and the access token and secret after
     * retrieveAccessToken succeeds.
     */
    private CommonsHttpOAuthConsumer consumer;
    private String consumerKey;
    private String secretKey;
    private String redirectUri;

    /**
     * The interface to trigger a dialog listener if login was successful or not
     *
     */
    public interface DialogListener {
        /**
         * values holds the strings ACCESS_TOKEN and TOKEN_SECRET.
         */
        void onComplete(Bundle values);
        void onFailure();
    }

    /**
     * The interface to trigger a dialog listener if the WebView has been initialized.
     *
     */
    public interface DialogInitializedListener {
        /**
         * Called on the UI thread after the content view is added and just before show().
         */
        void onSuccess();
        void onFailure();
    }

    /**
     * Instantiates a new TumblrDialog instance
     * @param context
     */
    public TumblrDialog(Context context, DialogListener listener, String consumerKey, String secretKey, String redirectUri) {
        // The translucent, title-less theme lets the dialog cover the screen while the activity
        // stays visible behind it.
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
        this.mListener = listener;
        this.consumerKey = consumerKey;        
        this.redirectUri = redirectUri;
        this.secretKey = secretKey;
        // Android needs window features requested before content is added, and init adds content
        // only later on the UI thread.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // No init listener is passed here. The dialog shows itself once the WebView is set up.
        init(context, null);
    }  

    /**
     * Builds the close image. A tap reports failure and dismisses the dialog.
     */
    private void createCrossImage() {
        mCrossImage = new ImageView(getContext());
        mCrossImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mListener.onFailure();
                TumblrDialog.this.dismiss();
            }
        });
        Drawable crossDrawable = getContext().getResources().getDrawable(R.drawable.close);
        mCrossImage.setImageDrawable(crossDrawable);
        /* 'x' should not be visible while webview is loading
         * make it visible only after webview has fully loaded
         */
        mCrossImage.setVisibility(View.INVISIBLE);
    }

    /**
     * Makes a blocking network call, so it runs on init's worker thread. It returns the authorize
     * URL carrying the request token, or null after it has called onFailure. The redirect URI is
     * sent as the OAuth callback.
     */
    private String initAuth() {               
        consumer = new CommonsHttpOAuthConsumer(consumerKey, secretKey);
        provider = new CommonsHttpOAuthProvider(REQUEST_URL, ACCESS_URL, AUTHORIZE_URL);
        String url = null;
        try {       
            url = provider.retrieveRequestToken(consumer, redirectUri);            
        } catch (Exception e) {                     
            ExceptionLogger.log(e);
            mListener.onFailure();
        }    
        return url;
    }

    /**
     * margin pads the WebView inside its container, so the close image, which sits in the
     * FrameLayout's top-left corner, overlaps the page edge. The WebView stays invisible until
     * onPageFinished.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void setUpWebView(int margin, String url) {        
        LinearLayout webViewContainer = new LinearLayout(getContext());
        mWebView = new WebView(getContext());
        mWebView.setVerticalScrollBarEnabled(false);
        mWebView.setHorizontalScrollBarEnabled(false);
        mWebView.setWebViewClient(new FbWebViewClient());
        mWebView.getSettings().setJavaScriptEnabled(true);        
        mWebView.loadUrl(url);                
        mWebView.setLayoutParams(MATCH_PARENT);
        mWebView.setVisibility(View.INVISIBLE);
        // Starts the page at 85 percent zoom.
        mWebView.setInitialScale(85);
        webViewContainer.setPadding(margin, margin, margin, margin);
        webViewContainer.addView(mWebView);
        // mContent must already exist; init creates it before this runs.
        mContent.addView(webViewContainer);        
    }    

    /**
     * Any exception from the dismiss call is logged rather than thrown.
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

    /**
     * Order matters here. The spinner is shown first, the blocking token request runs off the UI
     * thread, and only then is the view built through runOnUiThread. This requires ctx to be an
     * Activity. If url is null, the UI step is skipped, since initAuth has already called
     * onFailure.
     */
    public void init(final Context ctx, final DialogInitializedListener initListener) {                   	   
        mSpinner = showSpinnerDialog();
        mSpinner.show();        
        // Only this first spinner is cancelable. Those from showSpinnerDialog are not, so
        // cancelling here is how the user can give up before the page loads.
        mSpinner.setCancelable(true);

        new Thread(new Runnable() {		    	
            public void run() {
                final String url = initAuth();

                if (url != null) {
                    mContent = new FrameLayout(getContext());                    

                    ((Activity) ctx).runOnUiThread(new Runnable() {
                        public void run() {
                            // A cancelled spinner has already reported failure, so the dialog is not built
                            // or shown.
                            if (!mSpinner.isShowing())
                                return;
                            createCrossImage();                                    
                            // Half the close image width becomes the padding around the WebView.
                            // For example, a 48px drawable gives 24px padding, so the centre of
                            // the image lands on the web content's corner.
                            int crossWidth = mCrossImage.getDrawable().getIntrinsicWidth();
                            if (url != null && url.length() > 0) { 
                                // Reached only with a non-empty URL. An empty URL dismisses both
                                // the dialog and the spinner.
                                setUpWebView(crossWidth / 2, url);
                            } else {    		                		
                                TumblrDialog.this.dismiss();
                                TumblrDialog.this.dismissSpinnerDialog(mSpinner);		                	
                            }         
                            // Added after the WebView container so the FrameLayout draws it on
                            // top.
                            mContent.addView(mCrossImage, WRAP_CONTENT);                                        
                            addContentView(mContent, MATCH_PARENT);  
                            if (initListener != null) {
                                initListener.onSuccess();
                            }
                            // The dialog appears only now, once its content is in place.
                            show();
                        }

                    });
                }
            }
        }).start();
    }

    @Override
    public void onAttachedToWindow () {	   	    	
        super.onAttachedToWindow();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Watches navigation so the flow can be caught when the provider redirects to redirectUri.
     */
    private class FbWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {            
            // Returning the default result lets the WebView load each URL itself.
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
        public void onPageStarted(WebView view, String url, Bitmap favicon) {   
            L.d("url: %s", url);
            // Only non-redirect pages reach the default handling.
            if (url != null && !url.toString().startsWith(redirectUri)) {        		
                super.onPageStarted(view, url, favicon);        		
            }

            // A new spinner comes from showSpinnerDialog, so it cannot be cancelled by the user.
            if (!mSpinner.isShowing()) {
                mSpinner = showSpinnerDialog();
                mSpinner.show();
            }

            if (url != null && url.toString().startsWith(redirectUri)) {      
                try {
                    Uri uri = Uri.parse(url);                        
                    // Null if the redirect has no oauth_verifier parameter. It is passed on
                    // unchanged to retrieveAccessToken.
                    final String oauthVerifier = uri.getQueryParameter("oauth_verifier");                    	
                    synchronized (provider) {
                        new Thread(new Runnable() {		    		        	
                            public void run() {                
                                try {
                                    // Network exchange on its own thread. onComplete or onFailure
                                    // runs on that thread.
                                    provider.retrieveAccessToken(consumer, oauthVerifier);
                                    // After retrieveAccessToken, the consumer holds the access
                                    // token and secret that are read here.
                                    Bundle values = new Bundle();
                                    values.putString("ACCESS_TOKEN", consumer.getToken());
                                    values.putString("TOKEN_SECRET", consumer.getTokenSecret());
                                    mListener.onComplete(values);
                                } catch (Exception e) {
                                    ExceptionLogger.log(e);
                                    mListener.onFailure();
                                }
                            }
                        }).start();
                    }
                    // Keeps the WebView from loading the redirect target itself.
                    mWebView.stopLoading();
                } catch (Exception e) {
                    ExceptionLogger.log(e);
                } finally {
                    // Runs whether or not the setup above throws. The token exchange keeps running
                    // on its own thread after the dialog is gone.
                    dismissSpinnerDialog(mSpinner);
                    TumblrDialog.this.dismiss();	    				    			
                }
            }
        }        
    }    

    /**
     * Builds the spinner but does not show it. The cancel listener fires only if a caller makes
     * the dialog cancelable, as init does, or cancels it directly.
     */
    public ProgressDialog showSpinnerDialog () {
        ProgressDialog dialog = new ProgressDialog(getContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setMessage("Loading..");  
        dialog.setCancelable(false);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();    			
                //listener returns failure and returns to parent view
                TumblrDialog.this.mListener.onFailure();            	
                TumblrDialog.this.dismiss();    			
            }    		
        });
        return dialog;
    }
    
    /**
     * OAuth endpoints for the request token, access token and user authorization steps, passed to
     * the provider in this order.
     */
    private static final String REQUEST_URL = "https://www.tumblr.com/oauth/request_token";
    private static final String ACCESS_URL = "https://www.tumblr.com/oauth/access_token";
    private static final String AUTHORIZE_URL = "https://www.tumblr.com/oauth/authorize";    
}
