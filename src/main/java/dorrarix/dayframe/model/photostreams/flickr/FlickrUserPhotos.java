/*
 * Provides a Flickr stream of one user's photos. This stream needs no login and can paginate. The
 * user id, display name and optional icon URL are read from the stream's JSON. These same three
 * values drive the title, the photo requests, the stream icon, the saved JSON and the lowercased
 * key. The icon falls back to the base class icon when the stored URL is missing or matches
 * certain patterns.
 */
package dorrarix.dayframe.model.photostreams.flickr;

import android.content.Context;
import android.text.TextUtils;

import dorrarix.dayframe.R;
import dorrarix.photos.PhotoApp;
import dorrarix.photos.flickr.FlickrPhotos;
import dorrarix.util.ExceptionLogger;
import dorrarix.util.L;

import com.android.volley.toolbox.NetworkImageView;

import org.json.JSONException;
import org.json.JSONObject;

public class FlickrUserPhotos extends FlickrPhotostream {

	public final static boolean AUTHENTICATION_REQUIRED = false;
	public static final boolean STATIC = false;
	public static final String ID = "FlickrUserPhotos";
	public final static int NAME_RES = R.string.user_photos;
	public static final boolean CAN_PAGINATE = true;

	protected String mUserIconUrl;
	protected String mUserId;
	protected String mUserName;
	
	public FlickrUserPhotos(Context context, FlickrPhotos flickr,
			JSONObject json) throws Exception {
		super(context, flickr, NAME_RES, AUTHENTICATION_REQUIRED, CAN_PAGINATE, STATIC, json);
		// This runs after the base constructor, so the user fields come from the same JSON the
		// base settings were read from.
		fromJson(json);
	}

	public static JSONObject getJson(String userId, String name, String iconUrl) throws JSONException {
		JSONObject jsonObj = getStreamJson(ID);
		jsonObj.put("userId", userId);
		jsonObj.put("userName", name);
		// The icon key is written only when a URL is given, so fromJson leaves the field null for
		// a stream saved without one.
		if(iconUrl != null) {
			jsonObj.put("userIconUrl", iconUrl);
		}
		return jsonObj;
	}
	
	protected void fromJson(JSONObject jsonObj) throws JSONException {
		if(jsonObj.has("userId")) {
			mUserId = jsonObj.getString("userId");
		}
		if(jsonObj.has("userName")) {
			mUserName = jsonObj.getString("userName");
		}
		if(jsonObj.has("userIconUrl")) {
			mUserIconUrl = jsonObj.getString("userIconUrl");
		}
	}
	
	@Override
	public String getNameResource(Context context) {
		// The TextUtils.isEmpty check means both a null name and an empty name fall back to the
		// localized stream name.
		return !TextUtils.isEmpty(mUserName) ?
				mUserName :
				context.getString(mNameRes);
	}
	
	@Override
	public void load(PhotoApp app, OnPhotoFeedListener listener) {
		super.load(app, listener);
		L.d();
		// The first request sends only the user id, with no page size or page number.
		mFlickr.userPhotos((Context) app, mProcessPhotosCallback, mUserId);
	}
	
	@Override
	public void loadNextPage(PhotoApp app, OnPhotoFeedListener listener) {
		super.loadNextPage(app, listener);
		L.d("getNextPage(): %d", getNextPage());
		// Later pages pass the page size before the page number. If the last loaded photo came
		// from page 2, this requests page 3.
		mFlickr.userPhotos((Context) app, mProcessPhotosCallback, mUserId, getPageSize(), getNextPage());
	}
	
	@Override
	public void setIcon(PhotoApp ctx, NetworkImageView networkImageView) {
		// The default resource icon is set first, so the view shows it whenever the base icon is
		// used or while the remote URL loads.
		super.setDefaultResIcon(ctx, networkImageView);
		L.d("mUserIconUrl:%s", mUserIconUrl);
		if(mUserIconUrl == null || mUserIconUrl.length() == 0 
				|| mUserIconUrl.startsWith("http://flickr.com") || mUserIconUrl.contains("farm0")) {
			super.setIcon(ctx, networkImageView);
		} else {
			networkImageView.setImageUrl(mUserIconUrl, ctx.getImageLoader());
		}
	}

	@Override
	public JSONObject toJson() {
		JSONObject jsonObj = super.toJson();
		try {
			jsonObj.put("userId", mUserId);
			jsonObj.put("userName", mUserName);
			if(mUserIconUrl != null) {
				jsonObj.put("userIconUrl", mUserIconUrl);
			}
		} catch (JSONException e) {
			ExceptionLogger.log(e);
			e.printStackTrace();
		}
		return jsonObj;
	}
	
	@Override
	public JSONObject toJsonForKey() {
		JSONObject jsonObj = super.toJsonForKey();
		try {
			// Throws NullPointerException if the user id is null, since it is lowercased without a
			// check. A null user name is left out.
			jsonObj.put("userId", mUserId.toLowerCase());
			jsonObj.put("userName", mUserName != null ? mUserName.toLowerCase() : null);
			// The icon URL is also lowercased into the key. Two streams whose URLs differ only in
			// letter case therefore share a key.
			if(mUserIconUrl != null) {
				jsonObj.put("userIconUrl", mUserIconUrl.toLowerCase());
			}
		} catch (JSONException e) {
			ExceptionLogger.log(e);
			e.printStackTrace();
		}
		return jsonObj;
	}
}
