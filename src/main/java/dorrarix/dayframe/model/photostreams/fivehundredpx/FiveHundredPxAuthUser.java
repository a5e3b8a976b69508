/*
 * Defines the stream of the signed-in user's own 500px photos. It requires authentication, can
 * paginate and is flagged static. Loading asks the shared client for the first batch, and later
 * pages are requested by page number; results go to the inherited photo listener. getJson builds
 * the descriptor that getAuthDefaultStreams hands to the factory.
 */
package dorrarix.dayframe.model.photostreams.fivehundredpx;

import android.content.Context;

import dorrarix.dayframe.R;
import dorrarix.photos.PhotoApp;
import dorrarix.photos.fivehundredpx.FiveHundredPxPhotos;
import dorrarix.util.L;

import org.json.JSONObject;

public class FiveHundredPxAuthUser extends FiveHundredPxPhotostream {

   public static final boolean AUTHENTICATION_REQUIRED = true;
   public static final boolean CAN_PAGINATE = true;
   public static final boolean STATIC = true;
   public static final int NAME_RES = R.string.fivehundredpx_photos;
   public static final String ID = "FiveHundredPxAuthUser";
   
   public FiveHundredPxAuthUser(Context context, 
                                FiveHundredPxPhotos fiveHundredPx, 
                                JSONObject json) throws Exception
   {
      super(context, fiveHundredPx, NAME_RES, AUTHENTICATION_REQUIRED, CAN_PAGINATE, STATIC, json);
      
   }
   
   /**
    * The displayed name comes from the my_photos string, not from the NAME_RES value passed to the
    * base constructor.
    */
   @Override
   public String getNameResource(Context ctx)
   {
      return ctx.getString(R.string.my_photos);
   }
    
   @Override
   public void load(PhotoApp photoApp, OnPhotoFeedListener callback)
   {
      super.load(photoApp, callback);
      L.d();
      mFiveHundred.getUsersPhotos((Context) photoApp, getPageSize(), mProcessPhotosCallback);
   }
   
   @Override
   public void loadNextPage(PhotoApp photoApp, OnPhotoFeedListener callback)
   {
      super.loadNextPage(photoApp, callback);
      L.d("getNextPage(): %d", getNextPage());
      // The page number is one past the page of the last photo already loaded, so this relies on
      // the first load having filled the list.
      mFiveHundred.getUsersPhotos((Context) photoApp, getNextPage(), getPageSize(), mProcessPhotosCallback);
   }
   
   public static JSONObject getJson() {
      return getStreamJson(ID);
   }
   
}
