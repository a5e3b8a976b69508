package dorrarix.photos.instagram;

import android.os.Bundle;

import dorrarix.photos.base.LoginFragment;
import dorrarix.photos.constant.PhotoSource;
import dorrarix.util.ExceptionLogger;

/**
 * The Instagram login fragment class
 */
public class InstagramLoginFragment extends LoginFragment {

    /**
     * Asks only for the basic scope, unlike the dialog's wider scope list.
     */
    protected final String REQUEST_URI =
            "https://api.instagram.com/oauth/authorize/?client_id=%s&redirect_uri=%s&scope=basic&response_type=token";

    protected String mClientId;


    /**
     * No-argument constructor, presumably for fragment re-creation. It leaves mClientId null.
     */
    public InstagramLoginFragment() {
        super();
    }

    public InstagramLoginFragment(String clientId, String redirectUri,
            LoginListener listener) {
        super(redirectUri, listener);
        mClientId = clientId;
    }

    @Override
    protected PhotoSource getSource() {
        return PhotoSource.Instagram;
    }

    @Override
    protected String prepareUrl() {
        return String.format(REQUEST_URI, mClientId, mRedirectUri);
    }

    @Override
    protected void processFinalUrl(String url) {
        try {
            // Same parsing as the dialog: the token is the text after the first '='. A URL
            // without an access token, such as a denied authorization, is reported as a failure.
            if (!url.contains("access_token=")) {
                mListener.onFailure(null);
                return;
            }
            String token = url.substring(url.indexOf("=") + 1, url.length());
            final Bundle values = new Bundle();
            values.putString("ACCESS_TOKEN", token);

            // The listener always runs on the UI thread. getActivity() is null once the fragment
            // is detached, and the resulting exception leads to onFailure.
            getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    mListener.onComplete(values);
                }
            });
        } catch (Exception e) {
            ExceptionLogger.log(e);
            mListener.onFailure(null);
        }
    }
}
