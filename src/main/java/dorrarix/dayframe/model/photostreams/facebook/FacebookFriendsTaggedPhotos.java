/*
 * Builds a photostream of the photos in which one friend is tagged, keyed by that friend's id and
 * labelled with the friend's name and optional profile picture. getJson writes a descriptor that
 * the constructor reads back through fromJson. toJson writes the same three keys, so a saved
 * descriptor rebuilds the same stream. load asks the client for the friend's first page.
 * loadNextPage sends the cursor from the last loaded photo. Both hand results to the inherited
 * mProcessPhotosCallback, which fills the shared photo list.
 */
package dorrarix.dayframe.model.photostreams.facebook;

import android.content.Context;

import dorrarix.dayframe.R;
import dorrarix.photos.PhotoApp;
import dorrarix.photos.facebook.FacebookPhotos;
import dorrarix.util.ExceptionLogger;
import dorrarix.util.L;

import com.android.volley.toolbox.NetworkImageView;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookFriendsTaggedPhotos extends FacebookPhotostream {

    public static final String ID = "FacebookFriendsTaggedPhotos";
    public static final boolean STATIC = false;
    public static final int NAME_RES = R.string.facebook_friends_tagged_photos;
    public static final boolean AUTHENTICATION_REQUIRED = true;
    public static final boolean CAN_PAGINATE = true;

    protected String mFriendId;
    protected String mFriendName;
    protected String mProfilePicUrl;

    public FacebookFriendsTaggedPhotos(Context ctx, FacebookPhotos facebook, JSONObject json)
            throws Exception {
        super(ctx, facebook, NAME_RES, AUTHENTICATION_REQUIRED, CAN_PAGINATE, STATIC, json);

        // Runs after the superclass constructor has consumed the same JSON, so only the
        // friend-specific keys are read here.
        fromJson(json);
    }

    public static JSONObject getJson(String friendId, String friendName, String profilePicUrl)
            throws JSONException {
        JSONObject json = getStreamJson(ID);
        json.put("friendId", friendId);
        json.put("friendName", friendName);
        // The key is left out when there is no picture, so fromJson leaves mProfilePicUrl null and
        // setIcon falls back to the inherited icon.
        if (profilePicUrl != null) {
            json.put("profilePicUrl", profilePicUrl);
        }
        return json;
    }

    /**
     * Each key is optional; a missing key leaves its field as it was, which is null on a new
     * instance, and a present key with a non-string value throws JSONException out of the
     * constructor.
     */
    protected void fromJson(JSONObject json) throws JSONException {
        if (json.has("friendId")) {
            mFriendId = json.getString("friendId");
        }
        if (json.has("friendName")) {
            mFriendName = json.getString("friendName");
        }
        if (json.has("profilePicUrl")) {
            mProfilePicUrl = json.getString("profilePicUrl");
        }
    }

    @Override
    public String getNameResource(Context ctx) {
        // A stored friend name is shown in place of the string resource; only a null name falls
        // back.
        if (mFriendName != null) {
            return mFriendName;
        }
        return super.getNameResource(ctx);
    }

    @Override
    public void load(PhotoApp app, OnPhotoFeedListener listener) {
        super.load(app, listener);
        L.d();
        // The first request carries no cursor; mFriendId chooses whose tagged photos are fetched.
        mFacebook.getTaggedUserFeedV2((Context) app, mFriendId, getPageSize(), mProcessPhotosCallback);
    }

    @Override
    public void loadNextPage(PhotoApp app, OnPhotoFeedListener listener) {
        super.loadNextPage(app, listener);
        L.d("After Key :%s", getAfterPageKey());
        // getAfterPageKey gives the nextUrl of the last loaded photo, or null when the list is
        // empty.
        mFacebook.getTaggedUserFeedV2NextPage((Context) app, mFriendId, getPageSize(), getAfterPageKey(),
                mProcessPhotosCallback);

    }

    /**
     * Set the default image loading icon, if available
     *
     * @param imageView
     */
    @Override
    public void setIcon(PhotoApp app, NetworkImageView imageView) {
        // The default resource icon is applied before either branch, so it is in place whichever
        // path follows.
        super.setDefaultResIcon(app, imageView);

        // An empty string counts as no picture, the same as null.
        if (mProfilePicUrl != null && mProfilePicUrl.length() > 0) {
            imageView.setImageUrl(mProfilePicUrl, app.getImageLoader());
        }
        else {
            super.setIcon(app, imageView);
        }

    }

    @Override
    public JSONObject toJson() {
        JSONObject json = super.toJson();
        try {
            json.put("friendId", mFriendId);
            json.put("friendName", mFriendName);
            if (mProfilePicUrl != null) {
                json.put("profilePicUrl", mProfilePicUrl);
            }
        }
        catch (JSONException e) {
            // On failure the exception is logged and the partly filled object is still returned.
            ExceptionLogger.log(e);
            e.printStackTrace();
        }
        return json;
    }

    @Override
    public JSONObject toJsonForKey() {
        JSONObject json = super.toJsonForKey();
        try {
            // Values are lowercased so keys differ only by content, not case: an id "AbC" and
            // "abc" give the same key.
            json.put("friendId", mFriendId.toLowerCase());
            json.put("friendName", mFriendName.toLowerCase());
            if (mProfilePicUrl != null) {
                json.put("profilePicUrl", mProfilePicUrl.toLowerCase());
            }
        }
        catch (JSONException e) {
            ExceptionLogger.log(e);
            e.printStackTrace();
        }
        return json;
    }
}
