package dorrarix.dayframe.model.photostreams.gallery;

import android.content.Context;

import dorrarix.dayframe.R;
import dorrarix.dayframe.model.photostreams.Photostream;
import dorrarix.photos.PhotoApp;
import dorrarix.photos.gallery.GalleryPhotos;
import dorrarix.util.ExceptionLogger;
import dorrarix.util.L;
import dorrarix.util.Util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is a wrapper class for Gallery Albums, it loads photos based on the album name
 */
public class GalleryAlbumPhotos extends GalleryPhotostream {
    protected String mAlbumName;
    /**
     * True if the stream needs authentication
     */
    public final static boolean AUTHENTICATION_REQUIRED = false;

    /**
     * Unique identifier for this stream
     */
    public final static String ID = "GalleryAlbumPhotos";

    /**
     * String resource id that is used for stream's name
     */
    public final static int NAME_RES = R.string.photo_gallery;

    /**
     * True if stream can load additional pages
     */
    public final static boolean CAN_PAGINATE = false;

    /**
     * True if the user can modify this stream.
     */
    public final static boolean STATIC = false;

    /**
     * This is used to identify the device that this photostream is on.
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
    public GalleryAlbumPhotos(Context ctx, GalleryPhotos photos, JSONObject json) throws Exception {
        // The album name is read by fromJson only after super returns, so it is null during the
        // base constructor.
        super(ctx, photos, NAME_RES, AUTHENTICATION_REQUIRED, CAN_PAGINATE, STATIC, json);
        
        fromJson(json);
        // set the device ID if its not set yet
        if(mDeviceId == null)
        {
            // This static mDeviceId hides the one in FolderPhotostream and is filled by the first
            // GalleryAlbumPhotos constructed; getJson before that writes a null deviceId.
            mDeviceId = Util.getUniqueDeviceId(ctx);
        }
        
        mIsAlbum = true;
    }
    
    /**
     * Returns a JSONObject that describes a gallery album photostream for the given album name.
     * 
     * @return
     * @throws JSONException 
     */
    public static JSONObject getJson(String albumName) throws JSONException
    {
        JSONObject json = getStreamJson(ID);
        json.put("albumName", albumName);
        json.put("deviceId", mDeviceId);
        
        return json;
    }

    @Override
    public String getNameResource(Context ctx) {
        // Falls back to the stream's name resource when no album name was stored.
        return (mAlbumName != null) ? mAlbumName : ctx.getString(mNameRes);
    }
    
    
    
    @Override
    public JSONObject toJson() {
        JSONObject json = super.toJson();
        try {
            json.put("albumName", mAlbumName);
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
            // The album name is lowercased so keys ignore case; a null album name is left out.
            json.put("albumName", mAlbumName != null ? mAlbumName.toLowerCase() : null);
            json.put("deviceId", mDeviceId);
        } catch (JSONException e) {
            ExceptionLogger.log(e);
            e.printStackTrace();
        }
        
        return json;
    }
    
    protected void fromJson(JSONObject json) throws JSONException {
        if (json.has("albumName")) {
            mAlbumName = json.getString("albumName");
        }
    }
    
    @Override
    public void load(PhotoApp ctx, OnPhotoFeedListener listener) {
        super.load(ctx, listener);
        L.d("mAlbumName: %s", mAlbumName);
        // The cast assumes the PhotoApp passed in is also a Context.
        mGallery.getPhotoListFromAlbum((Context) ctx, mAlbumName, mProcessPhotosCallback);
    }
}
