/*
 * Represents one Google+ album as a pageable photostream whose album id, name and photo count live
 * in a settings JSON object. getJson builds that object, the constructor reads it back through
 * fromJson, and toJson and toJsonForKey write the same three keys. load fetches the first page of
 * the album and loadNextPage asks for the page after the photos already held, both through the
 * base class's shared photo callback. showCommentButton hides the comment button when the album
 * id's tail matches the signed-in user's id.
 */
package dorrarix.dayframe.model.photostreams.googleplus;

import android.content.Context;
import android.text.TextUtils;

import dorrarix.dayframe.R;
import dorrarix.photos.PhotoApp;
import dorrarix.photos.googleplus.GooglePlusPhotos;
import dorrarix.photos.model.User;
import dorrarix.util.ExceptionLogger;
import dorrarix.util.L;

import org.json.JSONException;
import org.json.JSONObject;

public class GooglePlusAlbumPhotostream extends GooglePlusPhotostream {

    public static final String ID = "GooglePlusAlbumPhotostream";
    public static final int NAME_RES = R.string.google_plus_album;
    public static final boolean AUTHENTICATION_REQUIRED = true;
    public static final boolean STATIC = false;
    public static final boolean CAN_PAGINATE = true;

    /**
     * Set only from the settings; a missing key leaves null, or 0 for the count, which
     * isAlbumBlank then reads as an empty album.
     */
    protected String mAlbumId;
    protected String mAlbumName;
    protected int mNoOfPhotos;

    public GooglePlusAlbumPhotostream(Context context, GooglePlusPhotos googlePlus, JSONObject settings)
            throws Exception {
        super(context, googlePlus, NAME_RES, AUTHENTICATION_REQUIRED, CAN_PAGINATE, STATIC, settings);

        // Missing keys are tolerated, but a noOfPhotos value that is not a number throws
        // JSONException out of the constructor.
        fromJson(settings);

        mIsAlbum = true;
    }

    public static JSONObject getJson(String albumId, String albumName, int noOfPhotos) throws JSONException {
        JSONObject settings = GooglePlusPhotostream.getStreamJson(ID);

        settings.put("albumId", albumId);
        settings.put("albumName", albumName);
        settings.put("noOfPhotos", noOfPhotos);

        return settings;
    }

    protected void fromJson(JSONObject settings) throws JSONException {
        if (settings.has("albumId")) {
            mAlbumId = settings.getString("albumId");
        }

        if (settings.has("albumName")) {
            mAlbumName = settings.getString("albumName");
        }

        if (settings.has("noOfPhotos")) {
            mNoOfPhotos = settings.getInt("noOfPhotos");
        }
    }

    @Override
    public String getNameResource(Context ctx) {
        String name = mAlbumName;
        
        // TextUtils.isEmpty covers both a null and an empty name, so either falls back to the
        // generic album label.
        if (TextUtils.isEmpty(name))
            name = ctx.getResources().getString(NAME_RES);
        
        return name;
    }

    public boolean isAlbumBlank() {
        // Only a count of exactly 0 is blank; the cached auto backup stream is built with -1, so
        // it is never blank.
        return mNoOfPhotos == 0;
    }

    @Override
    public void load(PhotoApp app, OnPhotoFeedListener listener) {
        super.load(app, listener);

        L.d();

        mGooglePlus.getAlbum((Context) app, mAlbumId, getPageSize(), mProcessPhotosCallback);
    }

    @Override
    public void loadNextPage(PhotoApp app, OnPhotoFeedListener listener) {
        super.loadNextPage(app, listener);

        L.d();

        // The start index is one past the photos held, e.g. 20 loaded photos request from 21.
        mGooglePlus.getAlbum((Context) app, mAlbumId, getPageSize(), getStartIndex(), mProcessPhotosCallback);
   }

    @Override
    public boolean showCommentButton(PhotoApp app) {
        boolean isAuto = false;
        User user = getUser(app);
        if (user != null) {
            try {
                // the auto backup album's id ends with the same 8 characters as the user's id;
                // shorter ids throw here and are caught below
                if (user.id != null && mAlbumId != null) {
                    int postAIdLeng = user.id.length();
                    int postPosAIdLeng = mAlbumId.length();

                    // For a 21-character id this takes substring(13), the characters at indices 13
                    // to 20.
                    String postUId = user.id.substring(postAIdLeng - 8);
                    String postAId = mAlbumId.substring(postPosAIdLeng - 8);
                    L.d("postUId: %s, postAId: %s", postUId, postAId);

                    // Returns false, since isAuto is still false here, hiding the button without
                    // consulting the base class.
                    if (postUId.equals(postAId))
                        return isAuto;
                }
            } catch (Exception e) {
                ExceptionLogger.log(e);
                L.e("auto backup album checking failed in GooglePlusAlbumPhotostream.showCommentButton");
                e.printStackTrace();
            }
        }
        // Reached when there is no match or the check threw, so the base class's rule decides.
        isAuto = super.showCommentButton(app);
        return isAuto;
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = super.toJson();

        try {
            json.put("albumId", mAlbumId);
            json.put("albumName", mAlbumName);
            json.put("noOfPhotos", mNoOfPhotos);
        } catch (JSONException e) {
            ExceptionLogger.log(e);
            e.printStackTrace();
        }

        return json;
    }

    @Override
    public JSONObject toJsonForKey() {
        JSONObject json = super.toJsonForKey();

        try {
            // Lower-cased so that ids and names differing only in case produce the same key; a
            // null id or name is left out, as in toJson.
            json.put("albumId", mAlbumId != null ? mAlbumId.toLowerCase() : null);
            json.put("albumName", mAlbumName != null ? mAlbumName.toLowerCase() : null);
            // The count is part of the key, so the same album saved with a different count gives a
            // different key.
            json.put("noOfPhotos", mNoOfPhotos);
        } catch (JSONException e) {
            ExceptionLogger.log(e);
            e.printStackTrace();
        }

        return json;
    }
}
