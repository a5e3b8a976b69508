/*
 * Supplies a Flickr photostream for a single gallery. mSearchTerm holds the gallery id and
 * mAlbumName the display name. The constructor reads both from the stream JSON, toJson writes them
 * back, and toJsonForKey writes lowercased copies. load asks for page 0 and loadNextPage for
 * getNextPage(), each after the base load step, with results sent to mProcessPhotosCallback.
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

public class FlickrGalleryPhotos extends FlickrPhotostream {
    public static final String ID = "FlickrGalleryPhotos";
    public static final int NAME_RES = R.string.flickr_gallery_photos;
    public static final boolean CAN_PAGINATE = true;
    public static final boolean STATIC = false;
    public static final boolean AUTHENTICATION_REQUIRED = true;

    /**
     * Holds the gallery id, which getJson stores under the "searchTerm" key. The field is public,
     * so other code can set it directly.
     */
    public String mSearchTerm;
    /**
     * Display name for the stream, used by getNameResource.
     */
    public String mAlbumName;

    public FlickrGalleryPhotos(Context context, FlickrPhotos flickr, JSONObject json) throws Exception {
        super(context, flickr, R.string.flickr_gallery_photos, true, true, false, json);
        fromJson(json);
    }

    /**
     * A null argument removes its key, so the matching field stays null after fromJson.
     */
    public static JSONObject getJson(String galleryId, String name) throws JSONException {
        JSONObject json = getStreamJson(ID);
        json.put("searchTerm", galleryId);
        json.put("albumName", name);
        return json;
    }

    protected void fromJson(JSONObject json) throws JSONException {
        if (json.has("searchTerm"))
            mSearchTerm = json.getString("searchTerm");
        if (json.has("albumName"))
            mAlbumName = json.getString("albumName");
    }

    @Override
    public String getNameResource(Context context) {
        // The album name is the title when present. Otherwise the string for mNameRes is used.
        return mAlbumName != null ? mAlbumName : context.getString(mNameRes);
    }

    @Override
    public void load(PhotoApp photoApp, Photostream.OnPhotoFeedListener listener) {
        super.load(photoApp, listener);
        L.d();
        mFlickr.getGalleryPhotos((Context) photoApp, mSearchTerm, getPageSize(), 0, mProcessPhotosCallback);
    }

    @Override
    public void loadNextPage(PhotoApp photoApp, Photostream.OnPhotoFeedListener listener) {
        super.loadNextPage(photoApp, listener);
        L.d("Next page: %d", getNextPage());
        mFlickr.getGalleryPhotos((Context) photoApp, mSearchTerm, getPageSize(), getNextPage(), mProcessPhotosCallback);
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = super.toJson();
        try {
            json.put("searchTerm", mSearchTerm);
            // Null fields remove their keys rather than storing null.
            json.put("albumName", mAlbumName);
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
            // Both fields are lowercased for the key; if mSearchTerm is null this throws a
            // NullPointerException outside the catch. A null mAlbumName is left out of the key.
            json.put("searchTerm", mSearchTerm.toLowerCase());
            json.put("albumName", mAlbumName != null ? mAlbumName.toLowerCase() : null);
        } catch (JSONException e) {
            ExceptionLogger.log(e);
            e.printStackTrace();
        }
        return json;
    }

}
