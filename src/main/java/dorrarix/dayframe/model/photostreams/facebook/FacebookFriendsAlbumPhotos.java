/*
 * Builds a photo stream for a friend's album, identified by an album id and carrying the album
 * name and friend name. The constructor gives the fixed flags to the base, reads the three fields
 * from the same JSON, and marks the stream as an album. Loading makes the same album requests as
 * the user's own album stream. The first page uses page size and album id, and later pages add the
 * base's after-page key. All three fields are written by toJson and lowercased by toJsonForKey, so
 * two friends' albums with different ids give different keys.
 */
package dorrarix.dayframe.model.photostreams.facebook;

import android.content.Context;

import dorrarix.dayframe.R;
import dorrarix.photos.PhotoApp;
import dorrarix.photos.facebook.FacebookPhotos;
import dorrarix.util.ExceptionLogger;
import dorrarix.util.L;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookFriendsAlbumPhotos extends FacebookPhotostream {
	
	public FacebookFriendsAlbumPhotos(Context ctx, FacebookPhotos facebook, JSONObject json) throws Exception{
		super(ctx, facebook, NAME_RES, CAN_PAGINATE, AUTHENTICATION_REQUIRED, STATIC, json);
		// Reads the album and friend fields after the base is built; missing keys leave them null.
		fromJson(json);
		mIsAlbum = true;
	}
	
	public static final String ID = "FacebookFriendsAlbumPhotos";
	public static final int NAME_RES = R.string.facebook_friends_album_photos;
	public static final boolean CAN_PAGINATE = true;
	public static final boolean AUTHENTICATION_REQUIRED = true;
	public static final boolean STATIC = false;
	
	protected String mAlbumId;
	protected String mAlbumName;
	protected String mFriendName;
	
	/**
	 * A null argument makes put drop that key, so fromJson leaves the matching field null.
	 */
	public static JSONObject getJson(String albumId, String albumName, String friendName) throws JSONException {
		JSONObject json = getStreamJson(ID);
		json.put("albumId", albumId);
		json.put("albumName", albumName);
		json.put("friendName", friendName);
		return json;
	}
	
	protected void fromJson(JSONObject json) throws JSONException {
		if (json.has("albumId")) {
			mAlbumId = json.getString("albumId");
		}
		if (json.has("albumName")) {
			mAlbumName = json.getString("albumName");
		}
		
		if (json.has("friendName")) {
			mFriendName = json.getString("friendName");
		}
	}
	
	public String getAlbumName() {
		return mAlbumName;
	}
	
	/**
	 * The friend name is exposed here but is not used for the display name, which comes from the
	 * album name.
	 */
	public String getFriendName() {
		return mFriendName;
	}
	
	@Override
	public String getNameResource(final Context ctx) {
		// A stored album name wins over the resource name; the friend name is not part of it.
		if (mAlbumName != null) {
			return mAlbumName;
		}
		return super.getNameResource(ctx);
	}
	
	@Override
	public void load(final PhotoApp app, final OnPhotoFeedListener cb) {
		super.load(app, cb);
		L.d();
		mFacebook.getAlbumFeedV2((Context) app, getPageSize(), mAlbumId, mProcessPhotosCallback);
	}
	
	@Override
	public void loadNextPage(final PhotoApp app, final OnPhotoFeedListener cb) {
		super.loadNextPage(app, cb);
		L.d("getAfterKey :%s", getAfterPageKey());
		// Paging continues from the after key held by the base, passed with the album id.
		mFacebook.getAlbumFeedV2NextPage((Context) app, getPageSize(), getAfterPageKey(), mAlbumId, mProcessPhotosCallback);
	}

	@Override
	public JSONObject toJson() {
		JSONObject obj = super.toJson();
		try {
			obj.put("albumId", mAlbumId);
			obj.put("albumName", mAlbumName);
			obj.put("friendName", mFriendName);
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
			// A null field is left out of the key, since putting null removes the entry.
			obj.put("albumId", mAlbumId != null ? mAlbumId.toLowerCase() : null);
			obj.put("albumName", mAlbumName != null ? mAlbumName.toLowerCase() : null);
			obj.put("friendName", mFriendName != null ? mFriendName.toLowerCase() : null);
		} catch (JSONException e) {
			ExceptionLogger.log(e);
			e.printStackTrace();
		}
		return obj;
	}

}
