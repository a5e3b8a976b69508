package dorrarix.dayframe.model.photostreams.folder;

import android.content.Context;
import android.text.TextUtils;

import dorrarix.dayframe.R;
import dorrarix.dayframe.managers.PhotoAPIManager;
import dorrarix.dayframe.model.photostreams.Photostream;
import dorrarix.photos.PhotoApp;
import dorrarix.photos.callback.AuthorizeListener;
import dorrarix.photos.constant.PhotoSource;
import dorrarix.photos.folder.FolderPhotos;
import dorrarix.photos.folder.callback.PhotoListener;
import dorrarix.photos.folder.model.FolderPhoto;
import dorrarix.photos.model.Photo;
import dorrarix.util.ExceptionLogger;
import dorrarix.util.L;
import dorrarix.util.Util;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *  PhotoStream file type for loading images from folders.
 */
public class FolderPhotostream extends Photostream {
    protected FolderPhotos mFolderPhotos;
    protected PhotoListener mProcessPhotosCallback;
    protected String mPath;

    /**
     * True if the stream needs authentication
     */
    public final static boolean AUTHENTICATION_REQUIRED = false;

    /**
     * Unique identifier for this stream
     */
    public final static String ID = "FolderPhotostream";

    /**
     * String resource id that is used for stream's name
     */
    public final static int NAME_RES = R.string.photos;

    /**
     * True if stream can load additional pages
     */
    public final static boolean CAN_PAGINATE = false;

    /**
     * True if the user can modify this stream.
     */
    public final static boolean STATIC = false;

    /**
     * This is used to identify the device that this folder photostream is on.
     */
    protected static String mDeviceId = null;

    /**
     * Shared constructor logic
     * 
     * @param ctx
     * @param photos
     * @param json
     * @throws Exception 
     */
    public FolderPhotostream(Context ctx, FolderPhotos photos, JSONObject json) throws Exception {
        // The base constructor receives the raw json; the path is read only afterwards by
        // fromJson, so mPath is still null while super runs.
        super(ctx, NAME_RES, AUTHENTICATION_REQUIRED, CAN_PAGINATE, STATIC, json);
        
        mFolderPhotos = photos;
        // The listener holds this stream weakly, so a pending folder read does not keep a
        // discarded stream alive.
        mProcessPhotosCallback = new FolderPhotoListener(ctx, this);
        fromJson(json);
        
        // set the device ID if its not set yet
        if(mDeviceId == null)
        {
            // mDeviceId is static and shared by every folder stream, so only the first constructed
            // stream sets it and getJson called before any construction writes a null deviceId.
            mDeviceId = Util.getUniqueDeviceId(ctx);
        }
    }
    
    public static FolderPhotos getFolderPhotos(PhotoApp app)
    {
        return PhotoAPIManager.getInstance(app).getFolder();
    }

    /**
     * Returns a JSONObject that describes a folder photostream for the given path.
     * 
     * @return
     * @throws JSONException 
     */
    public static JSONObject getJson(String path) throws JSONException
    {
        // deviceId comes from the static field, which stays null until some FolderPhotostream has
        // been constructed.
        JSONObject json = getStreamBaseJson(ID, PhotoSource.Folder);
        json.put("path", path);
        json.put("deviceId", mDeviceId);
        
        return json;
    }

    /**
     * Folder photos need no authorization, so this does nothing
     */
    @Override
    public void authorize(Context ctx, AuthorizeListener callback) {
    }

    /**
     * No-op
     */
    public void load(PhotoApp ctx) {
 
    }

    @Override
    public void load(PhotoApp ctx, OnPhotoFeedListener listener) {
        // The base load runs first so its state is in place before the folder read can call back.
        super.load(ctx, listener);
        mFolderPhotos.getPhotoList(mPath, mProcessPhotosCallback);
    }

    /**
     * This returns the position of the next set of photos to be loaded
     * 
     * @return
     */
    public int getNextPage(List<Photo> photos) {
        // Pages are counted from 1; an empty or null list gives 1, and a list whose last photo has
        // page 3 gives 4.
        int position = 1;
        if (photos != null && photos.size() > 0) {
            position = photos.get(photos.size() - 1).page + 1;
        }
        return position;
    }


    public void init(String id, int nameId, boolean authenticationRequired, boolean canPaginate, boolean isStatic) {
        super.init(id, PhotoSource.Folder, nameId, authenticationRequired, canPaginate, isStatic);
    }
    
    /**
     * This returns the next page of photos to be loaded
     * 
     * @return
     */
    public int getNextPage() {
        return getNextPage(mPhotoList);
    }

    /**
     * This determines if the user is authenticated
     * 
     * @return
     */
    @Override
    public boolean isAuthenticated() {
        return false;
    }

    /**
     * Logout of the current photo API
     */
    @Override
    public void logout() {
        mFolderPhotos.logout();
    }

    /**
     * @return the mPath
     */
    public String getFolderPath() {
        return mPath;
    }

    public String getFolderName()
    {
        String path = getFolderPath();
        // Only the segment after the last slash is returned, so "/sdcard/DCIM" gives "DCIM"; a
        // path ending in "/" gives an empty string, and a path with no slash is returned
        // unchanged.
        if (!TextUtils.isEmpty(path) && path.contains("/"))
        {
            int n = path.lastIndexOf("/");
            return path.substring(n + 1);
        }
        
        return path;
    }

    /**
     * This takes in a list specific PhotoModel objects, and converts those objects to the more 
     * generic Photo class.
     * 
     * @param photos
     */
    @Override
    @SuppressWarnings("unchecked")
    public <T extends Object> List<Photo> convertToPhotos(List<T> photos) {
        List<Photo> photoList = new ArrayList<Photo>();
        // The unchecked cast holds only if the caller passes FolderPhoto items; any other element
        // type fails with ClassCastException inside the loop, outside the try.
        List<FolderPhoto> folderPhotos = (List<FolderPhoto>)(List)photos;
        for (FolderPhoto photo : folderPhotos) {
            try {
                // A photo that fails to convert is logged and skipped, so the result can be
                // shorter than the input.
                photoList.add(new Photo(photo));
            } catch (Exception e) {
                ExceptionLogger.log(e);
            }
        }

        return photoList;
    }
    
    public int getStartIndex() {
        // One-based index of the next photo: with 10 photos loaded this returns 11.
        return mPhotoList.size() + 1;
    }
    
    @Override
    public String getNameResource(Context ctx) {
        String name = getFolderName();
        // An empty folder name, such as from a trailing slash, falls back to the generic photos
        // string.
        if (!TextUtils.isEmpty(name))
        {
            return name;
        }
        
        return ctx.getResources().getString(R.string.photos);
    }
    
    @Override
    public JSONObject toJson() {
        JSONObject json = super.toJson();
        try {
            json.put("path", mPath);
            json.put("deviceId", mDeviceId);
        } catch (JSONException e) {
            ExceptionLogger.log(e);
            e.printStackTrace();
        }
        
        return json;
    }
    
    @Override
    public JSONObject toJsonForKey()
    {
        JSONObject json = super.toJsonForKey();
        try {
            // The key form lowercases the path so paths differing only in case give the same key;
            // this throws NullPointerException if mPath was never set.
            json.put("path", mPath.toLowerCase());
            json.put("deviceId", mDeviceId);
        } catch (JSONException e) {
            ExceptionLogger.log(e);
            e.printStackTrace();
        }
        
        return json;
    }
    
    protected void fromJson(JSONObject json) throws JSONException {
        // A missing "path" key leaves mPath unchanged rather than clearing it.
        if (json.has("path")) {
            mPath = json.getString("path");
        }
    }
    
    protected static class FolderPhotoListener implements PhotoListener {
        protected WeakReference<Context> mmCtx;
        protected WeakReference<FolderPhotostream> mmParent;

        public FolderPhotoListener(Context ctx, FolderPhotostream parent) {
            mmCtx = new WeakReference<Context>(ctx);
            mmParent = new WeakReference<FolderPhotostream>(parent);
        }

        @Override
        public void onFailure(int errorCode, String errorMsg, Exception e) {
            // The stream may have been collected before the callback arrives; then the failure is
            // dropped without logging.
            FolderPhotostream parent = mmParent.get();
            if (parent != null) {
                if (parent.mLoadListener != null) {
                    parent.mLoadListener.onFailure();
                }
                // Both loading flags are cleared so a later load is not blocked by this failed
                // one.
                parent.mLoading = false;
                parent.mIsNextPageLoading = false;
                L.d("errorMsg: %s", errorMsg);
                ExceptionLogger.log(e);
            }
        }

        @Override
        public void onSuccess(List<FolderPhoto> photoList) {
            FolderPhotostream parent = mmParent.get();
            if (parent != null) {
                Context ctx = mmCtx.get();
                // Photos are delivered only while both the stream and its context are still
                // reachable; otherwise the result is dropped.
                if (ctx != null) {
                    parent.populatePhotos(ctx, photoList);
                }
            }
        }
    };
     
    public void setFolderPath(String path) {
        mPath = path;
        // The id embeds the path, so streams for different folders get distinct ids.
        setId(FolderPhotostream.ID + "=" + mPath);
    }

}
