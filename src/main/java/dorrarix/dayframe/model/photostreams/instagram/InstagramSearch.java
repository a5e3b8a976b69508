/*
 * Defines a saved Instagram tag search stream. getJson writes the search term into the stream
 * JSON, the constructor reads it back through fromJson, and toJson writes it out again. load
 * fetches recent media for the tag. It uses the user's Instagram login when there is one and
 * otherwise a shared access token. loadNextPage follows the next-page URL kept by the base stream.
 * Both hand their results to the inherited mProcessPhotosCallback.
 */
package dorrarix.dayframe.model.photostreams.instagram;

import android.content.Context;

import dorrarix.dayframe.R;
import dorrarix.dayframe.model.photostreams.Photostream;
import dorrarix.photos.PhotoApp;
import dorrarix.photos.constant.PhotoSource;
import dorrarix.photos.instagram.InstagramPhotos;
import dorrarix.util.ExceptionLogger;
import dorrarix.util.L;

import org.json.JSONException;
import org.json.JSONObject;

@Deprecated
public class InstagramSearch extends InstagramPhotostream {
	
	public static final boolean AUTHENTICATION_REQUIRED = false;
	public static final boolean CAN_PAGINATE = true;
	public static final boolean STATIC = false;
	public static final String ID = "InstagramSearch";
	public static final int NAME_RES = R.string.search_photos;
	
	/**
	 * Tag to search. It stays null when the JSON has no searchTerm key, and then the stream shows
	 * its default name.
	 */
	protected String mSearchTerm;

	public InstagramSearch(Context c, InstagramPhotos instagram, JSONObject json) throws Exception {
		super(c, instagram, NAME_RES, STATIC, CAN_PAGINATE, AUTHENTICATION_REQUIRED, json);
		fromJson(json);
	}
	
	public static JSONObject getJson(String searchTerm) throws JSONException {
		JSONObject json = getStreamJson(ID);
		json.put("searchTerm", searchTerm);
		return json;
	}
	
	/**
	 * Runs from the constructor after super, so a missing key leaves mSearchTerm as it is instead
	 * of throwing.
	 */
	protected void fromJson(JSONObject json) throws JSONException {
		if (json.has("searchTerm"))
			mSearchTerm = json.getString("searchTerm");
	}
	
	@Override
	public String getNameResource(Context c) {
		// Shows the term as a hashtag: "cats" becomes "#cats" and "#cats" is kept as is. A null
		// term falls back to the search_photos string.
		return (mSearchTerm != null) ? (mSearchTerm.charAt(0) == '#') ? mSearchTerm : "#" + mSearchTerm : c.getString(mNameRes);
	}
	
	@Override
	public void load(PhotoApp photoApp, Photostream.OnPhotoFeedListener listener) {
		super.load(photoApp, listener);
		L.d("isAuth: %s", isAuthenticated(PhotoSource.Instagram, photoApp));
		// If the user is logged in but mInstagram holds no authentication, updateInstagramPhotos
		// runs first so the tag request carries the user's login.
		if (isAuthenticated(PhotoSource.Instagram, photoApp)) {
			if (!mInstagram.isAuthenticated())
				updateInstagramPhotos(photoApp);
			mInstagram.getTagsMediaRecent((Context) photoApp, mSearchTerm, getPageSize(), mProcessPhotosCallback);
		}
		else { // fall back to the app's shared access token
			mInstagram.getTagsMediaRecent((Context) photoApp, mSearchTerm, getPageSize(), getDorrarixAccessToken(), mProcessPhotosCallback);
		}
	}
	
	@Override
	public void loadNextPage(PhotoApp photoApp, Photostream.OnPhotoFeedListener listener) {
		super.loadNextPage(photoApp, listener);
		L.d();
		mInstagram.getTagsMediaRecent((Context) photoApp, mProcessPhotosCallback, getNextUrl(), getPageSize());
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
			// The term is lowercased so that "Cats" and "cats" produce the same key JSON and count
			// as one stream.
			json.put("searchTerm", (mSearchTerm != null) ? mSearchTerm.toLowerCase() : null);
		} catch (JSONException e) {
			ExceptionLogger.log(e);
			e.printStackTrace();
		}
		return json;
	}
}
