/*
 * Base for the Instagram photostreams, holding the Instagram client and one photo callback that
 * each subclass passes to its requests. Static helpers for comments, likes, follows, sign-in state
 * and the user fetch the client from PhotoAPIManager on each call. They wrap the caller's listener
 * in a nested adapter that converts Instagram models into the shared Comment, Like and Photo
 * types. Each adapter holds its target only through a WeakReference and drops the result once that
 * target is collected.
 */
package dorrarix.dayframe.model.photostreams.instagram;

import android.content.Context;

import dorrarix.dayframe.managers.PhotoAPIManager;
import dorrarix.dayframe.model.photostreams.Photostream;
import dorrarix.dayframe.model.photostreams.PhotostreamFactory;
import dorrarix.photos.PhotoApp;
import dorrarix.photos.base.LoginFragment;
import dorrarix.photos.callback.AuthorizeListener;
import dorrarix.photos.callback.BooleanListener;
import dorrarix.photos.callback.PostCommentListener;
import dorrarix.photos.constant.PhotoSource;
import dorrarix.photos.instagram.InstagramPhotos;
import dorrarix.photos.instagram.callback.CommentListener;
import dorrarix.photos.instagram.callback.LikesListener;
import dorrarix.photos.instagram.callback.PhotoListener;
import dorrarix.photos.instagram.callback.UsersListener;
import dorrarix.photos.instagram.model.InstagramComment;
import dorrarix.photos.instagram.model.InstagramPhoto;
import dorrarix.photos.instagram.model.InstagramUser;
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

public class InstagramPhotostream extends Photostream {
    protected InstagramPhotos mInstagram;
    /**
     * Shared by first-page and next-page requests; each constructor creates one per stream.
     */
    protected PhotoListener mProcessPhotosCallback;

    /**
     * Sets mSource directly instead of going through the JSON-based superclass constructor; init
     * supplies the id, name and flags separately.
     */
    public InstagramPhotostream(Context context, InstagramPhotos instagram) {
        mInstagram = instagram;
        mSource = PhotoSource.Instagram;
        // The callback holds this stream and the context weakly, so a pending request does not
        // keep either reachable.
        mProcessPhotosCallback = new InstagramPhotoListener(context, this);
    }

    public InstagramPhotostream(Context context, InstagramPhotos instagram, int nameRes,
            boolean authRequired, boolean canPaginate, boolean isStatic, JSONObject streamInfo)
            throws Exception {
        // The superclass reads the descriptor; mInstagram is assigned only after that call
        // returns.
        super(context, nameRes, authRequired, canPaginate, isStatic, streamInfo);
        mInstagram = instagram;
        mProcessPhotosCallback = new InstagramPhotoListener(context, this);
    }

    public static void authorizeUser(Context ctx, PhotoApp app, final OnAuthorizeListener delegate,
            final boolean show, final String clientId) {
        PhotoAPIManager.getInstance(app).getInstagram();
    }

    public static void getComments(PhotoApp ctx, final String photoId,
            final onListCommentsListener delegate, final int count) {
        L.d();
        InstagramPhotos instagram = PhotoAPIManager.getInstance(ctx).getInstagram();
        // count is not sent with the request; InstagramGetComment hands it back unchanged
        // alongside the converted comments.
        instagram.getComments((Context) ctx, photoId, new InstagramGetComment(delegate, count));
    }

    public static void getInstagramLikesUser(PhotoApp ctx, final String photoId,
            final OnListLikesListener listener, final int count) {
        L.d();
        InstagramPhotos instagram = PhotoAPIManager.getInstance(ctx).getInstagram();
        instagram.getLikeUsers((Context) ctx, new InstagramLikeListener(listener, count), photoId);
    }

    /**
     * Returns null when the client is not signed in; otherwise wraps the client's current user as
     * a Like.
     */
    public static Like getLikeUser(PhotoApp ctx) {
        Like like = null;
        InstagramPhotos instagram = PhotoAPIManager.getInstance(ctx).getInstagram();
        if (InstagramPhotostream.isAuthenticated(ctx)) {
            like = new Like(instagram.getUser());
        }
        return like;
    }

    public static JSONObject getStreamJson(String jsonId) {
        return getStreamBaseJson(jsonId, PhotoSource.Instagram);
    }

    /**
     * Unlike getLikeUser, this does not check sign-in before wrapping the client's user.
     */
    public static User getUser(PhotoApp ctx) {
        InstagramPhotos instagram = PhotoAPIManager.getInstance(ctx).getInstagram();
        User mUser = new User(instagram.getUser());
        return mUser;
    }

    public static boolean isAuthenticated(PhotoApp ctx) {
        InstagramPhotos instagram = PhotoAPIManager.getInstance(ctx).getInstagram();
        return instagram.isAuthenticated();
    }

    public static void logOut(PhotoApp ctx) {
        InstagramPhotos instagram = PhotoAPIManager.getInstance(ctx).getInstagram();
        instagram.logout();
    }

    public static void postComment(PhotoApp ctx, final String photoId, final String content,
            final OnCommentListener listener) {
        L.d("text: %s", content);
        InstagramPhotos instagram = PhotoAPIManager.getInstance(ctx).getInstagram();
        // This and the following post helpers only wrap the listener and forward to the client;
        // success or failure arrives later through the adapter.
        instagram.postComment((Context) ctx, photoId, content, new InstagramPostCommentListener(listener));
    }

    public static void postPhotoLike(PhotoApp ctx, final String mediaId,
            final OnLikeListener listener) {
        L.d();
        InstagramPhotos instagram = PhotoAPIManager.getInstance(ctx).getInstagram();
        instagram.postLike((Context) ctx, mediaId, new InstagramPostLikeListener(listener));
    }

    public static void postPhotoUnLike(PhotoApp ctx, final String mediaId,
            final OnUnlikeListener listener) {
        L.d();
        InstagramPhotos instagram = PhotoAPIManager.getInstance(ctx).getInstagram();
        instagram.postUnLike((Context) ctx, mediaId, new InstagramPostUnLikeListener(listener));
    }

    public static void postUserRelationship(PhotoApp ctx, final String action, final String userId,
            final OnFollowListener listener) {
        L.d();
        InstagramPhotos instagram = PhotoAPIManager.getInstance(ctx).getInstagram();
        // action is forwarded untouched to the client, which decides what values it accepts.
        instagram.postRelationship((Context) ctx, action, userId, new InstagramPostUserRelationshipListener(
                listener));
    }

    @Override
    public <T> List<Photo> convertToPhotos(List<T> photoList) {
        List<Photo> newList = new ArrayList<Photo>();
        for (InstagramPhoto instaPhoto : (List<InstagramPhoto>) photoList) {
            try {
                Photo photo = new Photo(instaPhoto);
                newList.add(photo);
            } catch (Exception e) {
                ExceptionLogger.log(e);
            }
        }
        Photo.sortByCreateTime(newList);
        return newList;
    }

    @Override
    public List<Photostream> getAuthDefaultStreams(PhotoApp ctx) {
        // Signing in to Instagram adds exactly one stream, the self feed built from
        // InstagramSelfFeed's descriptor.
        List<Photostream> authStreams = new ArrayList<Photostream>();
        Photostream selfFeed =
                PhotostreamFactory.createPhotostream(ctx, InstagramSelfFeed.getJson());
        authStreams.add(selfFeed);
        return authStreams;
    }

    /**
     * Fixed token that subclasses pass on search requests made while the client is not signed in.
     */
    public String getDorrarixAccessToken() {
        return "YOUR_INSTAGRAM_ACCESS_TOKEN";
    }

    @Override
    public LoginFragment getLoginFragment(Context ctx, final AuthorizeListener listener) {
        LoginFragment loginFragment = mInstagram.createLoginFragment(ctx, listener);
        return loginFragment;
    }

    public String getNextUrl() {
        String nextUrl = null;
        if (mPhotoList != null && mPhotoList.size() > 0) {
            // Only the last photo's nextUrl is read; the result is null when mPhotoList is null or
            // empty.
            nextUrl = mPhotoList.get(mPhotoList.size() - 1).nextUrl;
            L.d("nexturl: %s", nextUrl);
        }
        return nextUrl;
    }

    public void init(String id, int nameRes, boolean authRequired, boolean canPaginate,
            boolean isStatic) {
        // Fixes the source to Instagram for every subclass that calls this.
        super.init(id, PhotoSource.Instagram, nameRes, authRequired, canPaginate, isStatic);
    }

    @Override
    public boolean isAuthenticated() {
        return mInstagram.isAuthenticated();

    }

    public void load(PhotoApp ctx) {
    }

    @Override
    public void logout() {
        mInstagram.logout();
    }

    @Override
    public boolean showCommentButton(PhotoApp app) {
        return false;
    }

    protected void updateInstagramPhotos(PhotoApp app) {
        // Refetches the client from PhotoAPIManager, replacing the one given to the constructor.
        mInstagram = PhotoAPIManager.getInstance(app).getInstagram();
    }

    protected static class InstagramGetComment implements CommentListener {
        /**
         * count is stored with the request and returned to the listener beside the results.
         */
        protected WeakReference<onListCommentsListener> mmListener;
        protected int mmCount;

        public InstagramGetComment(onListCommentsListener listener, int count) {
            mmListener = new WeakReference<onListCommentsListener>(listener);
            mmCount = count;
        }

        @Override
        public void onFailure(int status, String errorMsg, Exception e) {
            onListCommentsListener listener = mmListener.get();
            if (listener != null) {
                listener.onError(errorMsg);
            }
        }

        @Override
        public void onSuccess(List<InstagramComment> comments) {
            onListCommentsListener listener = mmListener.get();
            int count = mmCount;
            if (listener != null) {
                List<Comment> newList = new ArrayList<Comment>();
                // Every returned comment is converted; count sets no limit here.
                for (InstagramComment instaComment : comments) {
                    Comment comment = new Comment(instaComment);
                    newList.add(comment);
                }
                listener.onComplete(newList, count);
            }
        }

    }

    /**
     * Converts Instagram users who liked a photo into Like objects. The listener is held weakly,
     * so results are dropped once it is collected.
     */
    protected static class InstagramLikeListener implements UsersListener {
        /**
         * Same weak-reference pattern as InstagramGetComment, with count passed back to onComplete
         * untouched.
         */
        protected WeakReference<OnListLikesListener> mmListener;
        protected int mmCount;

        public InstagramLikeListener(OnListLikesListener listener, int count) {
            mmListener = new WeakReference<OnListLikesListener>(listener);
            mmCount = count;
        }

        @Override
        public void onFailure(int status, String errorMsg, Exception e) {
            OnListLikesListener listener = mmListener.get();
            if (listener != null) {
                listener.onError(errorMsg);
            }
        }

        @Override
        public void onSuccess(List<InstagramUser> users) {
            OnListLikesListener listener = mmListener.get();
            int count = mmCount;
            if (listener != null) {
                List<Like> likes = new ArrayList<Like>();
                for (InstagramUser instaUser : users) {
                    Like like = new Like(instaUser);
                    likes.add(like);
                }
                listener.onComplete(likes, count);
            }
        }

    }

    protected static class InstagramPhotoListener implements PhotoListener {

        /**
         * Both references are weak so a finished request cannot keep the stream or context alive.
         * If either has been collected, the response is ignored.
         */
        protected WeakReference<Context> mmCtx;
        protected WeakReference<InstagramPhotostream> mmParent;

        public InstagramPhotoListener(Context ctx, InstagramPhotostream parent) {
            mmCtx = new WeakReference<Context>(ctx);
            mmParent = new WeakReference<InstagramPhotostream>(parent);
        }

        @Override
        public void onFailure(int status, String errorMsg, Exception e) {
            L.d("errorMsg: %s", errorMsg);
            InstagramPhotostream parent = mmParent.get();
            if (parent != null) {
                // Both loading flags are cleared on any failure, so neither stays set after a
                // failed request. The exception may be null, since InstagramCurrentLocationPhotos
                // reports failures it raised itself with no exception.
                if (parent.mLoadListener != null) {
                    parent.mLoadListener.onFailure();
                }
                parent.mLoading = false;
                parent.mIsNextPageLoading = false;
                ExceptionLogger.log(e);
            }
        }

        @Override
        public void onSuccess(List<InstagramPhoto> photoList) {
            L.d();
            InstagramPhotostream parent = mmParent.get();
            if (parent != null) {
                Context ctx = mmCtx.get();
                if (ctx != null) {
                    // The flags are read before populatePhotos, so the sort decision reflects the
                    // state when the response arrived even if that call changes them.
                    boolean firstLoad = parent.mLoading;
                    boolean nextPageLoading = parent.mIsNextPageLoading;

                    parent.populatePhotos(ctx, photoList);

                    // Only a first load with no next-page request pending is re-sorted. For
                    // example, firstLoad true with nextPageLoading false sorts mPhotoList by
                    // creation time, while a response with nextPageLoading true is left as
                    // populatePhotos arranged it.
                    if (!firstLoad || nextPageLoading) {
                    } else {
                        Photo.sortByCreateTime(parent.mPhotoList);
                    }
                }
            }
        }
    }

    protected static class InstagramPostCommentListener implements PostCommentListener {
        protected WeakReference<OnCommentListener> mmListener;

        public InstagramPostCommentListener(OnCommentListener listener) {
            mmListener = new WeakReference<OnCommentListener>(listener);
        }

        @Override
        public void onFailure(int status, String errorMsg, Exception e) {
            OnCommentListener listener = mmListener.get();
            if (listener != null) {
                listener.onError(errorMsg);
            }
        }

        @Override
        public void onSuccess(boolean success, String content) {
            OnCommentListener listener = mmListener.get();
            if (listener != null) {
                listener.onComplete(success, content);
            }
        }

    }

    protected static class InstagramPostLikeListener implements LikesListener {
        protected WeakReference<OnLikeListener> mmListener;

        public InstagramPostLikeListener(OnLikeListener listener) {
            mmListener = new WeakReference<OnLikeListener>(listener);
        }

        @Override
        public void LikeResponse(boolean success) {
            // Success and failure go to different listener methods; once the listener is
            // collected, both are dropped.
            OnLikeListener listener = mmListener.get();
            if (listener != null) {
                listener.onComplete(success);
            }
        }

        @Override
        public void onFailure(int status, String errorMsg, Exception e) {
            OnLikeListener listener = mmListener.get();
            if (listener != null) {
                listener.onError(errorMsg);
            }
        }

    }

    protected static class InstagramPostUnLikeListener implements LikesListener {
        protected WeakReference<OnUnlikeListener> mmListener;

        public InstagramPostUnLikeListener(OnUnlikeListener listener) {
            mmListener = new WeakReference<OnUnlikeListener>(listener);
        }

        @Override
        public void LikeResponse(boolean success) {
            // Mirrors InstagramPostLikeListener but reports to an unlike listener.
            OnUnlikeListener listener = mmListener.get();
            if (listener != null) {
                listener.onComplete(success);
            }
        }

        @Override
        public void onFailure(int status, String errorMsg, Exception e) {
            OnUnlikeListener listener = mmListener.get();
            if (listener != null) {
                listener.onError(errorMsg);
            }
        }

    }

    protected static class InstagramPostUserRelationshipListener implements BooleanListener {
        protected WeakReference<OnFollowListener> mmListener;

        public InstagramPostUserRelationshipListener(OnFollowListener listener) {
            mmListener = new WeakReference<OnFollowListener>(listener);
        }

        @Override
        public void onFailure(int status, String errorMsg, Exception e) {
            OnFollowListener listener = mmListener.get();
            if (listener != null) {
                listener.onError(errorMsg);
                // The exception is logged only while the listener is still reachable; a failure
                // after collection is dropped without logging.
                ExceptionLogger.log(e);
            }
        }

        @Override
        public void onSuccess(boolean isSuccess) {
            OnFollowListener listener = mmListener.get();
            if (listener != null) {
                listener.onComplete(isSuccess);
            }
        }

    }

}
