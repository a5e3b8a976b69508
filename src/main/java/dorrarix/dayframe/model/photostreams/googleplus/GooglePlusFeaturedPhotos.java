/*
 * Streams Google+ featured photos, which need no sign-in; its settings carry only the base id and
 * source from getJson, and both load methods pass results to the base class's shared photo
 * callback.
 */
package dorrarix.dayframe.model.photostreams.googleplus;

import android.content.Context;

import dorrarix.dayframe.R;
import dorrarix.photos.PhotoApp;
import dorrarix.photos.googleplus.GooglePlusPhotos;
import dorrarix.util.L;

import org.json.JSONObject;

/**
 * Featured Google Plus photos
 */
public class GooglePlusFeaturedPhotos extends GooglePlusPhotostream {

    public static final String ID = "GooglePlusFeaturedPhotos";
    public static final int NAME_RES = R.string.google_plus_featured;
    public static final boolean AUTHENTICATION_REQUIRED = false;
    public static final boolean STATIC = true;
    public static final boolean CAN_PAGINATE = true;

    public GooglePlusFeaturedPhotos(Context context, GooglePlusPhotos googlePlus, JSONObject settings)
            throws Exception {
        super(context, googlePlus, NAME_RES, AUTHENTICATION_REQUIRED, CAN_PAGINATE, STATIC, settings);
    }

    public static JSONObject getJson() {
        return GooglePlusPhotostream.getStreamJson(ID);
    }

    @Override
    public void load(PhotoApp app, OnPhotoFeedListener listener) {
        super.load(app, listener);

        L.d();

        // First page: only the page size is sent, so the request starts at the beginning.
        mGooglePlus.getFeaturedPhotos((Context) app, getPageSize(), mProcessPhotosCallback);
    }

    @Override
    public void loadNextPage(PhotoApp app, OnPhotoFeedListener listener) {
        super.loadNextPage(app, listener);

        L.d();

        // Later pages use the 1-based start index, one past the photos already loaded, e.g. 30
        // loaded gives 31.
        mGooglePlus.getFeaturedPhotos((Context) app, getPageSize(), getStartIndex(), mProcessPhotosCallback);
    }
}
