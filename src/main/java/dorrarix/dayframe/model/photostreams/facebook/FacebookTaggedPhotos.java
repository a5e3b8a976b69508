/*
 * Loads photos through the client's user feed calls and titles the stream with the signed-in
 * account's name. The first page carries no cursor. Later pages use the nextUrl of the last loaded
 * photo, as FacebookFriendsTaggedPhotos does, but with no friend id.
 */
package dorrarix.dayframe.model.photostreams.facebook;

import android.content.Context;
import android.text.TextUtils;

import dorrarix.dayframe.R;
import dorrarix.photos.PhotoApp;
import dorrarix.photos.facebook.FacebookPhotos;
import dorrarix.photos.model.User;
import dorrarix.util.L;

import org.json.JSONObject;

public class FacebookTaggedPhotos extends FacebookPhotostream {

    public static final String ID = "FacebookTaggedPhotos";
    public static final boolean STATIC = true;
    public static final int NAME_RES = R.string.facebook_tagged_photos;
    public static final boolean AUTHENTICATION_REQUIRED = true;
    public static final boolean CAN_PAGINATE = true;

    public FacebookTaggedPhotos(Context ctx, FacebookPhotos facebook, JSONObject json)
            throws Exception {
        super(ctx, facebook, NAME_RES, AUTHENTICATION_REQUIRED, CAN_PAGINATE, STATIC, json);
    }

    public static JSONObject getJson() {
        return getStreamJson(ID);
    }

    @Override
    public String getNameResource(Context ctx) {
        // if available, use actual username
        User user = getUser((PhotoApp) ctx.getApplicationContext());
        if (user != null) {
            // The full name is preferred, then the username; if both are empty, the string
            // resource is used.
            if (!TextUtils.isEmpty(user.fullName)) {
                return user.fullName;
            }
            if (!TextUtils.isEmpty(user.username)) {
                return user.username;
            }
        }
        return super.getNameResource(ctx);
    }

    @Override
    public void load(PhotoApp app, OnPhotoFeedListener listener) {
        super.load(app, listener);
        L.d();
        mFacebook.getUserFeedV2((Context) app, getPageSize(), mProcessPhotosCallback);
    }

    @Override
    public void loadNextPage(PhotoApp app, OnPhotoFeedListener listener) {
        super.loadNextPage(app, listener);
        L.d();
        L.d("After Key :%s", getAfterPageKey());
        // A null cursor is sent when nothing is loaded yet, since getAfterPageKey returns null for
        // an empty list.
        mFacebook.getUserFeedV2NextPage((Context) app, getPageSize(), getAfterPageKey(),
                mProcessPhotosCallback);
    }
}
