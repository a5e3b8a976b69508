/*
 * Builds a stream of photos in which one friend is tagged, from a friend id, a display name and an
 * optional profile picture URL. The constructor passes the fixed flags to the base, then reads
 * those fields from the same JSON. The first page is requested by page size and friend id, and
 * later pages add the base's last timestamp. A stored profile picture becomes the stream's icon.
 * toJson writes the fields back as they are, and toJsonForKey writes them in lowercase.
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

public class FacebookFriendListsTaggedPhotos extends FacebookPhotostream {

	public FacebookFriendListsTaggedPhotos(Context ctx, FacebookPhotos facebook,JSONObject json) throws Exception{
		super(ctx, facebook, NAME_RES, CAN_PAGINATE, AUTHENTICATION_REQUIRED, STATIC, json);
		// Fills the friend fields from the JSON the base was given; a missing key leaves its field
		// null.
		fromJson(json);
	}
	
	public static final String ID = "FacebookFriendListsTaggedPhotos";
	public static final int NAME_RES = R.string.facebook_friend_lists_tagged;
	public static final boolean CAN_PAGINATE = true;
	public static final boolean AUTHENTICATION_REQUIRED = true;
	public static final boolean STATIC = false;
	
	protected String mFriendId;
	protected String mFriendName;
	protected String mProfilePicUrl;
	
	public static JSONObject getJson(String friendId, String friendName, String profilePicUrl) throws JSONException {
		JSONObject json = getStreamJson(ID);
		json.put("friendId", friendId);
		json.put("friendName", friendName);
		if (profilePicUrl != null) {
			// The picture is stored under the key proflePicUrl, and fromJson, toJson and
			// toJsonForKey use that same spelling, so JSON from this class reads back; it is
			// written only when a URL is given.
			json.put("proflePicUrl", profilePicUrl);
		}
		return json;
	}
	
	@Override
	public String getNameResource(final Context ctx) {
		// A stored friend name takes precedence over the resource string for mNameRes.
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
		if (json.has("proflePicUrl")) {
			mProfilePicUrl = json.getString("proflePicUrl");
		}
	}
	
	@Override
	public void load(final PhotoApp app, final OnPhotoFeedListener cb) {
		super.load(app, cb);
		L.d();
		mFacebook.getFriendListsTaggedPhoto((Context) app, getPageSize(),  mFriendId,mProcessPhotosCallback);
	}
	
	@Override
	public void loadNextPage(final PhotoApp app, final OnPhotoFeedListener cb) {
		super.loadNextPage(app, cb);
		L.d();
		// Same request as load, preceded by the last timestamp as the paging point.
		mFacebook.getFriendListsTaggedPhoto((Context) app, getLastTimestamp(), getPageSize(), mFriendId, mProcessPhotosCallback);
	}
	
	@Override
	public void setIcon(final PhotoApp app, final NetworkImageView icon) {
		// The default icon is set first in both branches; a null or empty URL falls back to the
		// base icon.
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
			if (mProfilePicUrl != null) {
				obj.put("proflePicUrl", mProfilePicUrl);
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
			// Values are lowercased so ids or names that differ only in case yield the same key.
			obj.put("friendId", mFriendId.toLowerCase());
			obj.put("friendName", mFriendName.toLowerCase());
			if (mProfilePicUrl != null) {
				obj.put("proflePicUrl", mProfilePicUrl.toLowerCase());
			}
		} catch (JSONException e) {
			ExceptionLogger.log(e);
			e.printStackTrace();
		}
		return obj;
	}
	

}
