/*
 * Describes the 500px popular-photos stream, optionally limited to one category taken from the
 * "category" field of its JSON descriptor. The base constructor handles the shared descriptor
 * fields before fromJson reads the category. load requests the first batch and loadNextPage a
 * numbered page; both pass the category and reuse the inherited photo listener. toJson and
 * toJsonForKey persist the category, so the stream can be rebuilt with the same filter.
 */
package dorrarix.dayframe.model.photostreams.fivehundredpx;

import android.content.Context;

import dorrarix.dayframe.R;
import dorrarix.photos.PhotoApp;
import dorrarix.photos.fivehundredpx.FiveHundredPxPhotos;
import dorrarix.util.ExceptionLogger;
import dorrarix.util.L;

import org.json.JSONException;
import org.json.JSONObject;

public class FiveHundredPxPopular extends FiveHundredPxPhotostream {

   public static final boolean CAN_PAGINATE = true;
   public static final boolean STATIC = false;
   public static final int NAME_RES = R.string.fivehundredpx_popular;
   public static final boolean AUTHENTICATION_REQUIRED = false;
   public final static String ID = "FiveHundredPxPopular";
   
   protected String mCategory;
   
   public FiveHundredPxPopular(Context context, FiveHundredPxPhotos fiveHundredPx, JSONObject json) throws Exception {
      super(context, fiveHundredPx, R.string.fivehundredpx_popular, AUTHENTICATION_REQUIRED, CAN_PAGINATE, STATIC, json);
      fromJson(json);
   }

   /**
    * Leaves mCategory null when the key is absent, which makes the stream uncategorised.
    */
   protected void fromJson(JSONObject json) throws JSONException
   {
      if (json.has("category")) {
         mCategory = json.getString("category");
      } 
   }
   
   @Override
   public String getNameResource(Context ctx)
   {
      // With a category such as "Travel", the name is the base name plus " : Travel"; otherwise
      // only the resource string is used.
      String name;
      if (mCategory != null) {
         name = super.getNameResource(ctx) + " : " + mCategory;
      } else {
         name = ctx.getString(mNameRes);
      }
      return name;
   }
   
   @Override
   public void load(PhotoApp photoApp, OnPhotoFeedListener callback)
   {
      L.d();
      super.load(photoApp, callback);
      mFiveHundred.getPopularPhotos((Context) photoApp, mCategory, getPageSize(), mProcessPhotosCallback);
   }
   
   @Override
   public void loadNextPage(PhotoApp photoApp, OnPhotoFeedListener callback)
   {
      super.loadNextPage(photoApp, callback);
      L.d("getNextPage(): %d", getNextPage());
      // getNextPage is derived from the page of the last photo already held; for example, 2 gives
      // 3, and an empty list requests page 1.
      mFiveHundred.getPopularPhotos((Context) photoApp, mCategory, getNextPage(), getPageSize(), mProcessPhotosCallback);
   }

   @Override
   public JSONObject toJson() {
      JSONObject json = super.toJson();
      try {
         json.put("category", mCategory);
      } catch (JSONException ex) {
         ExceptionLogger.log(ex);
         ex.printStackTrace();
      }
      return json;
   }
   
   @Override
   public JSONObject toJsonForKey() {
      JSONObject json = super.toJsonForKey();
      try {
         // Lower-cased so keys match regardless of case; a null mCategory removes the key,
         // as in toJson().
         json.put("category", mCategory != null ? mCategory.toLowerCase() : null);
      } catch (JSONException ex) {
         ExceptionLogger.log(ex);
         ex.printStackTrace();
      }
      return json;
   }
   
   /**
    * Builds a descriptor for the factory; a null category leaves the key out and gives an
    * unfiltered stream.
    */
   public static JSONObject getJson(String category) throws JSONException {
      JSONObject json = getStreamJson(ID);
      json.put("category", category);
      return json;
   }
   
}
