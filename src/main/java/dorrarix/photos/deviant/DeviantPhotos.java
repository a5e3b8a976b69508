/*
 * Signs a user in to a remote photo service through DeviantDialog, then fetches the signed-in
 * user's profile. authorizeUser clears WebView cookies and opens the dialog; on receiving an
 * access token it formats the token into the profile URL and fetches it on a worker thread, and
 * processUser reads the profile JSON into a DeviantUser. The AuthorizeListener hears
 * onSuccess(true or false) from that worker thread, or onFailure when the dialog fails.
 */
package dorrarix.photos.deviant;

import android.content.Context;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import dorrarix.photos.PhotoApp;
import dorrarix.photos.base.PhotoAPI;
import dorrarix.photos.callback.AuthorizeListener;
import dorrarix.photos.deviant.model.DeviantUser;
import dorrarix.photos.model.Account;
import dorrarix.util.ExceptionLogger;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class DeviantPhotos extends PhotoAPI {

	protected String mClientId;
	protected String mClientSecret;
	protected String mRedirectUrl; 

	private Integer mUserSequenceId;
	
	/**
	 * Within this class only CODE_AUTH_ERROR, paired with MSG_AUTH_ERROR, reaches a listener.
	 */
	public final int CODE_AUTH_ERROR = 1;
	public final int CODE_AUTH_CANCEL = 2;
	public final int CODE_CONNECTION_ERROR = 3;
	public final int CODE_EXCEPTION = 4;
	public final int CODE_PARSING_ERROR = 5;
	
	public final String MSG_AUTH_CANCEL = "Authentication is cancel by user";
	public final String MSG_CONNECTION_ERROR = "Connection Error in getting feed";
	public final String MSG_AUTH_ERROR = "Error in authentication";
	public final String MSG_PARSING_ERROR = "Error in parsing data";

	private static final int MAX_RESULT = 500;
	protected final int DEFAULT_LIMIT = 50;
	
	private final String URL_USER = "https://www.deviantart.com/api/draft15/user/whoami?access_token=%s";
	
	public DeviantPhotos(PhotoApp photoApp, Account account) {
		super(photoApp, account);
	}
	
	public void authorizeUser(final Context ctx, final AuthorizeListener listener) {

		// Unless a subclass overrides isAuthenticated, it returns false, so each call opens the
		// dialog.
		if (isAuthenticated()) {
			listener.onSuccess(true);
		} else {
			if (mUserSequenceId != null) {}

			// Clearing every stored WebView cookie means the login page starts without any earlier
			// session.
			CookieSyncManager.createInstance(ctx);
		    CookieManager cookieManager = CookieManager.getInstance();
		    cookieManager.removeAllCookie();
		    
		    // The dialog shows itself from its constructor, so no show call follows.
		    new DeviantDialog(ctx, new DeviantDialog.DialogListener(){
					@Override
					public void onComplete(Bundle values) {
						if (values != null) {
							final String token = values.getString("ACCESS_TOKEN");
							new Thread(new Runnable(){
								@Override
								public void run() {
									try {
										String urlUser = String.format(URL_USER, token);
										String userJson = makeGetRequest(urlUser);
										processUser(userJson);
										// Any failure to fetch or parse the profile gives
										// onSuccess(false), not onFailure.
										listener.onSuccess(true);
									} catch (Exception e) {
										ExceptionLogger.log(e);
										listener.onSuccess(false);
									}
								}
							}).start();
						} else {
							listener.onSuccess(false);
						}
					}

					@Override
					public void onFailure() {
						listener.onFailure(CODE_AUTH_ERROR, MSG_AUTH_ERROR, null);
					}
		    	
		    }, mClientId, mClientSecret, mRedirectUrl);
		}
	}
	
	@Override
	public boolean isAuthenticated() {
		return false;
	}
	
	/**
	 * Missing keys give empty strings through optString; malformed JSON throws.
	 */
	protected DeviantUser processUser(String json) throws JSONException {
		DeviantUser user = new DeviantUser();
		
		JSONObject userJson = new JSONObject(json);
		
		user.username = userJson.optString("username");
		user.symbol = userJson.optString("symbol");		
		user.usericonurl = userJson.optString("usericonurl");
		
		return user;
	}
	
}
