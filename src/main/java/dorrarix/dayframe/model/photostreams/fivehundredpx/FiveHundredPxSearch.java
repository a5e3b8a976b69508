/*
 * Supplies a 500px photostream of photos found by a keyword search. The constructor reads the
 * search term from the stream JSON. toJson writes it back, and toJsonForKey writes a lowercased
 * copy. load asks the 500px client for the first page and loadNextPage for the page from
 * getNextPage(). Each runs the base class's load step first and sends results to the inherited
 * mProcessPhotosCallback.
 */
package dorrarix.dayframe.model.photostreams.fivehundredpx;

import android.content.Context;

import dorrarix.dayframe.R;
import dorrarix.dayframe.model.photostreams.Photostream;
import dorrarix.photos.PhotoApp;
import dorrarix.photos.fivehundredpx.FiveHundredPxPhotos;
import dorrarix.util.ExceptionLogger;
import dorrarix.util.L;

import org.json.JSONException;
import org.json.JSONObject;

public class FiveHundredPxSearch extends FiveHundredPxPhotostream {
    public static final String ID = "FiveHundredPxSearch";
    public static final int NAME_RES = R.string.search_photos;
    public static final boolean CAN_PAGINATE = true;
    public static final boolean STATIC = false;
    public static final boolean AUTHENTICATION_REQUIRED = false;

    protected String mSearchTerm;

    /**
     * The literals false, true, false match AUTHENTICATION_REQUIRED, CAN_PAGINATE and STATIC in
     * that order. fromJson runs only after super returns, so mSearchTerm is still null while the
     * base constructor runs.
     */
    public FiveHundredPxSearch(Context context, FiveHundredPxPhotos fiveHundredPx, JSONObject json) throws Exception {
        super(context, fiveHundredPx, R.string.search_photos, false, true, false, json);
        fromJson(json);
    }

    /**
     * Builds JSON that the constructor reads back under the same "searchTerm" key. A null search
     * removes that key, because org.json's put drops a key whose value is null.
     */
    public static JSONObject getJson(String search) throws JSONException {
        JSONObject json = getStreamJson(ID);
        json.put("searchTerm", search);
        return json;
    }

    protected void fromJson(JSONObject json) throws JSONException {
        if (json.has("searchTerm"))
            mSearchTerm = json.getString("searchTerm");
    }

    @Override
    public String getNameResource(Context context) {
        // The term itself, such as "sunset", becomes the display name. With no term, the name
        // falls back to the string for mNameRes.
        return mSearchTerm != null ? mSearchTerm : context.getString(mNameRes);
    }


    @Override
    public void load(PhotoApp photoApp, Photostream.OnPhotoFeedListener listener) {
        super.load(photoApp, listener);
        L.d();
        // The first-page overload takes no page number. The next-page call adds getNextPage()
        // before the page size.
        mFiveHundred.getSearchPhotos((Context) photoApp, mSearchTerm, getPageSize(), mProcessPhotosCallback);
    }

    @Override
    public void loadNextPage(PhotoApp photoApp, Photostream.OnPhotoFeedListener listener) {
        super.loadNextPage(photoApp, listener);
        L.d("getNextPage(): %d", getNextPage());
        mFiveHundred.getSearchPhotos((Context) photoApp, mSearchTerm, getNextPage(), getPageSize(), mProcessPhotosCallback);
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = super.toJson();
        try {
            // A null term removes the key, so after a reload fromJson leaves mSearchTerm null and
            // the resource name is shown.
            json.put("searchTerm", mSearchTerm);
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
            // Lowercased so that terms differing only in case give the same key; a null term is
            // left out.
            json.put("searchTerm", mSearchTerm != null ? mSearchTerm.toLowerCase() : null);
        } catch (JSONException e) {
            ExceptionLogger.log(e);
            e.printStackTrace();
        }
        return json;
    }
}
