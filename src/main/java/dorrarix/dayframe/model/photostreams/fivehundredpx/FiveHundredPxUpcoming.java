/*
 * Supplies a 500px photostream of upcoming photos, which can be narrowed to one category. The
 * constructor reads the category from the stream JSON. toJson writes it back, and toJsonForKey
 * writes a lowercased copy. load fetches the first page and loadNextPage the page from
 * getNextPage(). Each runs the base class's load step first and passes results to the inherited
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

public class FiveHundredPxUpcoming extends FiveHundredPxPhotostream {
    public static final String ID = "FiveHundredPxUpcoming";
    public static final int NAME_RES = R.string.fivehundredpx_upcoming;
    public static final boolean CAN_PAGINATE = true;
    public static final boolean STATIC = false;
    public static final boolean AUTHENTICATION_REQUIRED = false;

    protected String mCategory;

    public FiveHundredPxUpcoming(Context context, FiveHundredPxPhotos fiveHundredPx, JSONObject json) throws Exception {
        // The three literals mirror AUTHENTICATION_REQUIRED, CAN_PAGINATE and STATIC. mCategory
        // stays null until super returns and fromJson runs.
        super(context, fiveHundredPx, R.string.fivehundredpx_upcoming, false, true, false, json);
        fromJson(json);
    }

    /**
     * A null category removes the "category" key, so the rebuilt stream has no category and shows
     * the plain resource name.
     */
    public static JSONObject getJson(String category) throws JSONException {
        JSONObject json = getStreamJson(ID);
        json.put("category", category);
        return json;
    }

    protected void fromJson(JSONObject json) throws JSONException {
        if (json.has("category"))
            mCategory = json.getString("category");
    }

    @Override
    public String getNameResource(Context context) {
        // With a category, the base class's name and the category are joined by " : ". For
        // example, category "Nature" gives "<base name> : Nature". With no category, the name is
        // the string for mNameRes.
        return mCategory != null ? super.getNameResource(context) + " : " + mCategory : context.getString(mNameRes);
    }

    @Override
    public void load(PhotoApp photoApp, Photostream.OnPhotoFeedListener listener) {
        super.load(photoApp, listener);
        L.d();
        // mCategory is passed exactly as stored, including null when no category was saved.
        mFiveHundred.getUpcomingPhotos((Context) photoApp, mCategory, getPageSize(), mProcessPhotosCallback);
    }

    @Override
    public void loadNextPage(PhotoApp photoApp, Photostream.OnPhotoFeedListener listener) {
        super.loadNextPage(photoApp, listener);
        L.d("getNextPage(): %d", getNextPage());
        mFiveHundred.getUpcomingPhotos((Context) photoApp, mCategory, getNextPage(), getPageSize(), mProcessPhotosCallback);
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = super.toJson();
        try {
            // A null category removes the key rather than storing a null value.
            json.put("category", mCategory);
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
            // Lowercased so keys ignore case; a null category leaves the key without a category.
            json.put("category", mCategory != null ? mCategory.toLowerCase() : null);
        } catch (JSONException e) {
            ExceptionLogger.log(e);
            e.printStackTrace();
        }
        return json;
    }
}
