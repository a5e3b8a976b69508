/*
 * Defines a paginating photostream of one Twitter user's timeline photos, identified by user ID
 * and screen name; it needs authentication. The JSON built by getJson feeds the constructor, which
 * lets the superclass read its part and then fills the user fields in fromJson. toJson writes the
 * same keys back, and toJsonForKey lowercases them to form a lookup key. Loads go through the
 * shared Twitter client with a fixed page size of 10 and report to the inherited photo-processing
 * callback. setIcon prefers the user's profile picture over the default icon.
 */
package dorrarix.dayframe.model.photostreams.twitter;

import android.content.Context;

import dorrarix.dayframe.R;
import dorrarix.dayframe.model.photostreams.Photostream;
import dorrarix.photos.PhotoApp;
import dorrarix.photos.twitter.TwitterPhotos;
import dorrarix.util.ExceptionLogger;
import dorrarix.util.L;

import com.android.volley.toolbox.NetworkImageView;

import org.json.JSONException;
import org.json.JSONObject;

public class TwitterUserPhotos extends TwitterPhotostream {
    public static final String ID = "TwitterUserPhotos";
    public static final boolean CAN_PAGINATE = true;
    public static final boolean STATIC = false;
    public static final boolean AUTHENTICATION_REQUIRED = true;
    public static final int NAME_RES = R.string.twitter_user_photos;
    /**
     * Fixed page size returned by getPageSize, replacing the inherited value for this stream.
     */
    private static final int PAGE_SIZE = 10;

    protected String mUserId;
    protected String mScreenName;
    protected String mUserName;
    protected String mUserProfilePicUrl;

    /**
     * Builds the constructor's params; userProfilePic is added only when a URL is given, matching
     * the optional read in fromJson.
     */
    public static JSONObject getJson(String userId, String userName, String screenName, String profilePicUrl) throws JSONException {
        JSONObject obj = getStreamJson(ID);
        obj.put("userId", userId);
        obj.put("screenName", screenName);
        obj.put("userName", userName);
        if (profilePicUrl != null) {
            obj.put("userProfilePic", profilePicUrl);
        }
        return obj;
    }

    public TwitterUserPhotos(Context context, TwitterPhotos twitterPhotos, JSONObject params) throws Exception {
        super(context, twitterPhotos, NAME_RES, AUTHENTICATION_REQUIRED, CAN_PAGINATE, STATIC, params);
        fromJson(params);
    }

    /**
     * Each field is read only when its key exists, so a missing key leaves the field null instead
     * of throwing.
     */
    protected void fromJson(JSONObject params) throws JSONException {
        if (params.has("userId")) {
            mUserId = params.getString("userId");
        }
        if (params.has("screenName")) {
            mScreenName = params.getString("screenName");
        }
        if (params.has("userName")) {
            mUserName = params.getString("userName");
        }
        if (params.has("userProfilePic")) {
            mUserProfilePicUrl = params.getString("userProfilePic");
        }
    }

    @Override
    public String getNameResource(Context context) {
        // The user's display name labels the stream; the string resource is used only when no name
        // was stored.
        return mUserName != null ? mUserName : context.getString(mNameRes);
    }

    @Override
    public int getPageSize() {
        return PAGE_SIZE;
    }

    @Override
    public void load(PhotoApp app, Photostream.OnPhotoFeedListener callback) {
        super.load(app, callback);
        L.d();
        mTwitter.getUserTimeLine((Context) app, mUserId, mScreenName, getPageSize(), getMaxCalls(), mProcessPhotosCallback);
    }

    @Override
    public void loadNextPage(PhotoApp app, Photostream.OnPhotoFeedListener callback) {
        super.loadNextPage(app, callback);
        L.d();
        // Continues the user timeline from the ID returned by getLastId().
        mTwitter.getUserTimeLine((Context) app, mUserId, mScreenName, getLastId(), getMaxCalls(), getPageSize(), mProcessPhotosCallback);
    }

    @Override
    public void setIcon(PhotoApp app, NetworkImageView view) {
        // The default resource icon is set first, so the view already has an image whichever
        // branch follows.
        super.setDefaultResIcon(app, view);
        // Use the user profile pic if it's available
        if (mUserProfilePicUrl != null && mUserProfilePicUrl.length() > 0) {
            view.setImageUrl(mUserProfilePicUrl, app.getImageLoader());
        } else {
            super.setIcon(app, view);
        }
    }

    @Override
    public JSONObject toJson() {
        JSONObject data = super.toJson();

        try {
            data.put("userId", mUserId);
            data.put("screenName", mScreenName);
            data.put("userName", mUserName);
            if (mUserProfilePicUrl != null) {
                data.put("userProfilePic", mUserProfilePicUrl);
            }
        } catch (JSONException ex) {
            ExceptionLogger.log(ex);
            ex.printStackTrace();
        }

        return data;
    }

    @Override
    public JSONObject toJsonForKey() {
        JSONObject data = super.toJsonForKey();

        try {
            // Every identifying field is lowercased for the key; userId and screenName must be
            // non-null or this throws NullPointerException. A null userName is left out.
            data.put("userId", mUserId.toLowerCase());
            data.put("screenName", mScreenName.toLowerCase());
            data.put("userName", mUserName != null ? mUserName.toLowerCase() : null);
            if (mUserProfilePicUrl != null) {
                data.put("userProfilePic", mUserProfilePicUrl.toLowerCase());
            }
        } catch (JSONException ex) {
            ExceptionLogger.log(ex);
            ex.printStackTrace();
        }

        return data;
    }
}
