/*
 * Supplies a 500px photostream of one user's photos, with that user's profile picture as its icon.
 * The constructor reads the user name and picture URL from the stream JSON. toJson writes both
 * back, and toJsonForKey writes lowercased copies. load and loadNextPage run the base load step,
 * then ask the 500px client for the user's first or next page, with results going to
 * mProcessPhotosCallback. setIcon chooses between the remote picture and the base class's icon.
 */
package dorrarix.dayframe.model.photostreams.fivehundredpx;

import android.content.Context;

import dorrarix.dayframe.R;
import dorrarix.dayframe.model.photostreams.Photostream;
import dorrarix.photos.PhotoApp;
import dorrarix.photos.fivehundredpx.FiveHundredPxPhotos;
import dorrarix.util.ExceptionLogger;
import dorrarix.util.L;

import com.android.volley.toolbox.NetworkImageView;

import org.json.JSONException;
import org.json.JSONObject;

public class FiveHundredPxUserPhotos extends FiveHundredPxPhotostream {
    public static final String ID = "FiveHundredPxUserPhotos";
    public static final int NAME_RES = R.string.user_photos;
    public static final boolean CAN_PAGINATE = true;
    public static final boolean STATIC = false;
    public static final boolean AUTHENTICATION_REQUIRED = true;

    protected String mUserName;
    /**
     * Used for the icon only when it is non-empty and begins with "http"; any other value falls
     * back to the base icon.
     */
    protected String mUserProfilePicUrl;

    public FiveHundredPxUserPhotos(Context context, FiveHundredPxPhotos fiveHundredPx, JSONObject json) throws Exception {
        // The literals true, true, false match AUTHENTICATION_REQUIRED, CAN_PAGINATE and STATIC.
        // Both fields stay null until fromJson runs after super.
        super(context, fiveHundredPx, R.string.user_photos, true, true, false, json);
        fromJson(json);
    }

    /**
     * Null arguments are left out of the JSON, so fromJson leaves the matching field null.
     */
    public static JSONObject getJson(String username, String userProfilePicUrl) throws JSONException {
        JSONObject json = getStreamJson(ID);
        if (username != null)
            json.put("userName", username);
        if (userProfilePicUrl != null)
            json.put("userProfilePicUrl", userProfilePicUrl);
        return json;
    }

    protected void fromJson(JSONObject json) throws JSONException {
        if (json.has("userName"))
            mUserName = json.getString("userName");
        if (json.has("userProfilePicUrl"))
            mUserProfilePicUrl = json.getString("userProfilePicUrl");
    }

    @Override
    public String getNameResource(Context context) {
        // The user name serves as the display name. Without one, the string for mNameRes is used.
        return mUserName != null ? mUserName : context.getString(mNameRes);
    }

    @Override
    public void load(PhotoApp photoApp, Photostream.OnPhotoFeedListener listener) {
        super.load(photoApp, listener);
        L.d("mUserName: %s", mUserName);
        // mUserName goes last and as stored, so it may be null when none was saved.
        mFiveHundred.getUsersPhotos((Context) photoApp, getPageSize(), mProcessPhotosCallback, mUserName);
    }

    @Override
    public void loadNextPage(PhotoApp photoApp, Photostream.OnPhotoFeedListener listener) {
        super.loadNextPage(photoApp, listener);
        L.d("getNextPage(): %s", getNextPage());
        mFiveHundred.getUsersPhotos((Context) photoApp, getNextPage(), getPageSize(), mProcessPhotosCallback, mUserName);
    }

    @Override
    public void setIcon(PhotoApp photoApp, NetworkImageView icon) {
        // The default icon is set first and then replaced when a usable URL exists. A URL
        // beginning with "https" also passes the "http" test and is loaded through the app's
        // Volley ImageLoader. An empty or other URL goes to the base setIcon.
        super.setDefaultResIcon(photoApp, icon);

        if (mUserProfilePicUrl != null && mUserProfilePicUrl.length() > 0) {
            if (mUserProfilePicUrl.startsWith("http") || mUserProfilePicUrl.startsWith("https")) {
                icon.setImageUrl(mUserProfilePicUrl, photoApp.getImageLoader());
            } else
                super.setIcon(photoApp, icon);
        } else
            super.setIcon(photoApp, icon);
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = super.toJson();
        try {
            // A null user name removes its key. The URL is written only when set, so a reload
            // leaves missing values null.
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

    @Override
    public JSONObject toJsonForKey() {
        final JSONObject json = super.toJsonForKey();
        try {
            // A null user name is left out of the key, as is a null URL;
            // the URL is lowercased too, so it is only fit for the key.
            if (mUserName != null)
                json.put("userName", mUserName.toLowerCase());
            if (mUserProfilePicUrl != null)
                json.put("userProfilePicUrl", mUserProfilePicUrl.toLowerCase());
        } catch (JSONException e) {
            ExceptionLogger.log(e);
            e.printStackTrace();
        }
        return json;
    }
}
