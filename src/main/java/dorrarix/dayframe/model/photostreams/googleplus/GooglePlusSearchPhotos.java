/*
 * Streams Google+ photos matching a search term, which needs no sign-in. The term comes from the
 * settings key searchTerm on construction or from setTerm, serves as the display name, and is
 * written back by toJson. The first page and later pages go through two differently named client
 * calls, the later ones with the 1-based start index; all results go to the base class's shared
 * callback.
 */
package dorrarix.dayframe.model.photostreams.googleplus;

import android.content.Context;

import dorrarix.dayframe.R;
import dorrarix.photos.PhotoApp;
import dorrarix.photos.googleplus.GooglePlusPhotos;
import dorrarix.util.ExceptionLogger;
import dorrarix.util.L;

import org.json.JSONException;
import org.json.JSONObject;

public class GooglePlusSearchPhotos extends GooglePlusPhotostream {

    public static final String ID = "GooglePlusSearchPhotos";
    public static final int NAME_RES = R.string.search_photos;
    public static final boolean AUTHENTICATION_REQUIRED = false;
    public static final boolean STATIC = false;
    public static final boolean CAN_PAGINATE = true;

    /**
     * Null until set; read by load, loadNextPage, the name and both JSON methods.
     */
    protected String mSearchTerm;

    public GooglePlusSearchPhotos(Context ctx, GooglePlusPhotos googlePlus, JSONObject settings) throws Exception {
        super(ctx, googlePlus, NAME_RES, AUTHENTICATION_REQUIRED, CAN_PAGINATE, STATIC, settings);

        fromJson(settings);
    }

    public static JSONObject getJson(String term) throws JSONException {
        JSONObject settings = GooglePlusPhotostream.getStreamJson(ID);

        settings.put("searchTerm", term);

        return settings;
    }

    protected void fromJson(JSONObject settings) throws JSONException {
        if (settings.has("searchTerm"))
            mSearchTerm = settings.getString("searchTerm");
    }

    @Override
    public String getNameResource(Context ctx) {
        String name;

        // Only null falls back to the label; an empty term is shown as is.
        if (mSearchTerm != null)
            name = mSearchTerm;
        else
            name = ctx.getString(mNameRes);

        return name;
    }

    public String getSearchTerm() {
        return mSearchTerm;
    }

    @Override
    public void load(PhotoApp app, OnPhotoFeedListener listener) {
        super.load(app, listener);

        L.d();

        mGooglePlus.getSearchPhotos((Context) app, mSearchTerm, getPageSize(), mProcessPhotosCallback);
    }

    @Override
    public void loadNextPage(PhotoApp app, OnPhotoFeedListener listener) {
        super.loadNextPage(app, listener);

        L.d();

        // Later pages start one past the photos loaded, e.g. 10 loaded gives 11.
        mGooglePlus.getPhotoSearch((Context) app, mSearchTerm, getPageSize(), getStartIndex(), mProcessPhotosCallback);
    }

    public void setTerm(String searchTerm) {
        // Does not start a request; the new term is used by the next load.
        mSearchTerm = searchTerm;
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = super.toJson();

        try {
            // Stored under the same key fromJson reads, so a saved stream restores its term.
            json.put("searchTerm", mSearchTerm);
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
            // Lower-cased so terms differing only in case give the same key; a null term is left
            // out.
            json.put("searchTerm", mSearchTerm == null ? null : mSearchTerm.toLowerCase());
        } catch (JSONException e) {
            ExceptionLogger.log(e);
            e.printStackTrace();
        }

        return json;
    }
}
