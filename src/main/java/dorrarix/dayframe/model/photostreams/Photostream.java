package dorrarix.dayframe.model.photostreams;

import android.content.Context;

import dorrarix.dayframe.global.DayFrameConstants;
import dorrarix.dayframe.managers.PhotosCacheManager;
import dorrarix.photos.PhotoApp;
import dorrarix.photos.base.LoginFragment;
import dorrarix.photos.base.PhotoAPI;
import dorrarix.photos.callback.AuthorizeListener;
import dorrarix.photos.constant.PhotoSource;
import dorrarix.photos.model.Comment;
import dorrarix.photos.model.Like;
import dorrarix.photos.model.Photo;
import dorrarix.util.ExceptionLogger;

import com.android.volley.toolbox.NetworkImageView;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of every photostream: a named list of photos from one source, loaded page by page.
 * A stream is saved as JSON ("id" is its class name, "source" the code of its source) and
 * rebuilt from it by PhotostreamFactory. The photo cache (PhotosCacheManager) writes only the
 * members marked with JsonProperty: the photo list and the time of the last load attempt.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Photostream {
    /**
     * Photos asked for per page unless a stream says otherwise.
     */
    public static final int DEFAULT_PAGE_SIZE = 50;

    /**
     * A stream counts as stale this long after its last update.
     */
    public static final int DEFAULT_LOAD_OFFSET = 15 * 60 * 1000;

    /**
     * The class name from the stream JSON; part of the key.
     */
    protected String mId;
    protected PhotoSource mSource;
    protected int mNameRes;
    protected boolean mAuthenticationRequired;
    protected boolean mCanPaginate;
    protected boolean mIsStatic;
    protected boolean mIsAlbum;

    protected List<Photo> mPhotoList;
    protected int mSelectedPhotoIndex;

    protected Photostream.OnPhotoFeedListener mLoadListener;
    protected boolean mLoading;
    protected boolean mIsNextPageLoading;
    protected boolean mLoaded;
    protected boolean mPaginationEnd;
    protected boolean mIsAddPhotosOnUpdate;

    protected Date mLastUpdated;
    protected Date mLastUpdatedAttempt;

    public Photostream() {
    }

    /**
     * Takes the id and source from the stream JSON (see getStreamBaseJson); the subclass reads
     * its own keys from the same JSON afterwards.
     */
    public Photostream(Context context, int nameRes, boolean authenticationRequired,
            boolean canPaginate, boolean isStatic, JSONObject streamInfo) throws Exception {
        // getString throws when "id" or "source" is absent, so a stream without them is never
        // built.
        String id = streamInfo.getString("id");
        PhotoSource source = PhotoSource.fromString(streamInfo.getString("source"));
        init(id, source, nameRes, authenticationRequired, canPaginate, isStatic);
    }

    public void init(String id, PhotoSource source, int nameRes, boolean authenticationRequired,
            boolean canPaginate, boolean isStatic) {
        mId = id;
        mSource = source;
        mNameRes = nameRes;
        mAuthenticationRequired = authenticationRequired;
        mCanPaginate = canPaginate;
        mIsStatic = isStatic;
    }

    /**
     * The JSON every stream starts from: {"id": <class name>, "source": <source code>}.
     */
    public static JSONObject getStreamBaseJson(String id, PhotoSource source) {
        JSONObject json = new JSONObject();
        try {
            json.put("id", id);
            // org.json drops a key put with a null value, so a stream with no source saves without
            // "source" and the JSON constructor cannot rebuild it.
            json.put("source", source != null ? source.getCode() : null);
        } catch (JSONException e) {
            // A null id makes put throw; the JSON is returned without it.
            ExceptionLogger.log(e);
            e.printStackTrace();
        }
        return json;
    }

    /**
     * True when the API object of the source has a signed-in account.
     */
    public static boolean isAuthenticated(PhotoSource source, PhotoApp app) {
        PhotoAPI api = PhotostreamFactory.getPhotoAPI(app, source);
        // A source with no API object counts as not signed in.
        return api != null && api.isAuthenticated();
    }

    /*
     * Overridden by the streams
     */

    public <T> List<Photo> convertToPhotos(List<T> photoList) {
        return new ArrayList<Photo>();
    }

    /**
     * Marks the stream as loading; the subclass then asks its API for the first page and hands
     * the result to populatePhotos.
     */
    public void load(PhotoApp app, Photostream.OnPhotoFeedListener listener) {
        mLoadListener = listener;
        mLoading = true;
        // Cleared so populatePhotos treats the result as a first page, even if a next-page load
        // was pending.
        mIsNextPageLoading = false;
        // Stamped before the request, so it records failed attempts as well.
        mLastUpdatedAttempt = new Date();
    }

    /**
     * Marks the stream as loading its next page; the subclass then asks its API for it.
     */
    public void loadNextPage(PhotoApp app, Photostream.OnPhotoFeedListener listener) {
        mLoadListener = listener;
        // mLoading is left as it is; populatePhotos clears both flags.
        mIsNextPageLoading = true;
        mLastUpdatedAttempt = new Date();
    }

    public void authorize(Context context, AuthorizeListener listener) {
    }

    public boolean isAuthenticated() {
        return false;
    }

    public void logout() {
    }

    public LoginFragment getLoginFragment(Context context, AuthorizeListener listener) {
        return null;
    }

    /**
     * The streams added for a source once the user signs in to it.
     */
    public List<Photostream> getAuthDefaultStreams(PhotoApp app) {
        return new ArrayList<Photostream>();
    }

    /**
     * The display name of the stream.
     */
    public String getNameResource(Context context) {
        return context.getString(mNameRes);
    }

    public int getPageSize() {
        return DEFAULT_PAGE_SIZE;
    }

    public boolean isContainVideos() {
        return false;
    }

    public void setIcon(PhotoApp app, NetworkImageView icon) {
        icon.setImageUrl(null, app.getImageLoader());
    }

    public void setDefaultResIcon(PhotoApp app, NetworkImageView icon) {
        icon.setDefaultImageResId(getIconResource((Context) app));
    }

    /**
     * Photos from the device have no comments or likes.
     */
    public boolean showCommentButton(PhotoApp app) {
        // A stream with no source shows neither button.
        return mSource != null && !mSource.isLocal();
    }

    public boolean showLikeButton(PhotoApp app) {
        return mSource != null && !mSource.isLocal();
    }

    public JSONObject toJson() {
        return getStreamBaseJson(mId, mSource);
    }

    /**
     * The JSON the key is made from; streams add the keys that tell two streams of one class
     * apart.
     */
    public JSONObject toJsonForKey() {
        return getStreamBaseJson(mId, mSource);
    }

    /*
     * Used by the streams
     */

    /**
     * Converts the API's photos and hands them on: a first load replaces the list (or, after
     * setIsAddPhotosOnUpdate(true), puts the new photos in front of it), a next page is appended.
     */
    public <T> void populatePhotos(Context context, List<T> photoList) {
        List<Photo> photos = convertToPhotos(photoList);
        // A null conversion counts as an empty page.
        if (photos == null) {
            photos = new ArrayList<Photo>();
        }
        Photostream.OnPhotoFeedListener listener = mLoadListener;

        if (mIsNextPageLoading) {
            int added = 0;
            if (mPhotoList == null) {
                mPhotoList = new ArrayList<Photo>();
            }
            for (Photo photo : photos) {
                // Relies on Photo.equals; photos repeated across pages are skipped and not
                // counted. Example: a page of 50 with 3 already listed gives added = 47.
                if (!mPhotoList.contains(photo)) {
                    mPhotoList.add(photo);
                    added++;
                }
            }
            mIsNextPageLoading = false;
            mLoading = false;
            mLoaded = true;
            if (listener != null) {
                listener.onNextPagePopulated(added);
                listener.onPopulated(this);
            }
        } else {
            // New photos go in front. Example: list [A, B] and result [C, A] give [C, A, B].
            if (mIsAddPhotosOnUpdate && mPhotoList != null) {
                List<Photo> newList = new ArrayList<Photo>();
                for (Photo photo : photos) {
                    if (!mPhotoList.contains(photo)) {
                        newList.add(photo);
                    }
                }
                newList.addAll(mPhotoList);
                mPhotoList = newList;
            } else {
                mPhotoList = photos;
                // Only a full replace clears the end of pagination; prepending keeps it.
                mPaginationEnd = false;
            }
            // The prepend mode lasts for one update only.
            mIsAddPhotosOnUpdate = false;
            // Set for first loads only; a next page leaves it as it was.
            mLastUpdated = new Date();
            mLoading = false;
            mLoaded = true;
            if (listener != null) {
                listener.onPopulated(this);
            }
        }
    }

    public void setId(String id) {
        mId = id;
    }

    /*
     * Used from outside
     */

    /**
     * A stable key: the MD5 of toJsonForKey(), in hex.
     */
    public String getKey() {
        // Depends only on toJsonForKey, never on the photos; MD5 gives 16 bytes, so 32 hex
        // characters.
        String json = toJsonForKey().toString();
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] hash = digest.digest(json.getBytes("UTF-8"));
            StringBuilder key = new StringBuilder();
            for (byte b : hash) {
                // The mask keeps negative bytes as two hex digits instead of a sign-extended int.
                key.append(String.format("%02x", b & 0xff));
            }
            return key.toString();
        } catch (Exception e) {
            ExceptionLogger.log(e);
            // If hashing fails, the JSON text itself serves as the key.
            return json;
        }
    }

    public String getId() {
        return mId;
    }

    public PhotoSource getPhotoSource() {
        return mSource;
    }

    public int getIconResource(Context context) {
        return DayFrameConstants.getIconResId(mSource);
    }

    @JsonProperty("photoList")
    public List<Photo> getPhotoList() {
        return mPhotoList;
    }

    @JsonProperty("photoList")
    public void setPhotoList(List<Photo> photos) {
        mPhotoList = photos;
    }

    public int listSize() {
        return mPhotoList != null ? mPhotoList.size() : 0;
    }

    public boolean isPopulated() {
        return mPhotoList != null && mPhotoList.size() > 0;
    }

    /**
     * Drops the photos of later pages, keeping the first page.
     */
    public void removeExtraPhotos() {
        if (mPhotoList != null && mPhotoList.size() > getPageSize()) {
            // Copied out of the subList view so the old list can go. Example: 120 photos with page
            // size 50 keep 50, and pagination can run again.
            mPhotoList = new ArrayList<Photo>(mPhotoList.subList(0, getPageSize()));
            mPaginationEnd = false;
        }
    }

    public int getSelectedPhotoIndex() {
        return mSelectedPhotoIndex;
    }

    public void setSelectedPhotoIndex(int index) {
        mSelectedPhotoIndex = index;
    }

    public boolean isLoaded() {
        return mLoaded;
    }

    public boolean isLoading() {
        return mLoading;
    }

    public boolean isNextPageLoading() {
        return mIsNextPageLoading;
    }

    public boolean isPaginationEnd() {
        return mPaginationEnd;
    }

    public void setPaginationEnd(boolean end) {
        mPaginationEnd = end;
    }

    public boolean canPaginate() {
        return mCanPaginate;
    }

    public boolean isStatic() {
        return mIsStatic;
    }

    public boolean isAlbum() {
        return mIsAlbum;
    }

    public boolean isAuthenticationRequired() {
        return mAuthenticationRequired;
    }

    /**
     * In milliseconds: 15 * 60 * 1000 = 900,000, that is, fifteen minutes.
     */
    public int getLoadOffset() {
        return DEFAULT_LOAD_OFFSET;
    }

    public Date getLastUpdated() {
        return mLastUpdated;
    }

    public void setLastUpdated(long time) {
        mLastUpdated = new Date(time);
    }

    @JsonProperty("lastUpdatedAttempt")
    public Date getLastUpdatedAttempt() {
        return mLastUpdatedAttempt;
    }

    @JsonProperty("lastUpdatedAttempt")
    public void setLastUpdatedAttempt(long time) {
        // Takes milliseconds, the form Jackson writes dates in by default, so the cached value
        // reads back through this setter.
        mLastUpdatedAttempt = new Date(time);
    }

    /**
     * Writes the photo list to the cache in the background.
     */
    public void cacheStream(Context context) {
        new PhotosCacheManager(context).savePhotostream(this);
    }

    public void removeOnLoadListener() {
        mLoadListener = null;
    }

    public void setPhotoFeedListener(Photostream.OnPhotoFeedListener listener) {
        mLoadListener = listener;
    }

    public void setIsAddPhotosOnUpdate(boolean add) {
        mIsAddPhotosOnUpdate = add;
    }

    /**
     * Two streams are equal when their keys are.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Photostream)) {
            return false;
        }
        // The MD5 is recomputed on every call; changing a field toJsonForKey uses changes the hash
        // of a stream already in a set or map.
        return getKey().equals(((Photostream) o).getKey());
    }

    @Override
    public int hashCode() {
        return getKey().hashCode();
    }

    /**
     * The toJson() text; PlaylistManager saves it and rebuilds the stream from it.
     */
    @Override
    public String toString() {
        return toJson().toString();
    }

    /*
     * Listeners
     */

    /**
     * Hands the result of a sign-in to an OnAuthorizeListener, with the two values the caller
     * wants back.
     */
    public static class AuthListener implements AuthorizeListener {
        protected Context mContext;
        protected OnAuthorizeListener mListener;
        protected boolean mFlag;
        protected String mValue;

        public AuthListener(Context context, OnAuthorizeListener listener, boolean flag, String value) {
            mContext = context;
            mListener = listener;
            mFlag = flag;
            mValue = value;
        }

        @Override
        public void onSuccess(boolean isAuthorized) {
            if (mListener != null) {
                // The flag and value are handed back unchanged as the liked and type arguments.
                mListener.onComplete(mContext, isAuthorized, mFlag, mValue);
            }
        }

        @Override
        public void onFailure(int statusCode, String errorMsg, Exception e) {
            if (mListener != null) {
                mListener.onError(errorMsg);
            }
            // Logged even when no listener is set.
            ExceptionLogger.log(e);
        }
    }

    public interface OnAuthorizeListener {
        public void onComplete(Context context, boolean isSuccess, boolean liked, String type);

        public void onError(String error);
    }

    public interface OnCommentListener {
        public void onComplete(boolean isSuccess, String id);

        public void onError(String error);
    }

    public interface OnFollowListener {
        public void onComplete(boolean isFollowed);

        public void onError(String error);
    }

    public interface OnUnfollowListener {
        public void onComplete(boolean isUnfollowed);

        public void onError(String error);
    }

    public interface OnLikeListener {
        public void onComplete(boolean isLiked);

        public void onError(String error);
    }

    public interface OnUnlikeListener {
        public void onComplete(boolean isComplete);

        public void onError(String error);
    }

    public interface OnListLikesListener {
        public void onComplete(List<Like> likes, int count);

        public void onError(String error);
    }

    public interface onListCommentsListener {
        public void onComplete(List<Comment> comments, Integer count);

        public void onError(String error);
    }

    public interface OnPhotoFeedListener {
        public void onPopulated(Photostream stream);

        public void onNextPagePopulated(int imageCount);

        public void onFailure();
    }

    public interface PhotostreamListener {
        public void onComplete(Photostream photostream);
    }

    public interface PhotostreamsListener {
        public void onComplete(List<Photostream> streams);
    }
}
