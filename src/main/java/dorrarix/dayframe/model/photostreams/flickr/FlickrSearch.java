/*
 * Provides a Flickr keyword search stream that needs no login and can paginate. The search term is
 * read from the "searchTerm" key of the stream's JSON and shown as the stream's title. The load
 * method and loadNextPage call two searchPhotos overloads with different argument orders. The term
 * is saved by toJson and lowercased into toJsonForKey.
 */
package dorrarix.dayframe.model.photostreams.flickr;

import android.content.Context;

import dorrarix.dayframe.R;
import dorrarix.photos.PhotoApp;
import dorrarix.photos.flickr.FlickrPhotos;
import dorrarix.util.ExceptionLogger;
import dorrarix.util.L;

import org.json.JSONException;
import org.json.JSONObject;

public class FlickrSearch extends FlickrPhotostream {

	public final static String ID = "FlickrSearch";
	public static final boolean STATIC = false;
	public final static boolean AUTHENTICATION_REQUIRED = false;
	public static final int NAME_RES = R.string.flickr_search;
	public static final boolean CAN_PAGINATE = true;

	protected String mSearchTerm;
	
	public FlickrSearch(Context context, FlickrPhotos flickr,
			JSONObject json) throws Exception {
		super(context, flickr, NAME_RES, AUTHENTICATION_REQUIRED, CAN_PAGINATE, STATIC, json);
		// This runs after the base constructor, so the search term is read from the same JSON the
		// base settings came from.
		fromJson(json);
	}

	public static JSONObject getJson(String searchTerm) throws JSONException {
		JSONObject jsonObj = getStreamJson(ID);
		jsonObj.put("searchTerm", searchTerm);
		return jsonObj;
	}
	
	protected void fromJson(JSONObject jsonObj) throws JSONException {
		// A missing key leaves the term null. The title then falls back to the localized stream
		// name, and no term is saved.
		if(jsonObj.has("searchTerm")) {
			mSearchTerm = jsonObj.getString("searchTerm");
		}
	}

	@Override
	public String getNameResource(Context context) {
		return mSearchTerm != null ?
				mSearchTerm :
				context.getString(mNameRes);
	}
	
	@Override
	public void load(PhotoApp ctx, OnPhotoFeedListener listener) {
		super.load(ctx, listener);
		L.d();
		// This overload takes the page size before the term and sends no page number.
		mFlickr.searchPhotos((Context) ctx, mProcessPhotosCallback, getPageSize(), mSearchTerm, false);
	}
	
	@Override
	public void loadNextPage(PhotoApp ctx, OnPhotoFeedListener listener) {
		super.loadNextPage(ctx, listener);
		L.d("Next page: %d", getNextPage());
		// This overload takes the term, the next page number and then the page size. For example,
		// if the last loaded photo came from page 1, page 2 is requested.
		mFlickr.searchPhotos((Context) ctx, mProcessPhotosCallback, mSearchTerm, getNextPage(), getPageSize(), false);
	}
	
	@Override
	public JSONObject toJson() {
		JSONObject jsonObj = super.toJson();
		try {
			// If the term is null, JSONObject.put removes the key instead of storing null.
			jsonObj.put("searchTerm", mSearchTerm);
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
			// Lowercased so that terms differing only in case produce the same key; a null term
			// is left out.
			jsonObj.put("searchTerm", mSearchTerm != null ? mSearchTerm.toLowerCase() : null);
		} catch (JSONException e) {
			ExceptionLogger.log(e);
			e.printStackTrace();
		}
		return jsonObj;
	}
}
