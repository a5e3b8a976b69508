/*
 * Builds a photo stream for one friend from a friend id, a display name and an optional profile
 * picture URL. The constructor hands the fixed flags to the base, then reads those fields from the
 * same JSON. Both loads send the friend id together with the fixed mTypes array. The first page
 * uses the page size, and later pages also pass the base's last timestamp. When a profile picture
 * is stored it becomes the stream's icon. toJson writes the friend fields back as they are, and
 * toJsonForKey writes them in lowercase.
 */
package dorrarix.dayframe.model.photostreams.facebook;

import android.content.Context;

import dorrarix.dayframe.R;
import dorrarix.photos.PhotoApp;
import dorrarix.photos.facebook.FacebookPhotos;
import dorrarix.util.ExceptionLogger;
import dorrarix.util.L;

import com.android.volley.toolbox.NetworkImageView;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookFriendListsFeedPhotos extends FacebookPhotostream {

	public FacebookFriendListsFeedPhotos(Context ctx, FacebookPhotos facebook,JSONObject json) throws Exception{
		super(ctx, facebook, NAME_RES, CAN_PAGINATE, AUTHENTICATION_REQUIRED, STATIC, json);
		// Runs after the base constructor and fills the friend fields from the same JSON; absent
		// keys leave the fields null.
		fromJson(json);
	}
	
	public static final String ID = "FacebookFriendListsFeedPhotos";
	public static final int NAME_RES = R.string.facebook_friend_lists_feed;
	public static final boolean CAN_PAGINATE = true;
	public static final boolean AUTHENTICATION_REQUIRED = true;
	public static final boolean STATIC = false;
	
	protected String mFriendId;
	protected String mFriendName;
	protected String mProfilePicUrl;
	/**
	 * Sent unchanged with every load and loadNextPage request.
	 */
	protected int mTypes[]={247, 65, 373, 60};
	
	public static JSONObject getJson(String friendId, String friendName, String profilePicUrl) throws JSONException {
		JSONObject json = getStreamJson(ID);
		json.put("friendId", friendId);
		json.put("friendName", friendName);
		// The picture key is written only when a URL is given, so fromJson leaves mProfilePicUrl
		// null when it is absent.
		if (profilePicUrl != null) {
			json.put("profilePicUrl", profilePicUrl);
		}
		return json;
	}
	
	@Override
	public String getNameResource(final Context ctx) {
		// A stored friend name is shown in place of the resource string.
		if (mFriendName != null) {
			return mFriendName;
		}
		return ctx.getString(mNameRes);
	}
	
	protected void fromJson(JSONObject json) throws JSONException {
		if (json.has("friendId")) {
			mFriendId = json.getString("friendId");
		}
		if (json.has("friendName")) {
			mFriendName = json.getString("friendName");
		}
		if (json.has("profilePicUrl")) {
			mProfilePicUrl = json.getString("profilePicUrl");
		}
	}
	
	@Override
	public void load(final PhotoApp app, final OnPhotoFeedListener cb) {
		super.load(app, cb);
		L.d();
		mFacebook.getFriendListsFeedPhoto((Context) app, mTypes,  getPageSize(), mFriendId,  mProcessPhotosCallback);
		
		
	}
	
	@Override
	public void loadNextPage(final PhotoApp app, final OnPhotoFeedListener cb) {
		super.loadNextPage(app, cb);
		L.d();
		// Same request as load, with the last timestamp added in front as the paging point.
		mFacebook.getFriendListsFeedPhoto((Context) app, getLastTimestamp(), mTypes, getPageSize(), mFriendId,mProcessPhotosCallback);
	}
	
	@Override
	public void setIcon(final PhotoApp app, final NetworkImageView icon) {
		// The default icon is applied first in both branches; an empty URL is treated like null
		// and falls back to the base icon.
		super.setDefaultResIcon(app, icon);
		if (mProfilePicUrl != null && mProfilePicUrl.length() > 0) {
			icon.setImageUrl(mProfilePicUrl, app.getImageLoader());
		} else {
			super.setIcon(app, icon);
		}
	}
	
	@Override
	public JSONObject toJson() {
		JSONObject obj = super.toJson();
		try {
			obj.put("friendId", mFriendId);
			obj.put("friendName", mFriendName);
			// The picture key is written only when set, matching getJson.
			if (mProfilePicUrl != null) {
				obj.put("profilePicUrl", mProfilePicUrl);
			}
		} catch (JSONException e) {
			ExceptionLogger.log(e);
			e.printStackTrace();
		}
		return obj;
	}
	
	@Override
	public JSONObject toJsonForKey() {
		JSONObject obj = super.toJsonForKey();
		try {
			// Values are lowercased so ids or names that differ only in case produce the same key.
			obj.put("friendId", mFriendId.toLowerCase());
			obj.put("friendName", mFriendName.toLowerCase());
			if (mProfilePicUrl != null) {
				obj.put("profilePicUrl", mProfilePicUrl.toLowerCase());
			}
		} catch (JSONException e) {
			ExceptionLogger.log(e);
			e.printStackTrace();
		}
		return obj;
	}
	

}
