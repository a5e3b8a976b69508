/*
 * Supplies the Tumblr steps of a LoginFragment sign-in through signpost OAuth. prepareUrl fetches
 * a request token and returns the authorize URL. processFinalUrl takes the redirect URL, reads its
 * oauth_verifier, and exchanges it for an access token on a new thread. Both steps share mProvider
 * and mConsumer, which are created in prepareUrl, so prepareUrl must run before processFinalUrl.
 * Results reach the listener on the main looper, with the token in ACCESS_TOKEN and TOKEN_SECRET.
 */
package dorrarix.photos.tumblr;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import dorrarix.photos.base.LoginFragment;
import dorrarix.photos.constant.PhotoSource;
import dorrarix.util.ExceptionLogger;
import dorrarix.util.L;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.commonshttp.CommonsHttpOAuthProvider;
import oauth.signpost.exception.OAuthCommunicationException;

public class TumblrLoginFragment extends LoginFragment {
	
	/**
	 * Leaves both keys null, so prepareUrl would build a consumer without credentials.
	 */
	public TumblrLoginFragment() {
		super();
	}

	/**
	 * The redirect URL and listener are handed to LoginFragment. The keys are kept here.
	 */
	public TumblrLoginFragment(String consumerKey, String secretKey, String redirectUrl, LoginListener listener) {
		super(redirectUrl, listener);
		this.mConsumerKey = consumerKey;
		this.mSecretKey = secretKey;
	}	
	
	@Override
	protected PhotoSource getSource() {
		return PhotoSource.Tumblr;
	}
	
	private String mConsumerKey;
    private String mSecretKey;
    /**
     * Set in prepareUrl and read in processFinalUrl. The consumer holds the request token and
     * then, after the exchange, the access token.
     */
    private CommonsHttpOAuthProvider mProvider;
    private CommonsHttpOAuthConsumer mConsumer;
    
    protected static final String REQUEST_URL = "https://www.tumblr.com/oauth/request_token";
    protected static final String ACCESS_URL = "https://www.tumblr.com/oauth/access_token";
    protected static final String AUTHORIZE_URL = "https://www.tumblr.com/oauth/authorize";
    
	@Override
	protected String prepareUrl() {		
		String url = null;
		mConsumer = new CommonsHttpOAuthConsumer(mConsumerKey, mSecretKey);
		mProvider = new CommonsHttpOAuthProvider(REQUEST_URL, ACCESS_URL, AUTHORIZE_URL);		
		try {
			url = mProvider.retrieveRequestToken(mConsumer, mRedirectUri);
		} catch (Exception e) {
			ExceptionLogger.log(e);
			ExceptionLogger.log("consumer key: ", mConsumerKey);
			ExceptionLogger.log("secret key: ", mConsumerKey);
			
			if (mListener != null) {
				// prepareUrl runs on a worker thread, so the failure is posted to the UI thread.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						mListener.onFailure(null);
					}
				});
			}	
		}	
		return url;
	}
	
	@Override
	protected void processFinalUrl(String url) {
    	try {
    		Uri uri = Uri.parse(url);
    		// Null when the query has no oauth_verifier. The exchange is still attempted with that
    		// value.
    		final String oauthVerifier = uri.getQueryParameter("oauth_verifier"); 
    		new Thread(new Runnable() {		    		        	
		    	public void run() {		    		
		    		try {	                 	
		                // A communication error is logged and rethrown, so the listener is
		                // notified of the failure instead of onComplete.
		                try {
		    	    		mProvider.retrieveAccessToken(mConsumer, oauthVerifier);
	    	    		} catch (OAuthCommunicationException e1) {
	    	    			L.e("Tumblr Login - Oauthcommunication error");
	    	    			ExceptionLogger.log(e1);
	    	    			throw e1;
	    	    		}

	                    // Uses the same bundle keys as TumblrDialog. The consumer now holds the
	                    // access token.
	                    final Bundle values = new Bundle();
	                    values.putString("ACCESS_TOKEN", mConsumer.getToken());	                    
	                    values.putString("TOKEN_SECRET", mConsumer.getTokenSecret());
	                    // Moves back to the UI thread for the listener through the main looper,
	                    // so it does not depend on the fragment still being attached.
	                    new Handler(Looper.getMainLooper()).post(new Runnable() {							
							@Override
							public void run() {
			                    mListener.onComplete(values);								
							}
						});
                    } catch (Exception e) {                     
                    	// Posted to the UI thread, like onComplete.
                    	new Handler(Looper.getMainLooper()).post(new Runnable() {
                    		@Override
                    		public void run() {
                    			mListener.onFailure(null);
                    		}
                    	});
                    	ExceptionLogger.log(e);
                    }	                	           
		    	}
    		}).start();

    		// Runs on the calling thread while the exchange continues in the background, so the
    		// WebView stops before the redirect page loads.
    		mWebView.stopLoading();
    	} catch (Exception e) {
    		// Failures parsing the URL or starting the thread are reported directly on the calling
    		// thread, not posted.
    		ExceptionLogger.log(e);
    		mListener.onFailure(null);
    	}
	}
}
