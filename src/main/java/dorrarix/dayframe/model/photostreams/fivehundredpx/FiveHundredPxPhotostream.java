/*
 * Shared base for 500px photo streams, plus static helpers for account and social actions. Each
 * instance holds the 500px client and one listener. That listener either turns client photo
 * results into generic photos through populatePhotos, or clears the loading flags on failure.
 * Subclasses issue the actual requests in load and loadNextPage. Each static helper looks up the
 * client through PhotoAPIManager and parses string ids to long. It then wraps the caller's
 * callback in a small listener class that holds it weakly and converts 500px models into generic
 * Like, Comment or boolean results.
 */
package dorrarix.dayframe.model.photostreams.fivehundredpx;

import android.content.Context;

import dorrarix.dayframe.managers.PhotoAPIManager;
import dorrarix.dayframe.model.photostreams.Photostream;
import dorrarix.dayframe.model.photostreams.PhotostreamFactory;
import dorrarix.photos.PhotoApp;
import dorrarix.photos.base.LoginFragment;
import dorrarix.photos.callback.AuthorizeListener;
import dorrarix.photos.callback.BooleanListener;
import dorrarix.photos.constant.PhotoSource;
import dorrarix.photos.fivehundredpx.FiveHundredPxPhotos;
import dorrarix.photos.fivehundredpx.callback.CommentListener;
import dorrarix.photos.fivehundredpx.callback.PhotoListener;
import dorrarix.photos.fivehundredpx.callback.UserListener;
import dorrarix.photos.fivehundredpx.model.FiveHundredPxComment;
import dorrarix.photos.fivehundredpx.model.FiveHundredPxPhoto;
import dorrarix.photos.fivehundredpx.model.FiveHundredPxUser;
import dorrarix.photos.model.Comment;
import dorrarix.photos.model.Like;
import dorrarix.photos.model.Photo;
import dorrarix.photos.model.User;
import dorrarix.util.ExceptionLogger;
import dorrarix.util.L;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class FiveHundredPxPhotostream extends Photostream {

   /**
    * Client for the 500px API; this stream's requests, authorization and logout all go through it.
    */
   protected FiveHundredPxPhotos mFiveHundred;
   /**
    * Created once per stream and passed to every page request, so all of this stream's results
    * arrive at the same listener.
    */
   protected PhotoListener mProcessPhotosCallback;
   
   /**
    * Used without a JSON descriptor. mSource is set here, while init fills in the id, name and
    * flags that this constructor leaves unset.
    */
   public FiveHundredPxPhotostream(Context context, FiveHundredPxPhotos fiveHundredPx) {
      mSource = PhotoSource.FiveHundredPx;
      mFiveHundred = fiveHundredPx;
      mProcessPhotosCallback = new FivehundredPxPhotoListener(context, this);
   }

   /**
    * The client and listener are assigned only after the base constructor returns. Any overridden
    * method invoked during that call would therefore still see them as null.
    */
   public FiveHundredPxPhotostream(Context context, 
                                      FiveHundredPxPhotos fiveHundredPx, 
                                      int nameRes, 
                                      boolean authenticationRequired,
                                      boolean canPaginate, 
                                      boolean staticPhotostream,
                                      JSONObject json) throws Exception
   {
      super(context, nameRes, authenticationRequired, canPaginate, staticPhotostream, json);
      mFiveHundred = fiveHundredPx;
      mProcessPhotosCallback = new FivehundredPxPhotoListener(context, this);
   }

   public void init(String id, int nameRes, boolean authenticationRequired,
                    boolean canPaginate, boolean isStatic)
   {
      super.init(id, PhotoSource.FiveHundredPx, nameRes, authenticationRequired, canPaginate, isStatic);
   }
   
   public void load(PhotoApp photoApp) {
   }
   
   public int getNextPage() {
      return getNextPage(mPhotoList);
   }
   
   /**
    * The next page is one more than the page recorded on the last photo; for example, photos from
    * pages 1 and 2 give 3. A null or empty list gives 1. This assumes the list is in loading
    * order, so that its last element carries the highest page.
    */
   public int getNextPage(List<Photo> photoList) {
      int page = 1;
      if (photoList != null && photoList.size()> 0) {
         page = photoList.get(photoList.size() - 1).page + 1;
      }
      return page;
   }
   
   @Override
   public <T> List<Photo> convertToPhotos(List<T> list) {
      List<Photo> photos = new ArrayList<Photo>();
      List<FiveHundredPxPhoto> hundredPixPhotos = (List<FiveHundredPxPhoto>) list;
      for (FiveHundredPxPhoto p : hundredPixPhotos) {
         try {
            photos.add(new Photo(p));
         } catch (Exception ex) {
            ExceptionLogger.log(ex);
         }
      }
      return photos;
   }
   
   /**
    * Bridges client photo responses back to the stream. The context and the stream are both held
    * weakly, so a pending request does not keep them reachable. If the needed referent has been
    * collected by the time the response arrives, the result is dropped.
    */
   protected static class FivehundredPxPhotoListener implements PhotoListener 
   {
      protected WeakReference<Context> mmCtx;
      protected WeakReference<FiveHundredPxPhotostream> mmParent;
      
      public FivehundredPxPhotoListener(Context ctx,
                                        FiveHundredPxPhotostream parent)
      {
         mmCtx = new WeakReference<Context>(ctx);
         mmParent = new WeakReference<FiveHundredPxPhotostream>(parent);
      }

      @Override
      public void onFailure(int arg0, String errorMsg, Exception error)
      {
         // Notifies the stream's load listener if one is set, and clears both loading flags so the
         // stream no longer reports a request in flight.
         FiveHundredPxPhotostream photostream = mmParent.get();
         if (photostream != null) {
            if (photostream.mLoadListener != null) {
               photostream.mLoadListener.onFailure();
            }
            photostream.mLoading = false;
            photostream.mIsNextPageLoading = false;
            L.d("errorMsg: %s", errorMsg, new Object[0]);
            ExceptionLogger.log(error);
         }
      }

      @Override
      public void onSuccess(List<FiveHundredPxPhoto> photos)
      {
         FiveHundredPxPhotostream parent = mmParent.get();
         if (parent != null) {
            Context ctx = mmCtx.get();
            // Success needs both references alive because populatePhotos takes the context;
            // otherwise the photos are discarded without notice.
            if (ctx != null) {
               parent.populatePhotos(ctx, photos);
            }
         }
      }

   }
   
   @Override
   public boolean isAuthenticated() {
      return mFiveHundred.isAuthenticated();
   }

   @Override
   public void authorize(Context ctx, AuthorizeListener callback) {
      // Authorization and the login fragment both come from the client, so the stream adds no
      // state of its own.
      mFiveHundred.authorizeUser(ctx, callback);
   }

   @Override
   public LoginFragment getLoginFragment(Context ctx, AuthorizeListener callback) {
      return mFiveHundred.createLoginFragment(ctx, callback);
   }

   @Override
   public List<Photostream> getAuthDefaultStreams(PhotoApp photoApp)
   {
      List<Photostream> photoStreams = new ArrayList<Photostream>();
      JSONObject json;
      
      json = FiveHundredPxAuthUser.getJson();
      photoStreams.add(PhotostreamFactory.createPhotostream(photoApp, json));
      
      return photoStreams;
   }
   
   
   /* User **************************************************************/
   
   @Override
   public void logout() {
      // This override does not call the base logout and does not clear mPhotoList.
      mFiveHundred.logout();
   }

   /**
    * Looks up the client through PhotoAPIManager instead of a stream instance, so it works before
    * any stream exists. The caller's listener and options are wrapped in AuthListener.
    */
   public static void authorizeUser(Context context, 
                                    PhotoApp photoApplication, 
                                    OnAuthorizeListener feedListener, 
                                    boolean showLoginActivity,
                                    String errorMessage) 
   {
      PhotoAPIManager photoApi = PhotoAPIManager.getInstance(photoApplication);
      FiveHundredPxPhotos fiveHundredPx = photoApi.getFiveHundredPx();
      fiveHundredPx.authorizeUser(context, new AuthListener(context, 
                                                     feedListener, 
                                                     showLoginActivity, 
                                                     errorMessage));
   }
   
   public static void logOut(PhotoApp photoApplication)
   {
      PhotoAPIManager photoApi = PhotoAPIManager.getInstance(photoApplication);
      FiveHundredPxPhotos fiveHundredPx = photoApi.getFiveHundredPx();
      fiveHundredPx.logout();
   }

   public static boolean isAuthenticated(PhotoApp photoApplication)
   {
      PhotoAPIManager photoApi = PhotoAPIManager.getInstance(photoApplication);
      FiveHundredPxPhotos fiveHundredPx = photoApi.getFiveHundredPx();
      return fiveHundredPx.isAuthenticated();
   }
   
   /**
    * Builds the base descriptor with the source fixed to FiveHundredPx. Subclass getJson methods
    * extend it, and PhotostreamFactory.createPhotostream consumes it.
    */
   public static JSONObject getStreamJson(String streamId) {
      return getStreamBaseJson(streamId, PhotoSource.FiveHundredPx);
   }   
   
   /* User Interactions **************************************************************/

   public static User getUser(PhotoApp photoApp)
   {
      // Unlike getLikeUser, this does not check authentication first; it wraps whatever user the
      // client currently holds.
      PhotoAPIManager photoApi = PhotoAPIManager.getInstance(photoApp);
      FiveHundredPxPhotos fiveHundredPx = photoApi.getFiveHundredPx();
      return new User(fiveHundredPx.getUser());
   }
   
   public static Like getLikeUser(PhotoApp photoApp)
   {
      PhotoAPIManager photoApi = PhotoAPIManager.getInstance(photoApp);
      FiveHundredPxPhotos fiveHundredPx = photoApi.getFiveHundredPx();
      Like likeUser = null;
      // Returns null when nobody is logged in, so callers must handle a missing like user.
      if (isAuthenticated(photoApp)) {
         likeUser = new Like(fiveHundredPx.getUser());
      }
      return likeUser;
   }
   
   /**
    * The photo id arrives as a string and must parse as a long. A non-numeric or null id throws
    * NumberFormatException, which is caught, logged and reported through callback.onError before
    * any request is issued. photoApp is cast to Context, so it must also be a Context.
    */
   public static void postPhotoLike(PhotoApp photoApp, 
                                    String photoId, 
                                    OnLikeListener callback)
   {
      L.d();
      PhotoAPIManager photoApi = PhotoAPIManager.getInstance(photoApp);
      FiveHundredPxPhotos fiveHundredPx = photoApi.getFiveHundredPx();
      try {
         long photoIdLong = Long.parseLong(photoId);
         FivehunderdPxPhotoLikeListener listener = new FivehunderdPxPhotoLikeListener(callback);
         fiveHundredPx.postFavorite((Context) photoApp, photoIdLong, listener);
      } catch (Exception ex) {
         ExceptionLogger.log(ex);
         ex.printStackTrace();
         callback.onError(ex.getMessage());
      }
      
   }
   
   /**
    * Mirrors postPhotoLike: a parse failure goes to callback.onError and no request is sent.
    */
   public static void postPhotoUnLike(PhotoApp photoApp, 
                                    String photoId, 
                                    OnUnlikeListener callback)
   {
      PhotoAPIManager photoApi = PhotoAPIManager.getInstance(photoApp);
      FiveHundredPxPhotos fiveHundredPx = photoApi.getFiveHundredPx();
      try {
         long photoIdLong = Long.parseLong(photoId);
         FivehundredPxUnlikeListener listener = new FivehundredPxUnlikeListener(callback);
         fiveHundredPx.deleteFavorite((Context) photoApp, photoIdLong, listener);
      } catch (Exception ex) {
         ExceptionLogger.log(ex);
         ex.printStackTrace();
         callback.onError(ex.getMessage());
      }
   }
   
   /**
    * likeCounter plays no part in the request; the listener stores it and returns it unchanged
    * with the list of likes.
    */
   public static void getLikesUsers(PhotoApp photoApp, 
                                   String photoId, 
                                   OnListLikesListener callback, 
                                   int likeCounter)
   {
      PhotoAPIManager photoApi = PhotoAPIManager.getInstance(photoApp);
      FiveHundredPxPhotos fiveHundredPx = photoApi.getFiveHundredPx();
      try {
         long photoIdLong = Long.parseLong(photoId);
         FivehunderedPxLikeListener listener = new FivehunderedPxLikeListener(callback, likeCounter);
         fiveHundredPx.getFavorites((Context) photoApp, photoIdLong, listener);
      } catch (Exception ex) {
         ExceptionLogger.log(ex);
         ex.printStackTrace();
         callback.onError(ex.getMessage());
      }
   }
   
   /**
    * Any exception thrown before or while issuing the request, such as one from a bad id, ends in
    * callback.onError instead of propagating.
    */
   public static void postComment(PhotoApp photoApp, 
                                 String photoId, 
                                 String commentText, 
                                 OnCommentListener callback)
   {
      PhotoAPIManager photoApi = PhotoAPIManager.getInstance(photoApp);
      FiveHundredPxPhotos fiveHundredPx = photoApi.getFiveHundredPx();
      try {
         long photoIdLong = Long.parseLong(photoId);
         FivehundredPxCommentListener listener = new FivehundredPxCommentListener(callback);
         fiveHundredPx.postComment((Context) photoApp, photoIdLong, commentText, listener);
      } catch (Exception ex) {
         ExceptionLogger.log(ex);
         ex.printStackTrace();
         callback.onError(ex.getMessage());
      }
   }
   
   /**
    * commentCount is carried through the listener and handed back with the fetched comments; it is
    * never compared with how many actually arrive.
    */
   public static void getComments(PhotoApp photoApp, 
                                 String photoId, 
                                 onListCommentsListener callback, 
                                 int commentCount)
   {
      L.d();
      PhotoAPIManager photoApi = PhotoAPIManager.getInstance(photoApp);
      FiveHundredPxPhotos fiveHundredPx = photoApi.getFiveHundredPx();
      try {
         long photoIdLong = Long.parseLong(photoId);
         FivehundredPxGetCommentListener listener = new FivehundredPxGetCommentListener(callback, commentCount);
         fiveHundredPx.getComment((Context) photoApp, photoIdLong, listener);
      } catch (Exception ex) {
         ExceptionLogger.log(ex);
         ex.printStackTrace();
         callback.onError(ex.getMessage());
      }
   }
   
   /**
    * User ids follow the same rule as photo ids: they must parse as a long, otherwise the error
    * reaches callback.onError.
    */
   public static void postUserFollow(PhotoApp photoApp,
                                     String userId,
                                     OnFollowListener callback)
   {
      L.d();
      PhotoAPIManager photoApi = PhotoAPIManager.getInstance(photoApp);
      FiveHundredPxPhotos fiveHundredPx = photoApi.getFiveHundredPx();
      try {
         long userIdLong = Long.parseLong(userId);
         FivehunderdPxUserFollowListener listener = new FivehunderdPxUserFollowListener(callback);
         fiveHundredPx.addFollow((Context) photoApp, userIdLong, listener);
      } catch (Exception ex) {
         ExceptionLogger.log(ex);
         ex.printStackTrace();
         callback.onError(ex.getMessage());
      }
   }
   
   /**
    * Counterpart of postUserFollow; it removes the follow through deleteFollow with the same error
    * handling.
    */
   public static void postUserUnfollow(PhotoApp photoApp,
                                       String userId,
                                       OnUnfollowListener callback) 
   {
      L.d();
      PhotoAPIManager photoApi = PhotoAPIManager.getInstance(photoApp);
      FiveHundredPxPhotos fiveHundredPx = photoApi.getFiveHundredPx();
      try {
         long userIdLong = Long.parseLong(userId);
         FivehunderdPxUserUnfollowListener listener = new FivehunderdPxUserUnfollowListener(callback);
         fiveHundredPx.deleteFollow((Context) photoApp, userIdLong, listener);
      } catch (Exception ex) {
         ExceptionLogger.log(ex);
         ex.printStackTrace();
         callback.onError(ex.getMessage());
      }
   }
   
   /* Callback Classes **************************************************************/
   
   protected static class FivehunderdPxPhotoLikeListener implements BooleanListener 
   {
      /**
       * The UI callback is held weakly, so an outstanding like request does not keep it alive.
       * Once it has been collected, both success and failure are ignored, including the exception
       * log.
       */
      protected WeakReference<OnLikeListener> mmListener;
      public FivehunderdPxPhotoLikeListener(OnLikeListener callback) {
         mmListener = new WeakReference<OnLikeListener>(callback);
      }

      @Override
      public void onFailure(int errorCode, String errorMessage, Exception ex)
      {
         OnLikeListener callback = mmListener.get();
         if (callback != null) {
            callback.onError(errorMessage);
            ExceptionLogger.log(ex);
         }
      }

      @Override
      public void onSuccess(boolean success)
      {
         OnLikeListener callback = mmListener.get();
         if (callback != null) {
            callback.onComplete(success);
         }
      }
   }
   
   /**
    * Same weak-callback pattern as the like listener, forwarding follow results.
    */
   protected static class FivehunderdPxUserFollowListener implements BooleanListener 
   {
      protected WeakReference<OnFollowListener> mmListener;
      public FivehunderdPxUserFollowListener(OnFollowListener callback) {
         mmListener = new WeakReference<OnFollowListener>(callback);
      }

      @Override
      public void onFailure(int errorCode, String errorMessage, Exception ex)
      {
         OnFollowListener callback = mmListener.get();
         if (callback != null) {
            callback.onError(errorMessage);
            ExceptionLogger.log(ex);
         }
      }

      @Override
      public void onSuccess(boolean success)
      {
         OnFollowListener callback = mmListener.get();
         if (callback != null) {
            callback.onComplete(success);
         }
      }
   }
   
   /**
    * Forwards unfollow results; failures are logged only while the callback is still reachable.
    */
   protected static class FivehunderdPxUserUnfollowListener implements BooleanListener 
   {
      protected WeakReference<OnUnfollowListener> mmListener;
      public FivehunderdPxUserUnfollowListener(OnUnfollowListener callback) {
         mmListener = new WeakReference<OnUnfollowListener>(callback);
      }

      @Override
      public void onFailure(int errorCode, String errorMessage, Exception ex)
      {
         OnUnfollowListener callback = mmListener.get();
         if (callback != null) {
            callback.onError(errorMessage);
            ExceptionLogger.log(ex);
         }
      }

      @Override
      public void onSuccess(boolean success)
      {
         OnUnfollowListener callback = mmListener.get();
         if (callback != null) {
            callback.onComplete(success);
         }
      }
   }
   
   /**
    * Same pattern again, forwarding the boolean result of removing a favorite.
    */
   protected static class FivehundredPxUnlikeListener implements BooleanListener 
   {
      protected WeakReference<OnUnlikeListener> mmListener;
      public FivehundredPxUnlikeListener(OnUnlikeListener callback) {
         mmListener = new WeakReference<OnUnlikeListener>(callback);
      }

      @Override
      public void onFailure(int errorCode, String errorMessage, Exception ex)
      {
         OnUnlikeListener callback = mmListener.get();
         if (callback != null) {
            callback.onError(errorMessage);
            ExceptionLogger.log(ex);
         }
      }

      @Override
      public void onSuccess(boolean success)
      {
         OnUnlikeListener callback = mmListener.get();
         if (callback != null) {
            callback.onComplete(success);
         }
      }
   }
   
   /**
    * Posting a comment yields only a boolean, so the second argument to onComplete is always null.
    */
   protected static class FivehundredPxCommentListener implements BooleanListener {
      protected WeakReference<OnCommentListener> mmListener;
      
      public FivehundredPxCommentListener(OnCommentListener callback) {
         mmListener = new WeakReference<OnCommentListener>(callback);
      }
      
      @Override
      public void onFailure(int errorCode, String errorMessage, Exception ex)
      {
         OnCommentListener callback = mmListener.get();
         if (callback != null) {
            callback.onError(errorMessage);
            ExceptionLogger.log(ex);
         }
      }

      @Override
      public void onSuccess(boolean success)
      {
         OnCommentListener callback = mmListener.get();
         if (callback != null) {
            callback.onComplete(success, null);
         }
      }
      
   }
   
   /**
    * Converts each 500px comment to a generic Comment and passes along the count given at request
    * time.
    */
   protected static class FivehundredPxGetCommentListener implements CommentListener {
      protected WeakReference<onListCommentsListener> mmListener;
      protected int mmCount;
      
      public FivehundredPxGetCommentListener(onListCommentsListener callback, int commentCount) {
         mmListener = new WeakReference<onListCommentsListener>(callback);
         mmCount = commentCount;
      }
      
      @Override
      public void onFailure(int errorCode, String errorMessage, Exception ex)
      {
         onListCommentsListener callback = mmListener.get();
         if (callback != null) {
            callback.onError(errorMessage);
            ExceptionLogger.log(ex);
         }
      }

      @Override
      public void onSuccess(List<FiveHundredPxComment> comments)
      {
         onListCommentsListener callback = mmListener.get();
         int count = mmCount;
         if (callback != null) {
            List<Comment> hundredPxComments = new ArrayList<Comment>();
            // An empty list still calls onComplete, with no comments and the original count.
            for (FiveHundredPxComment c : comments) {
               hundredPxComments.add(new Comment(c));
            }
            callback.onComplete(hundredPxComments, count);
         }
      }
      
   }

   /**
    * Converts each user who favorited the photo into a Like, keeping the counter supplied with the
    * request.
    */
   protected static class FivehunderedPxLikeListener implements UserListener {
      protected WeakReference<OnListLikesListener> mmListener;
      protected int mmCounter;
      
      public FivehunderedPxLikeListener(OnListLikesListener callback, int counter) {
         mmListener = new WeakReference<OnListLikesListener>(callback);
         mmCounter = counter;
      }
      
      @Override
      public void onFailure(int errorCode, String errorMessage, Exception ex)
      {
         OnListLikesListener callback = mmListener.get();
         if (callback != null) {
            callback.onError(errorMessage);
            ExceptionLogger.log(ex);
         }
      }

      @Override
      public void onSuccess(List<FiveHundredPxUser> likeUsers)
      {
         OnListLikesListener callback = mmListener.get();
         int counter = mmCounter;
         if (callback != null) {
            List<Like> likes = new ArrayList<Like>();

            for (FiveHundredPxUser photosUser : likeUsers) {
               likes.add(new Like(photosUser));
            }
            
            // counter is echoed from the request, so it can differ from likes.size().
            callback.onComplete(likes, counter);
         }
      }
      
   }
}
