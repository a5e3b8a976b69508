/*
 * Loads the signed-in user's photos through getPhotosOfUser. Only the first load is overridden
 * here; next-page requests go to the inherited loadNextPage.
 */
package dorrarix.dayframe.model.photostreams.facebook;

import android.content.Context;

import dorrarix.dayframe.R;
import dorrarix.photos.PhotoApp;
import dorrarix.photos.facebook.FacebookPhotos;
import dorrarix.util.L;

import org.json.JSONObject;

public class FacebookUserPhotos extends FacebookPhotostream {

    public static final String ID = "FacebookUserPhotos";
    public static final boolean STATIC = false;
    public static final int NAME_RES = R.string.facebook_user_photos;
    public static final boolean AUTHENTICATION_REQUIRED = true;
    public static final boolean CAN_PAGINATE = true;

    public FacebookUserPhotos(Context ctx, FacebookPhotos facebook, JSONObject json)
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
        // Unlike the other Facebook streams, no page size or cursor is passed, so the client picks
        // the amount returned.
        mFacebook.getPhotosOfUser((Context) app, mProcessPhotosCallback);
    }
}
