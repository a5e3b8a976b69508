/*
 * Supplies a Flickr photostream of interesting photos with no settings beyond its ID. getJson is
 * only the base stream JSON, and the name comes from the base class. load fetches getPageSize()
 * photos, and loadNextPage fetches the page from getNextPage(). Each runs the base load step first
 * and passes results to mProcessPhotosCallback.
 */
package dorrarix.dayframe.model.photostreams.flickr;

import android.content.Context;

import dorrarix.dayframe.R;
import dorrarix.dayframe.model.photostreams.Photostream;
import dorrarix.photos.PhotoApp;
import dorrarix.photos.flickr.FlickrPhotos;
import dorrarix.util.L;

import org.json.JSONObject;

public class FlickrInteresting extends FlickrPhotostream {
    public static final String ID = "FlickrInteresting";
    public static final int NAME_RES = R.string.flickr_interesting;
    public static final boolean STATIC = true;
    public static final boolean AUTHENTICATION_REQUIRED = false;
    public static final boolean CAN_PAGINATE = true;

    public FlickrInteresting(Context context, FlickrPhotos flickr, JSONObject json) throws Exception {
        // The literals false, true, true mirror AUTHENTICATION_REQUIRED, CAN_PAGINATE and STATIC.
        super(context, flickr, R.string.flickr_interesting, false, true, true, json);
    }

    public static JSONObject getJson() {
        return getStreamJson(ID);
    }

    @Override
    public void load(PhotoApp photoApp, Photostream.OnPhotoFeedListener listener) {
        super.load(photoApp, listener);
        L.d();
        mFlickr.getInterestingPhotos((Context) photoApp, getPageSize(), mProcessPhotosCallback);
    }

    @Override
    public void loadNextPage(PhotoApp photoApp, Photostream.OnPhotoFeedListener listener) {
        super.loadNextPage(photoApp, listener);
        L.d("Next page: %d", getNextPage());
        // The next-page overload takes page number before page size, the reverse of several other
        // clients here.
        mFlickr.getInterestingPhotos((Context) photoApp, getNextPage(), getPageSize(), mProcessPhotosCallback);
    }

}
