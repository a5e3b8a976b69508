/*
 * Supplies a Flickr photostream that searches photos by keyword. The constructor reads the search
 * term from the stream JSON. toJson saves it, and toJsonForKey writes a lowercased copy. load
 * requests the first page and loadNextPage the page from getNextPage(). Each runs the base load
 * step first and sends results to the inherited mProcessPhotosCallback.
 */
package dorrarix.dayframe.model.photostreams.flickr;

import android.content.Context;

import dorrarix.dayframe.R;
import dorrarix.dayframe.model.photostreams.Photostream;
import dorrarix.photos.PhotoApp;
import dorrarix.photos.flickr.FlickrPhotos;
import dorrarix.util.ExceptionLogger;
import dorrarix.util.L;

import org.json.JSONException;
import org.json.JSONObject;

public class FlickrCommonsSearch extends FlickrPhotostream {
    public static final String ID = "FlickrCommonsSearch";
    public static final int NAME_RES = R.string.flickr_common_search;
    public static final boolean CAN_PAGINATE = true;
    public static final boolean STATIC = false;
    public static final boolean AUTHENTICATION_REQUIRED = false;

    protected String mSearchTerm;

    public FlickrCommonsSearch(Context context, FlickrPhotos flickr, JSONObject json) throws Exception {
        // The literals false, true, false mirror AUTHENTICATION_REQUIRED, CAN_PAGINATE and STATIC.
        // mSearchTerm is null until fromJson runs after super.
        super(context, flickr, R.string.flickr_common_search, false, true, false, json);
        fromJson(json);
    }

    /**
     * A null search removes the "searchTerm" key, leaving mSearchTerm null after the constructor
     * reads it.
     */
    public static JSONObject getJson(String search) throws JSONException {
        JSONObject json = getStreamJson(ID);
        json.put("searchTerm", search);
        return json;
    }

    protected void fromJson(JSONObject json) throws JSONException {
        if (json.has("searchTerm"))
            mSearchTerm = json.getString("searchTerm");
    }

    @Override
    public String getNameResource(Context context) {
        // The term is shown as the name. Without one, the string for mNameRes is used.
        return mSearchTerm != null ? mSearchTerm : context.getString(mNameRes);
    }


    @Override
    public void load(PhotoApp photoApp, Photostream.OnPhotoFeedListener listener) {
        super.load(photoApp, listener);
        L.d();
        // The two searchPhotos overloads take page size and term in different orders. The trailing
        // true is passed in both.
        mFlickr.searchPhotos((Context) photoApp, mProcessPhotosCallback, getPageSize(), mSearchTerm, true);
    }

    @Override
    public void loadNextPage(PhotoApp photoApp, Photostream.OnPhotoFeedListener listener) {
        super.loadNextPage(photoApp, listener);
        L.d("Next page: %d", getNextPage());
        mFlickr.searchPhotos((Context) photoApp, mProcessPhotosCallback, mSearchTerm, getNextPage(), getPageSize(), true);
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = super.toJson();
        try {
            // A null term removes the key instead of storing null.
            json.put("searchTerm", mSearchTerm);
        } catch (JSONException e) {
            ExceptionLogger.log(e);
            e.printStackTrace();
        }
        return json;
    }

    @Override
    public JSONObject toJsonForKey() {
        final JSONObject json = super.toJsonForKey();
        try {
            // Lowercased so that searches differing only in case share a key; a null term is left
            // out.
            json.put("searchTerm", mSearchTerm != null ? mSearchTerm.toLowerCase() : null);
        } catch (JSONException e) {
            ExceptionLogger.log(e);
            e.printStackTrace();
        }
        return json;
    }
}
