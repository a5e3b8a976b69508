/*
 * Streams photos from the signed-in user's Google+ home feed, which requires authentication;
 * unlike the index-paged streams it continues by page token, and results go to the base class's
 * shared photo callback.
 */
package dorrarix.dayframe.model.photostreams.googleplus;

import android.content.Context;

import dorrarix.dayframe.R;
import dorrarix.photos.PhotoApp;
import dorrarix.photos.googleplus.GooglePlusPhotos;
import dorrarix.util.L;

import org.json.JSONObject;

/**
 * Photos in a user's home feed
 */
public class GooglePlusHomeFeedPhotostream extends GooglePlusPhotostream {

    public static final String ID = "GooglePlusHomeFeedPhotostream";
    public static final int NAME_RES = R.string.google_plus_home_feed;
    public static final boolean AUTHENTICATION_REQUIRED = true;
    public static final boolean STATIC = true;
    public static final boolean CAN_PAGINATE = true;

    public GooglePlusHomeFeedPhotostream(Context context, GooglePlusPhotos googlePlus, JSONObject settings)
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

        // The first request carries no token.
        mGooglePlus.getHomeFeedPhotos((Context) app, getPageSize(), mProcessPhotosCallback);
    }

    @Override
    public void loadNextPage(PhotoApp app, OnPhotoFeedListener listener) {
        super.loadNextPage(app, listener);

        L.d();

        // Continues from the token stored on the last loaded photo; with no photos loaded the
        // token is an empty string.
        mGooglePlus.getHomeFeedPhotos((Context) app, getPageSize(), getNextPageToken(), mProcessPhotosCallback);
    }
}
