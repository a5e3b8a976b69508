/*
 * Defines a photostream of photos found by a Twitter search term. The stream needs authentication
 * and is marked as not paginating. Its parameters travel as JSON: getJson builds them, the
 * constructor passes them to the superclass and then reads the term in fromJson, and toJson writes
 * the term back so the stream can be rebuilt. Loading hands the term, page size and call limit to
 * the shared Twitter client, whose results go to the inherited photo-processing callback.
 */
package dorrarix.dayframe.model.photostreams.twitter;

import android.content.Context;

import dorrarix.dayframe.R;
import dorrarix.dayframe.model.photostreams.Photostream;
import dorrarix.photos.PhotoApp;
import dorrarix.photos.twitter.TwitterPhotos;
import dorrarix.util.ExceptionLogger;
import dorrarix.util.L;

import org.json.JSONException;
import org.json.JSONObject;

public class TwitterSearch extends TwitterPhotostream {
    public static final String ID = "TwitterSearch";
    public static final boolean CAN_PAGINATE = false;
    public static final boolean STATIC = false;
    public static final boolean AUTHENTICATION_REQUIRED = true;
    public static final int NAME_RES = R.string.twitter_search;

    /**
     * The search term; it stays null when the params have no "searchTerm" key.
     */
    protected String mSearchTerm;

    /**
     * Builds the params this class's constructor expects: the base stream JSON for ID, plus the
     * term under "searchTerm".
     */
    public static JSONObject getJson(String search) throws JSONException {
        JSONObject obj = getStreamJson(ID);
        obj.put("searchTerm", search);
        return obj;
    }

    public TwitterSearch(Context context, TwitterPhotos twitterPhotos, JSONObject params) throws Exception {
        super(context, twitterPhotos, NAME_RES, AUTHENTICATION_REQUIRED, CAN_PAGINATE, STATIC, params);
        fromJson(params);
    }

    protected void fromJson(JSONObject params) throws JSONException {
        if (params.has("searchTerm")) {
            mSearchTerm = params.getString("searchTerm");
        }
    }

    @Override
    public String getNameResource(Context context) {
        // The search term itself is shown as the stream's name; the generic string resource is
        // used only when no term was stored.
        return mSearchTerm != null ? mSearchTerm : context.getString(mNameRes);
    }

    @Override
    public void load(PhotoApp app, Photostream.OnPhotoFeedListener callback) {
        super.load(app, callback);
        L.d();
        mTwitter.getSearchTimeLine((Context) app, mSearchTerm, getPageSize(), getMaxCalls(), mProcessPhotosCallback);
    }

    @Override
    public void loadNextPage(PhotoApp app, Photostream.OnPhotoFeedListener callback) {
        super.loadNextPage(app, callback);
        L.d();
        // Makes the same request as load, but continues from the ID returned by getLastId().
        mTwitter.getSearchTimeLine((Context) app, mSearchTerm, getLastId(), getPageSize(), getMaxCalls(), mProcessPhotosCallback);
    }

    @Override
    public JSONObject toJson() {
        JSONObject data = super.toJson();

        try {
            // Uses the same key that fromJson reads, so a saved stream gets its term back.
            data.put("searchTerm", mSearchTerm);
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
            // Lowercased so that streams differing only in letter case produce the same key;
            // a null term is left out.
            data.put("searchTerm", mSearchTerm != null ? mSearchTerm.toLowerCase() : null);
        } catch (JSONException ex) {
            ExceptionLogger.log(ex);
            ex.printStackTrace();
        }

        return data;
    }
}
