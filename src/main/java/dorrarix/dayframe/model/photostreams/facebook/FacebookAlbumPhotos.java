/*
 * Builds a photo stream for a single album, identified by an album id and carrying an optional
 * album name for display. The constructor passes the fixed flags to the stream base, reads the
 * album fields from the same JSON, and marks the stream as an album. The first page is requested
 * by page size and album id. Later pages add the after-page key kept by the base, and every result
 * goes to the base's shared photo callback. toJson writes the album fields under the keys that
 * fromJson reads, so a saved stream restores the same album.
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

public class FacebookAlbumPhotos extends FacebookPhotostream {
	
	public FacebookAlbumPhotos(Context ctx, FacebookPhotos facebook, JSONObject json) throws Exception{
		super(ctx, facebook, NAME_RES, CAN_PAGINATE, AUTHENTICATION_REQUIRED, STATIC, json);
		// Reads the album fields from the JSON the base was given; a missing key leaves its field
		// null.
		fromJson(json);
		mIsAlbum = true;
	}
	
	public static final String ID = "FacebookAlbumPhotos";
	public static final int NAME_RES = R.string.facebook_album;
	public static final boolean CAN_PAGINATE = true;
	public static final boolean AUTHENTICATION_REQUIRED = true;
	public static final boolean STATIC = false;
	
	public String mAlbumId;
	public String mAlbumName;
	
	/**
	 * Builds the JSON the constructor later reads: the base stream JSON for ID plus the album id
	 * and name, so getJson and fromJson must agree on key names.
	 */
	public static JSONObject getJson(String albumId, String albumName) throws JSONException {
		JSONObject json = getStreamJson(ID);
		json.put("albumId", albumId);
		json.put("albumName", albumName);
		return json;
	}
	
	protected void fromJson(JSONObject json) throws JSONException {
		if (json.has("albumId")) {
			mAlbumId = json.getString("albumId");
		}
		if (json.has("albumName")) {
			mAlbumName = json.getString("albumName");
		}
	}
	
	@Override
	public String getNameResource(final Context ctx) {
		// A stored album name replaces the localized resource name, even when the name is empty.
		if (mAlbumName != null) {
			return mAlbumName;
		}
		return super.getNameResource(ctx);
	}
	
	@Override
	public void load(final PhotoApp app, final OnPhotoFeedListener cb) {
		super.load(app, cb);
		L.d("mAlbumId: %s", mAlbumId);
		// cb is handed only to the base load; photos arrive through mProcessPhotosCallback.
		mFacebook.getAlbumFeedV2((Context) app, getPageSize(), mAlbumId, mProcessPhotosCallback);
	}
	
	@Override
	public void loadNextPage(final PhotoApp app, final OnPhotoFeedListener cb) {
		super.loadNextPage(app, cb);
		// Album paging uses the after key from the base, not the last timestamp the feed streams
		// use.
		String afterKey = getAfterPageKey();
		L.d("AfterKey :%s", afterKey);
		mFacebook.getAlbumFeedV2NextPage((Context) app, getPageSize(), afterKey, mAlbumId, mProcessPhotosCallback);
	}
	

	@Override
	public JSONObject toJson() {
		JSONObject obj = super.toJson();
		try {
			obj.put("albumId", mAlbumId);
			obj.put("albumName", mAlbumName);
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
		} catch (JSONException e) {
			ExceptionLogger.log(e);
			e.printStackTrace();
		}
		return obj;
	}

}
