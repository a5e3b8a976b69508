/*
 * Describes a Google+ photostream limited to one user's photos. Its JSON descriptor holds a user
 * id, a name and an optional profile picture URL. getJson builds that descriptor, the constructor
 * reads it back through fromJson, and toJson and toJsonForKey write it out again, the latter with
 * lowercased values. Loading uses the shared Google+ client's home-feed request with the user id:
 * first with a page size, later also with the next-page token. Results come back through the
 * inherited photo callback.
 */
package dorrarix.dayframe.model.photostreams.googleplus;

import android.content.Context;

import dorrarix.dayframe.R;
import dorrarix.photos.PhotoApp;
import dorrarix.photos.googleplus.GooglePlusPhotos;
import dorrarix.util.ExceptionLogger;
import dorrarix.util.L;

import com.android.volley.toolbox.NetworkImageView;

import org.json.JSONException;
import org.json.JSONObject;

public class GooglePlusUserPhotos extends GooglePlusPhotostream {

    public static final String ID = "GooglePlusUserPhotos";
    public static final int NAME_RES = R.string.user_photos;
    public static final boolean CAN_PAGINATE = true;
    public static final boolean STATIC = false;
    public static final boolean AUTHENTICATION_REQUIRED = false;

    protected String mUserName;
    protected String mUserId;
    protected String mUserProfilePicUrl;

    public GooglePlusUserPhotos(Context context, GooglePlusPhotos googlePlusPhotos, JSONObject streamInfo) throws Exception {
        super(context, googlePlusPhotos, NAME_RES, AUTHENTICATION_REQUIRED, CAN_PAGINATE, STATIC, streamInfo);
        // Fields are filled only after the superclass constructor returns, so until then mUserId,
        // mUserName and mUserProfilePicUrl are null.
        fromJson(streamInfo);
    }

    public static JSONObject getJson(String userId, String userName, String userPicUrl) throws JSONException {
        JSONObject json = getStreamJson(ID);
        // org.json's put removes the key when the value is null, so a null userId or userName
        // leaves that key out. fromJson then keeps the field null; for example, a missing userName
        // makes getNameResource fall back to the string resource.
        json.put("userId", userId);
        json.put("userName", userName);
        if (userPicUrl != null) {
            json.put("userProfilePicUrl", userPicUrl);
        }
        return json;
    }

    /**
     * Each key is optional. An absent key leaves the field as it was rather than clearing it, so a
     * descriptor without userName keeps any name already set.
     */
    protected void fromJson(JSONObject jsonInfo) throws JSONException {
        if (jsonInfo.has("userId")) {
            mUserId = jsonInfo.getString("userId");
        }
        if (jsonInfo.has("userName")) {
            mUserName = jsonInfo.getString("userName");
        }
        if (jsonInfo.has("userProfilePicUrl")) {
            mUserProfilePicUrl = jsonInfo.getString("userProfilePicUrl");
        }
    }

    @Override
    public String getNameResource(Context context) {
        // A stored user name takes priority over the generic resource label.
        return mUserName != null ? mUserName : context.getString(mNameRes);
    }

    @Override
    public void load(PhotoApp app, OnPhotoFeedListener listener) {
        super.load(app, listener);
        L.d();
        // The user's photos are requested through the home feed call, filtered by user id.
        mGooglePlus.getHomeFeedPhotos((Context) app, this.getPageSize(), mProcessPhotosCallback, mUserId);
    }

    @Override
    public void loadNextPage(PhotoApp app, OnPhotoFeedListener listener) {
        super.loadNextPage(app, listener);
        L.d();
        // Same request as load plus the token from getNextPageToken, reusing the callback and user
        // id so later pages stay on the same user.
        mGooglePlus.getHomeFeedPhotos((Context) app, this.getPageSize(), getNextPageToken(), mProcessPhotosCallback, mUserId);
    }

    @Override
    public void setIcon(PhotoApp app, NetworkImageView imageView) {
        // Set default icon.
        super.setDefaultResIcon(app, imageView);

        // The default icon set above remains when no URL is stored. A non-empty URL replaces it
        // with the network image, while a null or empty URL defers to the superclass icon.
        if (mUserProfilePicUrl != null && mUserProfilePicUrl.length() > 0) {
            imageView.setImageUrl(mUserProfilePicUrl, app.getImageLoader());
        } else {
            super.setIcon(app, imageView);
        }
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = super.toJson();
        try {
            // A null mUserId or mUserName is dropped by put rather than written as null. A
            // JSONException is logged and the partly filled object is still returned.
            json.put("userId", mUserId);
            json.put("userName", mUserName);
            if (mUserProfilePicUrl != null) {
                json.put("userProfilePicUrl", mUserProfilePicUrl);
            }

        } catch (JSONException e) {
            ExceptionLogger.log(e);
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Lowercases the values so descriptors that differ only in letter case give the same key.
     * userId must not be null here, or toLowerCase throws.
     */
    @Override
    public JSONObject toJsonForKey() {
        JSONObject json = super.toJsonForKey();
        try {
            json.put("userId", mUserId.toLowerCase());
            if (mUserName != null) {
                json.put("userName", mUserName.toLowerCase());
            }
            if (mUserProfilePicUrl != null) {
                json.put("userProfilePicUrl", mUserProfilePicUrl.toLowerCase());
            }
        } catch (JSONException e) {
            ExceptionLogger.log(e);
            e.printStackTrace();
        }
        return json;
    }
}
