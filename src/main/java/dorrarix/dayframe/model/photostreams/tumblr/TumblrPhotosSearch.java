/*
 * Defines a saved Tumblr tag search stream whose only extra state is the search term. getJson and
 * toJson store the term in the stream JSON, and fromJson reads it back. Unlike the offset-based
 * Tumblr streams, paging here is by time. The first load passes a null timestamp, and each later
 * load passes the createdTime of the last photo held.
 */
package dorrarix.dayframe.model.photostreams.tumblr;

import android.content.Context;

import dorrarix.dayframe.R;
import dorrarix.dayframe.model.photostreams.Photostream;
import dorrarix.photos.PhotoApp;
import dorrarix.photos.tumblr.TumblrPhotos;
import dorrarix.util.ExceptionLogger;
import dorrarix.util.L;

import org.json.JSONException;
import org.json.JSONObject;

public class TumblrPhotosSearch extends TumblrPhotostream {

	public static final boolean AUTHENTICATION_REQUIRED = false;
	public static final boolean CAN_PAGINATE = true;
	public static final boolean STATIC = false;
	public static final String ID = "TumblrPhotosSearch";
	public static final int NAME_RES = R.string.search_photos;	
	
	/**
	 * Tag to search. It stays null when the JSON has no searchTerm key, and then the default name
	 * is shown.
	 */
	protected String mSearchTerm;
	
	public TumblrPhotosSearch(Context c, TumblrPhotos tumblr, JSONObject json) throws Exception {
		super(c, tumblr, NAME_RES, STATIC, CAN_PAGINATE, AUTHENTICATION_REQUIRED, json);
		fromJson(json);
	}
	
	public static JSONObject getJson(String searchTerm) throws JSONException {
		JSONObject json = getStreamJson(ID);
		json.put("searchTerm", searchTerm);
		return json;
	}
	
	protected void fromJson(JSONObject json) throws JSONException {
		if (json.has("searchTerm"))
			mSearchTerm = json.getString("searchTerm");
	}
	
	@Override
	public String getNameResource(Context c) {
		// Shows the term as a hashtag: "cats" becomes "#cats", "#cats" stays unchanged, and a null
		// term gives the search_photos string.
		return (mSearchTerm != null) ? (mSearchTerm.charAt(0) == '#') ? mSearchTerm : "#" + mSearchTerm : c.getString(mNameRes);
	}
	
	@Override
	public void load(PhotoApp photoApp, Photostream.OnPhotoFeedListener listener) {
		super.load(photoApp, listener);
		L.d();
		mTumblr.getPhotosSearch((Context) photoApp, mSearchTerm, mProcessPhotosCallback, null);	
	}
	
	@Override
	public void loadNextPage(PhotoApp photoApp, Photostream.OnPhotoFeedListener listener) {
		super.loadNextPage(photoApp, listener);
		L.d();
		String timestamp = null;
		// When the list is null or empty, the timestamp stays null and the request matches the
		// first load.
		if (mPhotoList != null && mPhotoList.size() > 0) {
			timestamp = mPhotoList.get(mPhotoList.size() - 1).createdTime;
		}
		L.d("timestamp: %s", timestamp);
	    mTumblr.getPhotosSearch((Context) photoApp, mSearchTerm, mProcessPhotosCallback, timestamp);
	}
	
	@Override
	public JSONObject toJson() {
		JSONObject json = super.toJson();
		try {
			json.put("searchTerm", mSearchTerm);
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
			// The term is lowercased so that "Cats" and "cats" yield the same key JSON.
			json.put("searchTerm", (mSearchTerm != null) ? mSearchTerm.toLowerCase() : null);
		} catch (JSONException e) {
			ExceptionLogger.log(e);
			e.printStackTrace();
		}
		return json;
	}
	
}
