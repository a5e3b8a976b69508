/*
 * Supplies a Flickr photostream of the account's own photos with no settings beyond its ID, and
 * its name is always the string for mNameRes. load and loadNextPage each run the base load step
 * before asking the Flickr client for photos, which reach mProcessPhotosCallback.
 */
package dorrarix.dayframe.model.photostreams.flickr;

import android.content.Context;

import dorrarix.dayframe.R;
import dorrarix.dayframe.model.photostreams.Photostream;
import dorrarix.photos.PhotoApp;
import dorrarix.photos.flickr.FlickrPhotos;
import dorrarix.util.L;

import org.json.JSONException;
import org.json.JSONObject;

public class FlickrMyPhotos extends FlickrPhotostream {
    public static final String ID = "FlickrMyPhotos";
    public static final int NAME_RES = R.string.flickr_my_photos;
    public static final boolean STATIC = true;
    public static final boolean AUTHENTICATION_REQUIRED = false;
    public static final boolean CAN_PAGINATE = true;

    public FlickrMyPhotos(Context context, FlickrPhotos flickr, JSONObject json) throws Exception {
        // The literals false, true, true match AUTHENTICATION_REQUIRED, CAN_PAGINATE and STATIC.
        super(context, flickr, R.string.flickr_my_photos, false, true, true, json);
    }

    public static JSONObject getJson() throws JSONException {
        return getStreamJson(ID);
    }

    @Override
    public String getNameResource(Context context) {
        return context.getString(mNameRes);
    }

    @Override
    public void load(PhotoApp photoApp, Photostream.OnPhotoFeedListener listener) {
        super.load(photoApp, listener);
        L.d();
        // The first-page call passes no page size, so the size is whatever this overload uses.
        // Later pages pass getPageSize() and getNextPage().
        mFlickr.getMyPhotos((Context) photoApp, mProcessPhotosCallback);
    }

    @Override
    public void loadNextPage(PhotoApp photoApp, Photostream.OnPhotoFeedListener listener) {
        super.loadNextPage(photoApp, listener);
        L.d("getNextPage(): %d", getNextPage());
        mFlickr.getMyPhotos((Context) photoApp, mProcessPhotosCallback, getPageSize(), getNextPage());
    }
}
