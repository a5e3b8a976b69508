/*
 * Base photostream for Google+ sources: it keeps the Google+ client and one photo callback that
 * each subclass passes to its load and next-page requests, so results flow back into
 * populatePhotos. Static helpers fetch the shared client from PhotoAPIManager for sign-in, user,
 * logout and comment calls without needing a stream instance. Album and auto backup lookups list
 * the user's albums and turn entries into album streams through PhotostreamFactory, caching the
 * auto backup album id in a static field shared by all instances. Callback adapters hold their
 * targets weakly, so a result arriving after the target is gone is dropped.
 */
package dorrarix.dayframe.model.photostreams.googleplus;

import android.content.Context;

import dorrarix.dayframe.managers.PhotoAPIManager;
import dorrarix.dayframe.model.photostreams.Photostream;
import dorrarix.dayframe.model.photostreams.PhotostreamFactory;
import dorrarix.photos.PhotoApp;
import dorrarix.photos.base.LoginFragment;
import dorrarix.photos.callback.AuthorizeListener;
import dorrarix.photos.callback.PostCommentListener;
import dorrarix.photos.constant.PhotoSource;
import dorrarix.photos.googleplus.GooglePlusPhotos;
import dorrarix.photos.googleplus.callback.PhotoListener;
import dorrarix.photos.googleplus.model.GooglePlusPhoto;
import dorrarix.photos.model.Comment;
import dorrarix.photos.model.Photo;
import dorrarix.photos.model.User;
import dorrarix.util.ExceptionLogger;
import dorrarix.util.L;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Photostream for Google Plus photos
 */

public class GooglePlusPhotostream extends Photostream {

    // caches the auto backup album id so that later calls need no album list request
    public static String mAutoBackupId = null;
    /**
     * Client through which every request of this stream goes; subclasses call it directly.
     */
    protected GooglePlusPhotos mGooglePlus;

    /**
     * Created once per stream and reused for every page request, so its weak references always
     * point back to this stream.
     */
    protected PhotoListener mProcessPhotosCallback;

    public GooglePlusPhotostream(Context ctx, GooglePlusPhotos googlePlus, int nameRes,
            boolean authenticationRequired, boolean canPaginate, boolean isStatic, JSONObject settings) throws Exception {
        super(ctx, nameRes, authenticationRequired, canPaginate, isStatic, settings);

        mGooglePlus = googlePlus;
        // Passes this before construction finishes; the listener only stores a weak reference, so
        // nothing is called on the half-built stream.
        mProcessPhotosCallback = new GooglePlusPhotoListener(ctx, this);
    }

    /**
     * Skips the settings-based superclass constructor, so only the source is set here; name and
     * flags can be set later through init.
     */
    public GooglePlusPhotostream(Context ctx, GooglePlusPhotos googlePlus) {
        mSource = PhotoSource.GooglePlus;

        mGooglePlus = googlePlus;
        mProcessPhotosCallback = new GooglePlusPhotoListener(ctx, this);
    }

    public static void authorizeUser(Context appContext, PhotoApp app, OnAuthorizeListener authListener, boolean openDialog,
            String dialogTitle) {
        PhotoAPIManager apiMgr = PhotoAPIManager.getInstance(app);
        GooglePlusPhotos googlePlus = apiMgr.getGooglePlus();

        // The caller's listener is wrapped together with the dialog options before the client
        // starts authorization.
        googlePlus.authorizeUser(appContext, new AuthListener(appContext, authListener, openDialog, dialogTitle));
    }

    public static void getComments(final PhotoApp app, String photoUserId, String albumId, String photoId,
            final onListCommentsListener commentListener, int photoPosition) {

        L.d();
        PhotoAPIManager apiMgr = PhotoAPIManager.getInstance(app);
        L.d("userId: %s, albumId: %s, photoId: %s", photoUserId, albumId, photoId);
        GooglePlusPhotos googlePlus = apiMgr.getGooglePlus();

        try {
            // photoPosition travels with the request and comes back in onComplete, so the caller
            // can match the comments to the photo they were asked for.
            googlePlus.getCommments((Context) app, photoUserId, albumId, photoId, new GooglePlusGetComment(commentListener,
                    photoPosition));
        } catch (Exception e) {
            ExceptionLogger.log(e);
            e.printStackTrace();
            // Errors thrown while starting the request reach the same listener as asynchronous
            // ones, with the exception message as text.
            commentListener.onError(e.getMessage());
        }
    }

    public static JSONObject getStreamJson(String id) {
        // Subclass getJson methods add their own keys to this base object.
        return getStreamBaseJson(id, PhotoSource.GooglePlus);
    }

    public static User getUser(PhotoApp app) {
        PhotoAPIManager apiMgr = PhotoAPIManager.getInstance(app);
        GooglePlusPhotos googlePlus = apiMgr.getGooglePlus();

        // A new User wrapper is built on each call from the client's current user.
        return new User(googlePlus.getUser());
    }

    public static boolean isAuthenticated(PhotoApp app) {
        PhotoAPIManager apiMgr = PhotoAPIManager.getInstance(app);
        GooglePlusPhotos googlePlus = apiMgr.getGooglePlus();

        return googlePlus.isAuthenticated();
    }

    public static void logOut(PhotoApp app) {
        PhotoAPIManager apiMgr = PhotoAPIManager.getInstance(app);
        GooglePlusPhotos googlePlus = apiMgr.getGooglePlus();

        googlePlus.logout();
    }

    public static void postComment(final PhotoApp app, String photoUserId, String albumId, String photoId,
            final OnCommentListener commentListener, String comment) {

        L.d();
        PhotoAPIManager apiMgr = PhotoAPIManager.getInstance(app);
        GooglePlusPhotos googlePlus = apiMgr.getGooglePlus();

        try {
            // Success or failure arrives later through the wrapper, which passes on isSuccess and
            // the message.
            googlePlus.postCommments((Context) app, photoUserId, albumId, photoId, comment, new GooglePlusPostCommentListener(
                    commentListener));
        } catch (Exception e) {
            ExceptionLogger.log(e);
            e.printStackTrace();
            // As in getComments, a failure while starting the request is reported through onError.
            commentListener.onError(e.getMessage());
        }
    }

    @Override
    public void authorize(Context ctx, AuthorizeListener listener) {
        mGooglePlus.authorizeUser(ctx, listener);
    }

    @Override
    public <T> List<Photo> convertToPhotos(List<T> photoList) {
        List<Photo> photos = new ArrayList<Photo>();

        // Unchecked cast: callers must pass GooglePlusPhoto items. Null entries are skipped and an
        // entry whose Photo conversion throws is logged and skipped, so three inputs with one null
        // give at most two photos.
        for (GooglePlusPhoto photo : (List<GooglePlusPhoto>) photoList) {
            if (photo != null) {
                try {
                    photos.add(new Photo(photo));
                } catch (Exception e) {
                    ExceptionLogger.log(e);
                }
            }
        }

        return photos;
    }

    public void getAlbumStreams(final PhotoApp app, final PhotostreamsListener listener) {
        try {
            // On failure the error is only logged and the listener is not called; a null list is
            // likewise ignored.
            this.mGooglePlus.getAlbums((Context) app, new PhotoListener() {

                @Override
                public void onFailure(int status, String msg, Exception e) {
                    ExceptionLogger.log(e);
                }

                @Override
                public void onSuccess(List<GooglePlusPhoto> photoList) {
                    if (photoList != null) {
                        List<Photostream> albums = new ArrayList<Photostream>();

                        for (GooglePlusPhoto photo : photoList) {
                            try {
                                // Each album is described by id, title and count and built by the
                                // factory; an entry whose JSON fails is logged and left out.
                                albums.add(PhotostreamFactory.createPhotostream(app,
                                        GooglePlusAlbumPhotostream.getJson(photo.id, photo.title, photo.noOfPhotos)));
                            } catch (JSONException e) {
                                ExceptionLogger.log(e);
                                e.printStackTrace();
                            }
                        }

                        // Called once with every album that was built, which is an empty list when
                        // no album entries came back.
                        listener.onComplete(albums);
                    }
                }

            });
        } catch (Exception e) {
            ExceptionLogger.log(e);
            e.printStackTrace();
        }
    }

    @Override
    public List<Photostream> getAuthDefaultStreams(PhotoApp app) {
        List<Photostream> defaultStreams = new ArrayList<Photostream>();
        // Signing in adds just the home feed stream by default.
        defaultStreams.add(PhotostreamFactory.createPhotostream(app, GooglePlusHomeFeedPhotostream.getJson()));
        return defaultStreams;
    }

    public void getAutoBackupAlbum(final PhotoApp app, final PhotostreamListener listener) {
        try {
            // use the cached auto backup id if there is one instead of requesting the album list
            if (mAutoBackupId != null) {
                // The cached path has no count, so -1 is stored, which keeps isAlbumBlank false.
                listener.onComplete(PhotostreamFactory.createPhotostream(app,
                        GooglePlusAlbumPhotostream.getJson(mAutoBackupId, "Auto Backup", -1)));
            } else {
                this.mGooglePlus.getAlbums((Context) app, new PhotoListener() {

                    @Override
                    public void onFailure(int status, String msg, Exception e) {
                        ExceptionLogger.log(e);
                    }

                    @Override
                    public void onSuccess(List<GooglePlusPhoto> photoList) {
                        if (photoList != null) {
                            L.d("photoList.size(): %d", photoList.size());

                            for (GooglePlusPhoto photo : photoList) {
                                // Matched by title ignoring case; the first match wins and the
                                // loop stops, and with no match the listener is not called.
                                if (photo.title.equalsIgnoreCase("Auto Backup")) {
                                    L.d("has Auto Backup album");
                                    try {
                                        Photostream photostream = PhotostreamFactory.createPhotostream(app,
                                                GooglePlusAlbumPhotostream.getJson(photo.id, photo.title, photo.noOfPhotos));

                                        // cache the auto backup id for later calls
                                        GooglePlusPhotostream.mAutoBackupId = photo.id;

                                        // The id is cached only after the stream was built, so a
                                        // JSON failure leaves the cache empty and the next call
                                        // lists albums again.
                                        listener.onComplete(photostream);
                                    } catch (JSONException e) {
                                        ExceptionLogger.log(e);
                                        e.printStackTrace();
                                    }

                                    break;
                                }
                            }
                        }
                    }

                });
            }
        } catch (JSONException e) {
            // Catches a JSONException from building the cached stream's settings; the callback
            // handles its own.
            ExceptionLogger.log(e);
            e.printStackTrace();
        }
    }

    @Override
    public LoginFragment getLoginFragment(Context ctx, AuthorizeListener listener) {
        return mGooglePlus.createLoginFragment(ctx, listener);
    }

    /**
     * Returns the page token of the last loaded photo, or an empty string if no photos are loaded
     */
    public String getNextPageToken() {
        String token = "";
        if (mPhotoList != null && mPhotoList.size() > 0)
            token = mPhotoList.get(mPhotoList.size() - 1).nextPageToken;

        return token;
    }

    public int getStartIndex() {
        // 1-based index of the next photo, e.g. 25 photos loaded gives 26; unlike getNextPageToken
        // it expects mPhotoList to be non-null.
        return mPhotoList.size() + 1;
    }

    public void init(String sourceName, int nameRes, boolean authenticationRequired, boolean canPaginate,
            boolean isStatic) {
        // Fixes the source to Google+ so subclasses pass only the remaining settings.
        super.init(sourceName, PhotoSource.GooglePlus, nameRes, authenticationRequired, canPaginate, isStatic);
    }

    @Override
    public boolean isAuthenticated() {
        return mGooglePlus.isAuthenticated();
    }

    @Override
    public void logout() {
        mGooglePlus.logout();
    }

    @Override
    public boolean showLikeButton(PhotoApp app) {
        // Google+ streams never offer a like button.
        return false;
    }

    /**
     * Turns the results of a comment query into Comment objects; the listener is held weakly and
     * mmCount is the photo position handed back on completion.
     */
    protected static class GooglePlusGetComment implements PhotoListener {

        protected WeakReference<onListCommentsListener> mmListener;
        protected int mmCount;

        public GooglePlusGetComment(onListCommentsListener listener, int count) {
            mmListener = new WeakReference<onListCommentsListener>(listener);
            mmCount = count;
        }

        @Override
        public void onFailure(int status, String msg, Exception e) {
            onListCommentsListener listener = mmListener.get();

            if (listener != null) {
                listener.onError(msg);
            }
        }

        @Override
        public void onSuccess(List<GooglePlusPhoto> photoList) {
            onListCommentsListener listener = mmListener.get();
            int count = mmCount;
            // If the listener has been collected, the result is dropped silently.
            if (listener != null) {
                List<Comment> commentList = new ArrayList<Comment>();
                for (GooglePlusPhoto photo : photoList) {
                    // Each returned item is one comment, converted in order.
                    commentList.add(new Comment(photo));
                }
                listener.onComplete(commentList, count);
            }
        }

    }

    /**
     * Receives page results for the parent stream; both references are weak so a pending request
     * does not keep the stream or context alive.
     */
    protected static class GooglePlusPhotoListener implements PhotoListener {

        protected WeakReference<Context> mmCtx;
        protected WeakReference<GooglePlusPhotostream> mmParent;

        public GooglePlusPhotoListener(Context ctx, GooglePlusPhotostream parent) {
            mmCtx = new WeakReference<Context>(ctx);
            mmParent = new WeakReference<GooglePlusPhotostream>(parent);
        }

        @Override
        public void onFailure(int status, String msg, Exception e) {
            GooglePlusPhotostream parent = null;

            L.d();
            parent = mmParent.get();

            if (parent != null) {
                if (parent.mLoadListener != null)
                    parent.mLoadListener.onFailure();

                // Both loading flags are cleared so a later load or next-page call can start
                // again.
                parent.mLoading = false;
                parent.mIsNextPageLoading = false;

                ExceptionLogger.log(e);
            }
        }

        @Override
        public void onSuccess(List<GooglePlusPhoto> photoList) {
            GooglePlusPhotostream parent = null;
            parent = mmParent.get();
            Context ctx = null;

            if (parent != null) {
                ctx = mmCtx.get();
                // Photos are populated only while both the stream and the context are still alive;
                // otherwise the page is discarded.
                if (ctx != null) {
                    parent.populatePhotos(ctx, photoList);
                }
            }
        }

    }

    /**
     * Routes PostCommentListener callbacks to an OnCommentListener
     */
    protected static class GooglePlusPostCommentListener implements PostCommentListener {

        /**
         * Weak, so an outstanding post does not keep the caller alive.
         */
        protected WeakReference<OnCommentListener> mmListener;

        public GooglePlusPostCommentListener(OnCommentListener listener) {
            mmListener = new WeakReference<OnCommentListener>(listener);
        };

        @Override
        public void onFailure(int status, String msg, Exception e) {
            OnCommentListener listener = mmListener.get();
            if (listener != null) {
                // Only the message is passed on; the status and exception are not.
                listener.onError(msg);
            }
        }

        @Override
        public void onSuccess(boolean isSuccess, String msg) {
            OnCommentListener listener = mmListener.get();
            if (listener != null) {
                listener.onComplete(isSuccess, msg);
            }
        }

    }

}
