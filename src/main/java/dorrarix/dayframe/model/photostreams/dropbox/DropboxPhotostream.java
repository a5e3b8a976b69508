/*
 * Represents the Dropbox photos of one folder as a Photostream and wraps the Dropbox API for
 * authorization, user lookup and JSON persistence. A load asks the API for the photo list of
 * mPath. The result comes back asynchronously to DropboxPhotoListener, which passes it to the
 * inherited populatePhotos or reports a failure to the load listener. The folder path is what the
 * stream writes to and reads from JSON. The Camera Uploads folder entry, once found, is cached in
 * a static field shared by all instances. The static helpers reach the API through the
 * PhotoAPIManager singleton rather than through an instance.
 */
package dorrarix.dayframe.model.photostreams.dropbox;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import dorrarix.dayframe.R;
import dorrarix.dayframe.managers.PhotoAPIManager;
import dorrarix.dayframe.model.photostreams.Photostream;
import dorrarix.photos.PhotoApp;
import dorrarix.photos.base.LoginFragment;
import dorrarix.photos.callback.AuthorizeListener;
import dorrarix.photos.constant.PhotoSource;
import dorrarix.photos.dropbox.DropboxPhotos;
import dorrarix.photos.dropbox.callback.OnEntryListListener;
import dorrarix.photos.dropbox.callback.PhotoListener;
import dorrarix.photos.dropbox.model.DropboxPhoto;
import dorrarix.photos.model.Photo;
import dorrarix.photos.model.User;
import dorrarix.util.ExceptionLogger;
import dorrarix.util.L;

import com.dropbox.client2.DropboxAPI;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.json.JSONException;
import org.json.JSONObject;

public class DropboxPhotostream extends Photostream {
    public static final String ID = "DropboxPhotostream";
    public static final boolean CAN_PAGINATE = false;
    public static final int NAME_RES = R.string.dropbox_photos;
    public static final boolean AUTHENTICATION_REQUIRED = true;
    public static final boolean STATIC = false;
    /**
     * Static, so the first successful getCameraUpload lookup serves every Dropbox stream
     * afterwards.
     */
    protected static DropboxAPI.Entry mCameraUploadEntry = null;
    protected DropboxPhotos mDropboxPhotos;
    protected PhotoListener mProcessPhotosCallback;
    /**
     * Folder whose photos this stream shows; null when the stream is created without JSON or
     * without a "path" key.
     */
    protected String mPath;

    public interface OnCameraUploadListener {
        public void onResult(DropboxAPI.Entry entry);
    }

    /**
     * The path is read from the JSON before the id is set, and the id is then reset to the plain
     * ID whatever the JSON held, so a path-qualified id comes only from setFolderPath. The photo
     * listener is created once here and reused by every load.
     */
    public DropboxPhotostream(Context appContext, DropboxPhotos dropboxPhotos, JSONObject jsonStream) throws Exception {
        this.mDropboxPhotos = dropboxPhotos;
        this.mProcessPhotosCallback = new DropboxPhotoListener(appContext, this);

        if (jsonStream != null) {
            fromJson(jsonStream);
        }

        mId = ID;
        mSource = PhotoSource.Dropbox;
        init(mId, NAME_RES, AUTHENTICATION_REQUIRED, CAN_PAGINATE, STATIC);
    }

    public void authorize(Context appContext, Fragment fragment, AuthorizeListener listener) {
        mDropboxPhotos.authorizeUser(appContext, fragment, listener);
    }

    @Override
    public void authorize(Context appContext, AuthorizeListener listener) {
        mDropboxPhotos.authorizeUser(appContext, listener);
    }

    public void authorizeCallback(Intent data) {
        mDropboxPhotos.authorizeCallback(data);
    }

    @JsonIgnore
    public DropboxPhotos getPhotoAPI() {
        return mDropboxPhotos;
    }

    public void init(String id, int nameRes, boolean isAppAuthenticationRequired, boolean canPaginate, boolean isStatic) {
        super.init(id, PhotoSource.Dropbox, nameRes, isAppAuthenticationRequired, canPaginate, isStatic);
    }

    @Override
    public void logout() {
        mDropboxPhotos.logout();
    }

    @Override
    public boolean isAuthenticated() {
        return mDropboxPhotos.isAuthenticated();
    }

    public void load(PhotoApp app) {
        // does nothing
    }

    @Override
    public void load(PhotoApp app, OnPhotoFeedListener listener) {
        super.load(app, listener);

        // The request is asynchronous; results arrive at mProcessPhotosCallback, not as a return
        // value.
        mDropboxPhotos.getPhotoList(mPath, mProcessPhotosCallback);
    }

    /**
     * Requires mPhotoList to be non-null; for example, 20 loaded photos give 21.
     */
    public int getStartIndex() {
        return mPhotoList.size() + 1;
    }

    @Override
    public boolean showCommentButton(PhotoApp app) {
        return false;
    }

    @Override
    public boolean showLikeButton(PhotoApp app) {
        return false;
    }

    public String getFolderPath() {
        return mPath;
    }

    /**
     * Holds the context and the stream weakly, so a successful result that arrives after either
     * has been collected is dropped without notifying anyone.
     */
    protected static class DropboxPhotoListener implements PhotoListener {
        protected WeakReference<Context> mmCtx;
        protected WeakReference<DropboxPhotostream> mmParent;

        public DropboxPhotoListener(Context ctx, DropboxPhotostream aParent) {
            this.mmCtx = new WeakReference<Context>(ctx);
            this.mmParent = new WeakReference<DropboxPhotostream>(aParent);
        }

        @Override
        public void onSuccess(List<DropboxPhoto> mediaList) {
            DropboxPhotostream parent = mmParent.get();

            if (parent != null) {
                Context ctx = mmCtx.get();

                if (ctx != null) {
                    parent.populatePhotos(ctx, mediaList);
                }
            }
        }

        /**
         * Notifies the load listener only if one is set, but clears both loading flags either way.
         */
        @Override
        public void onFailure(int statusCode, String errorMsg, Exception e) {
            DropboxPhotostream parent = mmParent.get();

            if (parent != null) {
                if (parent.mLoadListener != null)
                    parent.mLoadListener.onFailure();
                parent.mLoading = false;
                parent.mIsNextPageLoading = false;
                L.d("errorMsg: %s", errorMsg);
                ExceptionLogger.log(e);
            }
        }
    }

    /**
     * Reads the user from the shared manager's Dropbox API, not from any stream instance.
     */
    @JsonIgnore
    public static User getUser(PhotoApp app) {
        DropboxPhotos dropbox = getDropboxPhotos(app);
        return new User(dropbox.getUser());
    }

    public User getUser() {
        return new User(mDropboxPhotos.getUser());
    }

    /**
     * Each item must be a DropboxPhoto, or the cast throws. Each item is stamped with the current
     * API user before conversion, which changes the caller's objects. An item whose Photo
     * constructor throws is logged and skipped, so the result can be shorter than the input.
     */
    @Override
    public <T> List<Photo> convertToPhotos(List<T> media) {
        List<Photo> photoList = new ArrayList<Photo>();
        for (DropboxPhoto dropbox : (List<DropboxPhoto>) media) {
            dropbox.mUser = mDropboxPhotos.getUser();
            try {
                Photo photo = new Photo(dropbox);
                photoList.add(photo);
            } catch (Exception e) {
                ExceptionLogger.log(e);
            }
        }

        // Sorting applies only to folders whose path contains "Camera Uploads". A null path is not
        // sorted.
        if (mPath != null && mPath.contains("Camera Uploads"))
            Photo.sortByCreateTime(photoList);

        return photoList;
    }

    public int getNextPage() {
        return getNextPage(mPhotoList);
    }

    /**
     * The next page is the last photo's page plus one, so a last page of 3 gives 4; a null or
     * empty list gives 1.
     */
    public int getNextPage(List<Photo> photoList) {
        return photoList != null && photoList.size() > 0 ? photoList.get(photoList.size() - 1).page + 1 : 1;
    }

    /**
     * isOnLike and comment are not used here; they are passed unchanged to listener.onComplete
     * together with ctx and the result. A failure passes on only the message and logs the
     * exception.
     */
    public static void authorizeUser(final Context ctx, PhotoApp app, final OnAuthorizeListener listener, final boolean isOnLike, final String comment) {
        DropboxPhotos apiDropbox = getDropboxPhotos(app);
        apiDropbox.authorizeUser(ctx, new AuthorizeListener() {
            @Override
            public void onSuccess(boolean isAuthenticated) {
                listener.onComplete(ctx, isAuthenticated, isOnLike, comment);
            }

            @Override
            public void onFailure(int statusCode, String errorMsg, Exception e) {
                listener.onError(errorMsg);
                ExceptionLogger.log(e);
            }
        });
    }

    public static void authorizeUserCallback(PhotoApp app, Intent data) {
        DropboxPhotos apiDropbox = getDropboxPhotos(app);
        apiDropbox.authorizeCallback(data);
    }

    @Override
    public LoginFragment getLoginFragment(Context ctx, AuthorizeListener listener) {
        return mDropboxPhotos.createLoginFragment(ctx, listener);
    }

    public static void logOut(PhotoApp app) {
        DropboxPhotos apiDropbox = getDropboxPhotos(app);
        apiDropbox.logout();
    }

    public static boolean isAuthenticated(PhotoApp app) {
        DropboxPhotos apiDropbox = getDropboxPhotos(app);
        return apiDropbox.isAuthenticated();
    }

    public static DropboxPhotos getDropboxPhotos(PhotoApp app) {
        final PhotoAPIManager apiManager = PhotoAPIManager.getInstance(app);
        return apiManager.getDropbox();
    }

    /**
     * Only "path" is read; a missing key leaves mPath as it was.
     */
    public void fromJson(JSONObject jsonStream) throws JSONException {
        if (jsonStream.has("path")) {
            mPath = jsonStream.getString("path");
        }
    }

    /**
     * Also changes the id to ID + "=" + path, so "/Photos" gives "DropboxPhotostream=/Photos" and
     * streams for different folders get different ids.
     */
    public void setFolderPath(String folderPath) {
        mPath = folderPath;
        setId(DropboxPhotostream.ID + "=" + mPath);
    }

    /**
     * Returns the text after the last "/", so "/Photos/Trip" gives "Trip" and a trailing slash
     * gives an empty string. Null, empty or slash-free paths come back unchanged.
     */
    public String getFolderName() {
        String folderName = getFolderPath();
        if (!TextUtils.isEmpty(folderName) && folderName.contains("/"))
            folderName = folderName.substring(folderName.lastIndexOf("/") + 1);
        return folderName;
    }

    /**
     * Builds the stored form without an instance: the base JSON for ID and Dropbox, plus "path"
     * when one is given.
     */
    public static JSONObject getJson(String folderPath) throws JSONException {
        JSONObject jsonStream = getStreamBaseJson(ID, PhotoSource.Dropbox);

        if (folderPath != null)
            jsonStream.put("path", folderPath);

        return jsonStream;
    }

    @Override
    public JSONObject toJson() {
        JSONObject jsonObject = super.toJson();

        try {
            // Written alongside the base fields so that fromJson can restore the folder.
            jsonObject.put("path", mPath);
        } catch (JSONException e) {
            ExceptionLogger.log(e);
            e.printStackTrace();
        }

        return jsonObject;
    }

    @Override
    public JSONObject toJsonForKey() {
        JSONObject jsonObject = super.toJsonForKey();

        try {
            // The path is lowercased for the key, so folders whose paths differ only in case share
            // one key. A null path leaves the key without a path, as in toJson.
            jsonObject.put("path", mPath != null ? mPath.toLowerCase() : null);
        } catch (JSONException e) {
            ExceptionLogger.log(e);
            e.printStackTrace();
        }

        return jsonObject;
    }

    @Override
    public String getNameResource(Context context) {
        String name = getFolderName();

        // Falls back to the generic Dropbox name when there is no folder name, for example with a
        // null path or with "/", which yields an empty name.
        if (TextUtils.isEmpty(name))
            name = context.getResources().getString(R.string.dropbox_photos);
        return name;
    }

    /**
     * A cached entry is returned at once on the calling thread; otherwise the root folder list is
     * searched by name, ignoring case. If that list is null or has no match, the listener is never
     * called, while a failed request reports null.
     */
    public void getCameraUpload(final OnCameraUploadListener listener) {

        L.d("isEntryAvailable: %s", mCameraUploadEntry);

        if (mCameraUploadEntry != null) {
            listener.onResult(mCameraUploadEntry);
        } else {
            mDropboxPhotos.getFolders("/", new OnEntryListListener() {
                @Override
                public void onSuccess(List<DropboxAPI.Entry> list) {
                    if (list != null) {
                        for (DropboxAPI.Entry entry : list) {
                            if (entry.fileName().equalsIgnoreCase("Camera Uploads")) {
                                // Cache the entry for later calls.
                                L.d("cameraUpload found....");
                                mCameraUploadEntry = entry;
                                listener.onResult(entry);
                                break;
                            }
                        }
                    }
                }

                @Override
                public void onFailure(int statusCode, String errorMsg, Exception e) {
                    listener.onResult(null);
                }
            });
        }
    }


    /**
     * True only after some getCameraUpload call has found the folder.
     */
    public static boolean isCamUploadAvailable() {
        return mCameraUploadEntry != null;
    }
}
