/*
 * Describes a 500px editors' photo stream that can be narrowed to an optional category taken from
 * its JSON descriptor. The base constructor consumes the shared descriptor fields, then fromJson
 * picks up "category". load and loadNextPage pass that category to the client, and toJson and
 * toJsonForKey write it back so it survives a save and rebuild. Without a category the stream is
 * unfiltered and its name is just the string resource.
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

public class FiveHundredPxEditors extends FiveHundredPxPhotostream {

   public static final boolean CAN_PAGINATE = true;
   public static final boolean STATIC = false;
   public static final int NAME_RES = R.string.fivehundredpx_editors;
   public static final boolean AUTHENTICATION_REQUIRED = false;
   public final static String ID = "FiveHundredPxEditors";
   
   /**
    * Null when the descriptor has no "category"; fromJson is the only place that sets it.
    */
   protected String mCategory;
   
   public FiveHundredPxEditors(Context context, FiveHundredPxPhotos fiveHundredPx, JSONObject json) throws Exception {
      super(context, fiveHundredPx, R.string.fivehundredpx_editors, AUTHENTICATION_REQUIRED, CAN_PAGINATE, STATIC, json);
      fromJson(json);
   }

   protected void fromJson(JSONObject json) throws JSONException
   {
      if (json.has("category")) {
         mCategory = json.getString("category");
      } 
   }
   
   @Override
   public String getNameResource(Context ctx)
   {
      // Example: category "Nature" gives the base name followed by " : Nature". With no category,
      // the name falls back to the name resource directly.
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
      super.load(photoApp, callback);
      L.d();
      mFiveHundred.getEditorsPhotos((Context) photoApp, mCategory, getPageSize(), mProcessPhotosCallback);
   }
   
   @Override
   public void loadNextPage(PhotoApp photoApp, OnPhotoFeedListener callback)
   {
      super.loadNextPage(photoApp, callback);
      L.d("getNextPage(): %d", getNextPage());
      mFiveHundred.getEditorsPhotos((Context) photoApp, mCategory, getNextPage(), getPageSize(), mProcessPhotosCallback);
   }

   @Override
   public JSONObject toJson() {
      JSONObject json = super.toJson();
      try {
         // Putting a null category removes the key, so a stream without a category writes no
         // "category" and reads back with mCategory still null.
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
         // Lower-casing makes keys that differ only in the case of the category compare equal; a
         // null mCategory leaves "category" out of the key.
         json.put("category", mCategory == null ? null : mCategory.toLowerCase());
      } catch (JSONException ex) {
         ExceptionLogger.log(ex);
         ex.printStackTrace();
      }
      return json;
   }
   
   public static JSONObject getJson(String category) throws JSONException {
      JSONObject json = getStreamJson(ID);
      json.put("category", category);
      return json;
   }
}
