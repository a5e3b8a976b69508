/*
 * Supplies a Flickr photostream of contacts' photos with no settings of its own. Its JSON is the
 * base stream JSON for ID, and its name is always the string for mNameRes. load makes one fetch of
 * getPageSize() photos after the base load step, and results reach mProcessPhotosCallback.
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

public class FlickrContactsPhotos extends FlickrPhotostream {
    public static final String ID = "FlickrContactsPhotos";
    public static final int NAME_RES = R.string.flickr_contacts_photos;
    public static final boolean STATIC = true;
    public static final boolean AUTHENTICATION_REQUIRED = true;
    public static final boolean CAN_PAGINATE = false;

    public FlickrContactsPhotos(Context context, FlickrPhotos flickr, JSONObject json) throws Exception {
        // The literals true, false, true match AUTHENTICATION_REQUIRED, CAN_PAGINATE and STATIC.
        // With CAN_PAGINATE false, this class adds no loadNextPage.
        super(context, flickr, R.string.flickr_contacts_photos, true, false, true, json);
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
        // Only this one page is requested. The final false is passed unchanged.
        mFlickr.getContactsPhotos((Context) photoApp, mProcessPhotosCallback, getPageSize(), false);
    }
}
