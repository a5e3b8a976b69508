package dorrarix.dayframe.model.photostreams.gallery;

import android.content.Context;

import dorrarix.dayframe.R;
import dorrarix.dayframe.model.photostreams.Photostream;
import dorrarix.photos.PhotoApp;
import dorrarix.photos.gallery.GalleryPhotos;
import dorrarix.util.ExceptionLogger;
import dorrarix.util.Util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Photostream for the videos in the device gallery
 */
public class GalleryVideos extends GalleryPhotostream {
    /**
     * True if the stream needs authentication
     */
    public final static boolean AUTHENTICATION_REQUIRED = false;

    /**
     * Unique identifier for this stream
     */
    public final static String ID = GalleryVideos.class.getSimpleName();

    /**
     * String resource id that is used for stream's name
     */
    public final static int NAME_RES = R.string.video_gallery;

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
    public GalleryVideos(Context ctx, GalleryPhotos photos, JSONObject json) throws Exception {
        // Unlike the album stream there is no fromJson step; the stream carries no album name or
        // path of its own.
        super(ctx, photos, NAME_RES, AUTHENTICATION_REQUIRED, CAN_PAGINATE, STATIC, json);
        
        // set the device ID if its not set yet
        if(mDeviceId == null)
        {
            // This static mDeviceId is separate from the other streams' fields and is set by the
            // first GalleryVideos constructed; getJson before that writes a null deviceId.
            mDeviceId = Util.getUniqueDeviceId(ctx);
        }
        
        mIsAlbum = true;
    }
    
    /**
     * Returns a JSONObject that describes the gallery videos photostream.
     * 
     * @return
     * @throws JSONException
     */
    public static JSONObject getJson() throws JSONException
    {
        // ID is the simple class name, so renaming the class changes the id of stored streams.
        JSONObject json = getStreamJson(ID);
        json.put("deviceId", mDeviceId);
        
        return json;
    }

    @Override
    public String getNameResource(Context ctx) {
        // The name always comes from the resource, since this stream has no album name.
        return ctx.getString(mNameRes);
    }
    
    @Override
    public JSONObject toJson() {
        JSONObject json = super.toJson();
        try {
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
            // The key has only the base fields and deviceId, so all video streams on one device
            // share one key.
            json.put("deviceId", mDeviceId);
        } catch (JSONException e) {
            ExceptionLogger.log(e);
            e.printStackTrace();
        }
        
        return json;
    }

    /**
     * This stream always holds videos.
     */
    @Override
    public boolean isContainVideos() {
        return true;
    }
    
    @Override
    public void load(PhotoApp ctx, OnPhotoFeedListener listener) {
        super.load(ctx, listener);
        // The cast assumes the PhotoApp passed in is also a Context; results arrive through the
        // same listener used for photos.
        mGallery.getVideosList((Context) ctx, mProcessPhotosCallback);
    }
}
