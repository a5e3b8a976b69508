/*
 * Serves as the base for the Facebook-backed photostreams: it holds the FacebookPhotos client and
 * one PhotosListener that each subclass hands to the client from load and loadNextPage. Page
 * results come back through FacebookPhotoListener into populatePhotos on success or handleError on
 * failure. Static helpers fetch the shared client from PhotoAPIManager. Each helper wraps the
 * caller's listener in an adapter that turns Facebook model objects into the app's Comment, Like
 * and User types. Adapters and the photo listener hold their targets only by WeakReference, so a
 * reply that arrives after the listener, stream or Context is gone is dropped. Paging reads the
 * last element of mPhotoList, either its nextUrl as a cursor or its createdTime as a timestamp.
 */
package dorrarix.dayframe.model.photostreams.facebook;

import android.content.Context;

import dorrarix.dayframe.managers.PhotoAPIManager;
import dorrarix.dayframe.managers.PhotosCacheManager;
import dorrarix.dayframe.model.photostreams.Photostream;
import dorrarix.dayframe.model.photostreams.PhotostreamFactory;
import dorrarix.photos.PhotoApp;
import dorrarix.photos.callback.AuthorizeListener;
import dorrarix.photos.callback.PostCommentListener;
import dorrarix.photos.constant.PhotoSource;
import dorrarix.photos.facebook.FacebookPhotos;
import dorrarix.photos.facebook.callback.AlbumListener;
import dorrarix.photos.facebook.callback.CommentListener;
import dorrarix.photos.facebook.callback.LikeListener;
import dorrarix.photos.facebook.callback.PhotosListener;
import dorrarix.photos.facebook.callback.UsersListener;
import dorrarix.photos.facebook.model.FacebookAlbum;
import dorrarix.photos.facebook.model.FacebookComment;
import dorrarix.photos.facebook.model.FacebookPhoto;
import dorrarix.photos.facebook.model.FacebookUser;
import dorrarix.photos.model.Comment;
import dorrarix.photos.model.Like;
import dorrarix.photos.model.Photo;
import dorrarix.photos.model.User;
import dorrarix.util.ExceptionLogger;
import dorrarix.util.L;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base class for Facebook photostreams
 * 
 */
public class FacebookPhotostream extends Photostream {

    /**
     * Client used by instance methods; both constructors set it.
     */
    protected FacebookPhotos mFacebook;
    /**
     * Created once per stream and reused for every page request, so each response of this stream
     * comes back to this same listener.
     */
    protected PhotosListener mProcessPhotosCallback;

    /**
     * Unlike the JSON constructor, this one sets mSource to Facebook itself.
     */
    public FacebookPhotostream(Context ctx, FacebookPhotos facebook) {
        mSource = PhotoSource.Facebook;
        mFacebook = facebook;

        mProcessPhotosCallback = new FacebookPhotoListener(ctx, this);
    }

    public FacebookPhotostream(Context ctx, FacebookPhotos facebook, int nameRes,
            boolean authRequired, boolean canPaginate, boolean isStatic, JSONObject json)
            throws Exception {
        super(ctx, nameRes, authRequired, canPaginate, isStatic, json);

        mFacebook = facebook;
        mProcessPhotosCallback = new FacebookPhotoListener(ctx, this);
    }

    public void init(String id, int nameRes, boolean authRequired, boolean canPaginate,
            boolean isStatic) {
        // Fixes the source to Facebook, so subclasses pass only their id and flags.
        super.init(id, PhotoSource.Facebook, nameRes, authRequired, canPaginate, isStatic);
    }

    /**
     * Authorize user with this photo stream
     */
    static public void authorizeUser(Context ctx, PhotoApp app, OnAuthorizeListener listener,
            boolean liked, String type) {
        // Being static, it uses the shared client from PhotoAPIManager instead of a stream's
        // mFacebook, so no stream instance is needed.
        FacebookPhotos facebook = PhotoAPIManager.getInstance(app).getFacebook();
        facebook.authorizeUser(ctx, new AuthListener(ctx, listener, liked, type));
    }

    @Override
    public void authorize(Context ctx, AuthorizeListener listener) {
        // The instance form passes the listener straight to the client with no adapter.
        mFacebook.authorizeUser(ctx, listener);
    }

    /**
     * Downloads comments for the particular photo
     * 
     * @param photoId
     */
    static public void getComments(PhotoApp app, String photoId, onListCommentsListener listener,
            int pageId) {
        L.d();
        FacebookPhotos facebook = PhotoAPIManager.getInstance(app).getFacebook();
        // pageId is stored in the adapter unchanged and is handed back as the second argument of
        // onComplete along with the converted comments.
        facebook.getComments((Context) app, photoId, new FacebookCommentListener(listener, pageId));
    }

    /**
     * Download the users who liked the particular photo
     * 
     * @param photoId
     */
    static public void getFacebookLikesUser(PhotoApp app, String photoId,
            OnListLikesListener listener, int pageId) {
        L.d();
        FacebookPhotos facebook = PhotoAPIManager.getInstance(app).getFacebook();
        // Works like getComments: pageId comes back alongside the list of Like objects built from
        // each user.
        facebook.getLikeUsers((Context) app, photoId, new FacebookUserListener(listener, pageId));
    }

    /**
     * Get user information for the current user
     */
    static public Like getLikeUser(PhotoApp app) {
        Like like = null;
        FacebookPhotos facebook = PhotoAPIManager.getInstance(app).getFacebook();
        like = new Like(facebook.getUser());
        return like;
    }

    /**
     * Get JSON representing a generic photostream
     */
    public static JSONObject getStreamJson(String id) {
        return getStreamBaseJson(id, PhotoSource.Facebook);
    }

    /**
     * Get user information for the current user
     */
    static public User getUser(PhotoApp app) {
        FacebookPhotos facebook = PhotoAPIManager.getInstance(app).getFacebook();
        User u = new User(facebook.getUser());

        return u;
    }

    static public boolean isAuthenticated(PhotoApp app) {
        FacebookPhotos facebook = PhotoAPIManager.getInstance(app).getFacebook();
        return facebook.isAuthenticated();
    }

    /**
     * Check and see if user has significant others to be shown
     */
    static public boolean isSignificantOthersAvailable(PhotoApp app) {
        FacebookUser user = PhotoAPIManager.getInstance(app).getFacebook().getUser();
        // Each link is checked before it is read, and an empty id counts as none; a
        // significant_other whose id is "" gives false.
        return user != null && user.significant_other != null && user.significant_other.id != null
                && !user.significant_other.id.equals("");
    }

    /**
     * Log the current user out of Facebook
     *
     */
    static public void logOut(PhotoApp app) {
        FacebookPhotos facebook = PhotoAPIManager.getInstance(app).getFacebook();
        facebook.logout();
    }

    /**
     * Posts a comment to the facebook photo
     * 
     * @param ctx
     * @param photoId
     * @param message
     * @param name
     */
    static public void postComment(PhotoApp app, Context ctx, String photoId, String message,
            String name, OnCommentListener listener) {
        FacebookPhotos facebook = PhotoAPIManager.getInstance(app).getFacebook();
        // The adapter reports success with the liked flag and user name that the client supplies.
        facebook.postComment(ctx, photoId, message, name, new FacebookPostComment(listener));
    }

    /**
     * Posts a like to the facebook photo
     * 
     * @param ctx
     * @param facebookId
     * @param message
     */
    static public void postPhotoLike(PhotoApp app, Context ctx, String facebookId, String message,
            OnLikeListener listener) {
        L.d();
        FacebookPhotos facebook = PhotoAPIManager.getInstance(app).getFacebook();
        facebook.postLike(ctx, facebookId, message, new FacebookLikeListener(listener));
    }

    /**
     * Posts an unlike to the facebook photo
     * 
     * @param ctx
     * @param facebookId
     * @param message
     */
    static public void postPhotoUnLike(PhotoApp app, Context ctx, String facebookId,
            String message, OnUnlikeListener listener) {
        FacebookPhotos facebook = PhotoAPIManager.getInstance(app).getFacebook();
        // Uses its own adapter class, although it implements the same LikeListener interface as
        // the like path, so each result reaches the matching listener type.
        facebook.postUnLike(ctx, facebookId, message, new FacebookUnlikeListener(listener));
    }

    @Override
    public <T> List<Photo> convertToPhotos(List<T> objectList) {
        List<Photo> photos = new ArrayList<Photo>();

        // Precondition: every element must be a FacebookPhoto. The cast is unchecked, so a wrong
        // element type throws ClassCastException at the loop header, outside the try.
        @SuppressWarnings("unchecked")
        List<FacebookPhoto> fbPhotoList = (List<FacebookPhoto>) objectList;
        for (FacebookPhoto fbPhoto : fbPhotoList) {
            // A photo whose conversion throws is logged and skipped, so the result can be shorter
            // than the input: ten in with one bad gives nine out.
            try {
                Photo photo = new Photo(fbPhoto);
                photos.add(photo);
            }
            catch (Exception e) {
                ExceptionLogger.log(e);
            }
        }
        return photos;
    }

    public String getAfterPageKey() {
        // A null or empty list gives null, meaning no cursor; otherwise the cursor is the nextUrl
        // of the newest loaded element.
        if (mPhotoList != null && mPhotoList.size() > 0) {
            try {
                return mPhotoList.get(mPhotoList.size() - 1).nextUrl;
            }
            catch (Exception e) {
                ExceptionLogger.log(e);
                e.printStackTrace();
            }
        }
        return null;
    }

    @Override
    public List<Photostream> getAuthDefaultStreams(PhotoApp app) {
        return null;
    }

    public long getLastTimestamp() {
        if (mPhotoList != null && mPhotoList.size() > 0) {
            // createdTime must be a decimal string: "1400000000" gives 1400000000L. A null or
            // non-numeric value is logged and the method returns 0.
            String createdTime = mPhotoList.get(mPhotoList.size() - 1).createdTime;
            try {
                return Long.parseLong(createdTime);
            }
            catch (Exception e) {
                ExceptionLogger.log(e);
                e.printStackTrace();
            }
        }
        return 0L;
    }

    public int getStartIndex() {
        // One-based position of the next item: with 25 photos loaded it gives 26. mPhotoList must
        // not be null.
        return mPhotoList.size() + 1;
    }

    public void getUserAlbums(final PhotoApp app, final PhotostreamsListener listener) {
        mFacebook.getAlbumsV2((Context) app, "", new AlbumListener() {

            @Override
            public void onSuccess(List<FacebookAlbum> albums) {
                // A null album list, or a failure, never reaches the listener; only a non-null
                // list calls onComplete.
                if (albums != null) {
                    List<Photostream> streamList = new ArrayList<Photostream>();
                    for (FacebookAlbum album : albums) {
                        try {
                            // Each album becomes a FacebookAlbumPhotos descriptor built by the
                            // factory; an album whose JSON fails is logged and left out.
                            streamList.add(PhotostreamFactory.createPhotostream(app,
                                    FacebookAlbumPhotos.getJson(album.id, album.name)));
                        }
                        catch (JSONException e) {
                            ExceptionLogger.log(e);
                            e.printStackTrace();
                        }
                    }
                    listener.onComplete(streamList);
                }
            }

            @Override
            public void onFailure(int code, String message, Exception e) {
                ExceptionLogger.log(e);
            }
        });
    }

    public void handleError(Context ctx, int code, String message) {
        if (code == 6 || code == 7) {
            // authentication problem
            if (mPhotoList != null) {
                // Clearing the list also resets the paging keys, since getAfterPageKey and
                // getLastTimestamp then see an empty list.
                mPhotoList.clear();
            }
            L.d("AuthProblem");
        }

        // The load listener is told of every failure, not only auth codes, provided one is set.
        if (mLoadListener != null) {
            mLoadListener.onFailure();
        }
    }

    @Override
    public boolean isAuthenticated() {
        return mFacebook.isAuthenticated();
    }

    /**
     * No-op; subclasses override the overload that takes a listener.
     */
    public void load(PhotoApp app) {
    }

    @Override
    public void logout() {
        mFacebook.logout();
    }

    /**
     * This adapter and the ones below follow one pattern: the failure message goes to onError and
     * the exception is logged, but only while the weakly held listener still exists.
     */
    static protected class FacebookPostComment implements PostCommentListener {
        protected WeakReference<OnCommentListener> mmListener;

        public FacebookPostComment(OnCommentListener listener) {
            mmListener = new WeakReference<Photostream.OnCommentListener>(listener);
        }

        @Override
        public void onFailure(int code, String message, Exception e) {
            OnCommentListener listener = mmListener.get();
            if (listener != null) {
                listener.onError(message);
                ExceptionLogger.log(e);
            }
        }

        @Override
        public void onSuccess(boolean iLiked, String userName) {
            OnCommentListener listener = mmListener.get();
            if (listener != null) {
                listener.onComplete(iLiked, userName);
            }
        }
    }

    static protected class FacebookCommentListener implements CommentListener {
        protected WeakReference<onListCommentsListener> mmListener;
        protected int mmCount;

        public FacebookCommentListener(onListCommentsListener listener, int count) {
            mmListener = new WeakReference<Photostream.onListCommentsListener>(listener);
            mmCount = count;
        }

        @Override
        public void onFailure(int code, String message, Exception e) {
            onListCommentsListener listener = mmListener.get();
            if (listener != null) {
                listener.onError(message);
                ExceptionLogger.log(e);
            }
        }

        @Override
        public void onSuccess(List<FacebookComment> commentList) {
            onListCommentsListener listener = mmListener.get();
            // The stored pageId is returned to the caller as the count argument.
            int count = mmCount;
            if (listener != null) {
                List<Comment> comments = new ArrayList<Comment>();
                for (FacebookComment comment : commentList) {
                    comments.add(new Comment(comment));
                }
                listener.onComplete(comments, count);
            }
        }
    }

    static protected class FacebookUnlikeListener implements LikeListener {
        protected WeakReference<OnUnlikeListener> mmListener;

        public FacebookUnlikeListener(OnUnlikeListener listener) {
            mmListener = new WeakReference<Photostream.OnUnlikeListener>(listener);
        }

        @Override
        public void onFailure(int code, String message, Exception e) {
            OnUnlikeListener listener = mmListener.get();
            if (listener != null) {
                listener.onError(message);
                ExceptionLogger.log(e);
            }
        }

        @Override
        public void onSuccess(boolean iLiked) {
            OnUnlikeListener listener = mmListener.get();
            if (listener != null) {
                listener.onComplete(iLiked);
            }
        }
    }

    static protected class FacebookLikeListener implements LikeListener {
        protected WeakReference<OnLikeListener> mmListener;

        public FacebookLikeListener(OnLikeListener listener) {
            mmListener = new WeakReference<Photostream.OnLikeListener>(listener);
        }

        @Override
        public void onFailure(int code, String message, Exception e) {
            OnLikeListener listener = mmListener.get();
            if (listener != null) {
                listener.onError(message);
                ExceptionLogger.log(e);
            }
        }

        @Override
        public void onSuccess(boolean iLiked) {
            OnLikeListener listener = mmListener.get();
            if (listener != null) {
                listener.onComplete(iLiked);
            }
        }
    }

    static protected class FacebookUserListener implements UsersListener {
        protected WeakReference<OnListLikesListener> mmListeners;
        protected int mmCount;

        public FacebookUserListener(OnListLikesListener listeners, int count) {
            mmListeners = new WeakReference<Photostream.OnListLikesListener>(listeners);
            mmCount = count;
        }

        @Override
        public void onFailure(int code, String message, Exception e) {
            OnListLikesListener listener = mmListeners.get();
            if (listener != null) {
                listener.onError(message);
                ExceptionLogger.log(e);
            }
        }

        @Override
        public void onSuccess(List<FacebookUser> users) {
            OnListLikesListener listener = mmListeners.get();
            int count = mmCount;
            if (listener != null) {
                List<Like> likes = new ArrayList<Like>();
                for (FacebookUser user : users) {
                    likes.add(new Like(user));
                }
                listener.onComplete(likes, count);
            }
        }
    }

    /**
     * Shared result handler for page loads. Both callbacks act only while the stream and the
     * Context are still reachable.
     */
    static protected class FacebookPhotoListener implements PhotosListener {
        protected WeakReference<FacebookPhotostream> mmParent;
        protected WeakReference<Context> mmCtx;

        public FacebookPhotoListener(Context ctx, FacebookPhotostream parent) {
            mmCtx = new WeakReference<Context>(ctx);
            mmParent = new WeakReference<FacebookPhotostream>(parent);
        }

        @Override
        public void onFailure(int code, String message, Exception e) {
            FacebookPhotostream photostream = mmParent.get();
            if (photostream != null) {
                Context ctx = mmCtx.get();
                if (ctx != null) {
                    // Loading flags are cleared first so the stream does not stay marked as
                    // loading, and mLastUpdated is stamped even on failure.
                    photostream.mIsNextPageLoading = false;
                    photostream.mLoading = false;
                    photostream.mLastUpdated = new Date();

                    L.e("message: %s, code: %d", message, code);
                    ExceptionLogger.log(e);

                    // The cached copy of this stream is dropped before the error is handled.
                    new PhotosCacheManager(ctx).removePhotostream(photostream);
                    photostream.handleError(ctx, code, message);
                }
            }
        }

        @Override
        public void onSuccess(List<FacebookPhoto> photoList) {
            FacebookPhotostream photostream = mmParent.get();
            if (photostream != null) {
                Context ctx = mmCtx.get();
                if (ctx != null) {
                    // Read before populatePhotos runs, so the choice uses the state from when the
                    // request was made.
                    boolean loadingNext = photostream.mIsNextPageLoading;
                    photostream.populatePhotos(ctx, photoList);
                    if (!loadingNext) {
                        // Only a first-page load is sorted by creation time; next pages are added
                        // in the order they arrive.
                        Photo.sortByCreateTime(photostream.mPhotoList);
                    }
                }
            }

        }
    }
}
