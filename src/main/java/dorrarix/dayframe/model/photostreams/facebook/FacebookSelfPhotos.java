/*
 * Loads the signed-in user's own photos from the client's photo feed, limited to the type codes in
 * mTypes. The first page uses the fixed PAGE_SIZE. Later pages continue from the creation time of
 * the last loaded photo, through getLastTimestamp.
 */
package dorrarix.dayframe.model.photostreams.facebook;

import android.content.Context;

import dorrarix.dayframe.R;
import dorrarix.photos.PhotoApp;
import dorrarix.photos.facebook.FacebookPhotos;
import dorrarix.util.L;

import org.json.JSONObject;

public class FacebookSelfPhotos extends FacebookPhotostream {

    public static final String ID = "FacebookSelfPhotos";
    public static final boolean STATIC = false;
    public static final int NAME_RES = R.string.facebook_self_feed;
    public static final boolean AUTHENTICATION_REQUIRED = true;
    public static final int PAGE_SIZE = 50;
    public static final boolean CAN_PAGINATE = true;

    // photo type codes requested from the feed
    protected int[] mTypes = new int[] { 247, 65, 373, 60 };

    public FacebookSelfPhotos(Context ctx, FacebookPhotos facebook, JSONObject json)
            throws Exception {
        super(ctx, facebook, NAME_RES, AUTHENTICATION_REQUIRED, CAN_PAGINATE, STATIC, json);
    }

    public static JSONObject getJson() {
        return getStreamJson(ID);
    }

    @Override
    public void load(PhotoApp app, OnPhotoFeedListener listener) {
        super.load(app, listener);
        L.d();
        // The first page uses the constant PAGE_SIZE, while later pages use getPageSize(), so the
        // two sizes can differ.
        mFacebook.getPhotosFeed((Context) app, mTypes, PAGE_SIZE, mProcessPhotosCallback);
    }

    @Override
    public void loadNextPage(PhotoApp app, OnPhotoFeedListener listener) {
        super.loadNextPage(app, listener);
        L.d();
        // getLastTimestamp returns 0 when nothing is loaded or the last createdTime is not
        // numeric.
        mFacebook.getPhotosFeed((Context) app, getLastTimestamp(), mTypes, getPageSize(),
                mProcessPhotosCallback);

    }

}
