/*
 * Loads photos of the signed-in user's significant other. The stream is titled with that person's
 * name when the profile has one. It is marked STATIC, unlike the friend and self streams. Paging
 * goes by timestamp: each next page starts from the creation time of the last loaded photo.
 */
package dorrarix.dayframe.model.photostreams.facebook;

import android.content.Context;

import dorrarix.dayframe.R;
import dorrarix.photos.PhotoApp;
import dorrarix.photos.facebook.FacebookPhotos;
import dorrarix.photos.facebook.model.FacebookUser;
import dorrarix.util.L;

import org.json.JSONObject;

public class FacebookSignificantOthers extends FacebookPhotostream {

    public static final String ID = "FacebookSignificantOthers";
    public static final boolean STATIC = true;
    public static final int NAME_RES = R.string.facebook_significant_other;
    public static final boolean AUTHENTICATION_REQUIRED = true;
    public static final boolean CAN_PAGINATE = true;

    public FacebookSignificantOthers(Context ctx, FacebookPhotos facebook, JSONObject json)
            throws Exception {
        super(ctx, facebook, NAME_RES, AUTHENTICATION_REQUIRED, CAN_PAGINATE, STATIC, json);
    }

    public static JSONObject getJson() {
        return getStreamJson(ID);
    }

    @Override
    public String getNameResource(Context ctx) {
        // Read from the client's current user on each call, so the title follows whoever is signed
        // in.
        FacebookUser user = mFacebook.getUser();
        // A missing user or partner, or an empty partner name, falls back to the string resource.
        if (user != null && user.significant_other != null
                && !user.significant_other.name.equals("")) {
            return user.significant_other.name;
        }
        // Resolves mNameRes directly instead of calling the superclass method, as
        // FacebookFriendsTaggedPhotos does.
        return ctx.getString(mNameRes);
    }

    @Override
    public void load(PhotoApp app, OnPhotoFeedListener listener) {
        super.load(app, listener);
        L.d();
        mFacebook.getSignificantOtherPhotos((Context) app, getPageSize(), mProcessPhotosCallback);
    }

    @Override
    public void loadNextPage(PhotoApp app, OnPhotoFeedListener listener) {
        super.loadNextPage(app, listener);
        L.d();
        // Continues from the last photo's creation time, or 0 when none is loaded or it cannot be
        // parsed.
        mFacebook.getSignificantOtherPhotos((Context) app, getLastTimestamp(), getPageSize(),
                mProcessPhotosCallback);
    }
}
