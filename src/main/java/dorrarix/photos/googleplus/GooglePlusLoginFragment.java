/*
 * Login fragment for the Google source: it supplies the OAuth consent URL for the base
 * LoginFragment to load and turns the final redirect URL into an access-code bundle for the
 * listener. Success is posted to the activity's UI thread, while failures are reported on the
 * thread that called processFinalUrl.
 */
package dorrarix.photos.googleplus;

import android.net.Uri;
import android.os.Bundle;

import dorrarix.photos.base.LoginFragment;
import dorrarix.photos.constant.PhotoSource;
import dorrarix.util.ExceptionLogger;
import dorrarix.util.L;

public class GooglePlusLoginFragment extends LoginFragment {

    public static final String SCOPE = "http://picasaweb.google.com/data/ https://www.googleapis.com/auth/userinfo.profile https://www.googleapis.com/auth/plus.login";

    protected String mClientId;
    protected String mClientSecret;
    
    /**
     * The no-argument constructor leaves the client id and secret null.
     */
    public GooglePlusLoginFragment() {
        super();
    }
    
    public GooglePlusLoginFragment(String clientId, 
            String clientSecret, String redirectUri, LoginFragment.LoginListener listener) {
        super(redirectUri, listener);
        mClientId = clientId;
        mClientSecret = clientSecret;
    }
    
    @Override
    protected PhotoSource getSource() {
        return PhotoSource.GooglePlus;
    }

    @Override
    protected String prepareUrl() {
        // Builds the same URL as the dialog does, decoded after concatenation; returns null, after
        // onFailure(null), only when building it throws.
        String uriStr = null;
        try {
            String url = "https://accounts.google.com/o/oauth2/auth?scope=" + SCOPE + "&redirect_uri=" + mRedirectUri + "&response_type=code&client_id=" + mClientId + "&approval_prompt=force&access_type=offline";
            L.d("uri: %s", url);
            uriStr = Uri.decode(url);    
        } catch (Exception e) {
            ExceptionLogger.log(e);
            mListener.onFailure(null);
        }

        return uriStr;
    }

    @Override
    protected void processFinalUrl(String url) {
        try {
           // Strips the redirect URI and reads the "code" query parameter; a shorter URL throws
           // and reports onFailure, and a missing code (e.g. an error redirect) reports onFailure.
           String code = Uri.parse(url.substring(mRedirectUri.length())).getQueryParameter("code");
           if (code == null) {
               mListener.onFailure(null);
               return;
           }
           final Bundle params = new Bundle();
           params.putString("ACCESS_CODE", code);
           // onComplete runs on the UI thread. This needs the fragment attached: otherwise
           // getActivity returns null and the catch reports failure instead.
           getActivity().runOnUiThread(new Runnable() {
               @Override
               public void run() {
                   mListener.onComplete(params);                   
               }
           });
           
        } catch (Exception e) {
            ExceptionLogger.log(e);
            mListener.onFailure(null);
        }
    }
    

}
