/*
 * Defines a saved stream of one Instagram user's recent photos. It holds a user id, an optional
 * display name and an optional profile picture URL. getJson writes these into the stream JSON, the
 * constructor reads them back through fromJson, and toJson and toJsonForKey write them out again,
 * the latter lowercased. load asks for the user's recent media with the user's own login when
 * authenticated, else with a shared access token. loadNextPage follows the next URL from the base
 * stream. A non-empty profile picture URL becomes the stream's icon.
 */
package dorrarix.dayframe.model.photostreams.instagram;

import android.content.Context;

import dorrarix.dayframe.R;
import dorrarix.dayframe.model.photostreams.Photostream;
import dorrarix.photos.PhotoApp;
import dorrarix.photos.instagram.InstagramPhotos;
import dorrarix.util.ExceptionLogger;
import dorrarix.util.L;

import com.android.volley.toolbox.NetworkImageView;

import org.json.JSONException;
import org.json.JSONObject;

@Deprecated
public class InstagramUserPhotos extends InstagramPhotostream {
	
	public static final boolean AUTHENTICATION_REQUIRED = false;
	public static final boolean CAN_PAGINATE = true;
	public static final boolean STATIC = false;
	public static final String ID = "InstagramUserPhotos";
	public static final int NAME_RES = R.string.user_photos;
	
	protected String mUserId;
	protected String mUserName;
	protected String mUserProfilePicUrl;
	
	public InstagramUserPhotos(Context c, InstagramPhotos instagram, JSONObject json) throws Exception {
		super(c, instagram, NAME_RES, STATIC, CAN_PAGINATE, AUTHENTICATION_REQUIRED, json);
		fromJson(json);
	}
	
	/**
	 * The picture URL is left out when null, so fromJson later leaves mUserProfilePicUrl null and
	 * the icon falls back to the base one.
	 */
	public static JSONObject getJson(String userIdentifier, String userName, String userProfilePicUrl) throws JSONException {
		JSONObject json = getStreamJson(ID);
		json.put("userId", userIdentifier);
		json.put("userName", userName);
		if (userProfilePicUrl != null)
			json.put("userProfilePicUrl", userProfilePicUrl);
		return json;
	}
	
	protected void fromJson(JSONObject json) throws Exception {
		if (json.has("userId"))
			mUserId = json.getString("userId");
		if (json.has("userName"))
			mUserName = json.getString("userName");
		if (json.has("userProfilePicUrl"))
			mUserProfilePicUrl = json.getString("userProfilePicUrl");
	}
	
	@Override
	public String getNameResource(Context c) {
		// Picks the user name first, then the user id, then the user_photos string.
		return mUserName != null ? mUserName : mUserId != null ? mUserId : c.getString(mNameRes);
	}
	
	@Override
	public void load(final PhotoApp ctx, Photostream.OnPhotoFeedListener listener) {
		super.load(ctx, listener);
		L.d();
		if (isAuthenticated()) {
			// mInstagram's authentication is refreshed before the request so that it goes out
			// under the user's login.
			if (!mInstagram.isAuthenticated())
				updateInstagramPhotos(ctx);
			mInstagram.getUsersRecentFeed((Context) ctx, mUserId, mProcessPhotosCallback);
		}
		else { // fall back to the app's shared access token
			mInstagram.getUsersRecentFeed((Context) ctx, mUserId, getDorrarixAccessToken(), mProcessPhotosCallback);
		}
	}
	
	@Override
	public void loadNextPage(final PhotoApp ctx, Photostream.OnPhotoFeedListener listener) {
		super.loadNextPage(ctx, listener);
		L.d("getNextUrl(): %s", getNextUrl());
		mInstagram.getUsersFeed((Context) ctx, mProcessPhotosCallback, getNextUrl());
	}
	
	@Override
	public void setIcon(PhotoApp photoApp, NetworkImageView icon) {
		// The default resource icon is set first. A null or empty picture URL then falls through
		// to the base class icon.
		super.setDefaultResIcon(photoApp, icon);
		if (mUserProfilePicUrl != null && mUserProfilePicUrl.length() > 0)
			icon.setImageUrl(mUserProfilePicUrl, photoApp.getImageLoader());
		else
			super.setIcon(photoApp, icon);
	}
	
	@Override
	public JSONObject toJson() {
		JSONObject json = super.toJson();
		try {
			json.put("userId", mUserId);
			json.put("userName", mUserName);
			if (mUserProfilePicUrl != null) {
				json.put("userProfilePicUrl", mUserProfilePicUrl);
			}
	    } catch (JSONException e) {
	        ExceptionLogger.log(e);
	        e.printStackTrace();
	    }
		return json;
	}

	@Override
	public JSONObject toJsonForKey() {
		JSONObject json = super.toJsonForKey();
		try {
			// Lowercased so that ids or names differing only in case, such as "UserA" and "usera",
			// give the same key.
			json.put("userId", mUserId.toLowerCase());
			json.put("userName", mUserName != null ? mUserName.toLowerCase() : null);
			if (mUserProfilePicUrl != null) {
				json.put("userProfilePicUrl", mUserProfilePicUrl.toLowerCase());
			}
		} catch (JSONException e) {
			ExceptionLogger.log(e);
			e.printStackTrace();
		}
		return json;
	}
}
