/*
 * Supplies a Flickr photostream of favorite photos with no settings beyond its ID. getJson returns
 * only the base stream JSON, and the name comes from the base class. load fetches the first page
 * of getPageSize() photos, and loadNextPage fetches the page from getNextPage(). Each runs the
 * base load step first and passes results to mProcessPhotosCallback.
 */
package dorrarix.dayframe.model.photostreams.flickr;

import android.content.Context;

import dorrarix.dayframe.R;
import dorrarix.dayframe.model.photostreams.Photostream;
import dorrarix.photos.PhotoApp;
import dorrarix.photos.flickr.FlickrPhotos;
import dorrarix.util.L;

import org.json.JSONObject;

public class FlickrFavoritePhotos extends FlickrPhotostream {
    public static final String ID = "FlickrFavoritePhotos";
    public static final int NAME_RES = R.string.flickr_favorite_photos;
    public static final boolean STATIC = true;
    public static final boolean AUTHENTICATION_REQUIRED = true;
    public static final boolean CAN_PAGINATE = true;

    public FlickrFavoritePhotos(Context context, FlickrPhotos flickr, JSONObject json) throws Exception {
        // All three literals are true, matching AUTHENTICATION_REQUIRED, CAN_PAGINATE and STATIC.
        super(context, flickr, R.string.flickr_favorite_photos, true, true, true, json);
    }

    public static JSONObject getJson() {
        return getStreamJson(ID);
    }

    @Override
    public void load(PhotoApp photoApp, Photostream.OnPhotoFeedListener listener) {
        super.load(photoApp, listener);
        L.d();
        mFlickr.getUserFavoritesPhotos((Context) photoApp, mProcessPhotosCallback, getPageSize());
    }

    @Override
    public void loadNextPage(PhotoApp photoApp, Photostream.OnPhotoFeedListener listener) {
        super.loadNextPage(photoApp, listener);
        L.d("getNextPage(): %s", getNextPage());
        // This overload takes page size before page number, plus three further arguments that are
        // passed here as null.
        mFlickr.getUserFavoritesPhotos((Context) photoApp, mProcessPhotosCallback, getPageSize(), getNextPage(), null, null, null);
    }
}
