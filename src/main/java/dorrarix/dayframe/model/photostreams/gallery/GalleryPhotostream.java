package dorrarix.dayframe.model.photostreams.gallery;

import android.content.Context;

import dorrarix.dayframe.model.photostreams.Photostream;
import dorrarix.dayframe.model.photostreams.PhotostreamFactory;
import dorrarix.photos.PhotoApp;
import dorrarix.photos.callback.AuthorizeListener;
import dorrarix.photos.constant.PhotoSource;
import dorrarix.photos.gallery.GalleryPhotos;
import dorrarix.photos.gallery.callback.AlbumListener;
import dorrarix.photos.gallery.callback.PhotoListener;
import dorrarix.photos.gallery.model.GalleryAlbum;
import dorrarix.photos.gallery.model.GalleryPhoto;
import dorrarix.photos.model.Photo;
import dorrarix.util.ExceptionLogger;
import dorrarix.util.L;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *  PhotoStream type for loading images from the device gallery.
 */
public class GalleryPhotostream extends Photostream {
    protected GalleryPhotos mGallery;
    protected PhotoListener mProcessPhotosCallback;

    /**
     * Constructor used by Factory
     * 
     * @param gallery
     */
    public GalleryPhotostream(Context ctx, GalleryPhotos gallery) {
        // This constructor skips the base constructor that takes json, so only the source, gallery
        // and callback are set here.
        mSource = PhotoSource.Gallery;
        this.mGallery = gallery;
        // The listener holds this stream weakly so a pending gallery query does not keep it alive.
        mProcessPhotosCallback = new GalleryPhotoListener(ctx, this);
    }
    
    /**
     * Shared constructor logic
     * 
     * @param ctx
     * @param gallery
     * @param nameResourceId
     * @param isAuthRequired
     * @param canPaginate
     * @param isStatic
     * @param json
     * @throws Exception 
     */
    public GalleryPhotostream(Context ctx, GalleryPhotos gallery, int nameResourceId, boolean isAuthRequired, boolean canPaginate, boolean isStatic, JSONObject json) throws Exception {
        super(ctx, nameResourceId, isAuthRequired, canPaginate, isStatic, json);
        
        mGallery = gallery;
        mProcessPhotosCallback = new GalleryPhotoListener(ctx, this);
    }
    
    public void getAlbumList(final PhotoApp ctx, final PhotostreamsListener listener)
    {
        mGallery.getAlbumList((Context) ctx, new AlbumListener()
        {

            @Override
            public void onFailure(int statusCode, String errorMsg, Exception e)
            {   
                // Failures are logged and the listener completes with null, not an empty list: an
                // empty list would make the caller drop every album from the playlists.
                ExceptionLogger.log(e);
                listener.onComplete(null);
            }

            @Override
            public void onSuccess(List<GalleryAlbum> albumList)
            {
                // A null album list also leaves the listener uncalled.
                if(albumList != null)
                {
                    List<Photostream> result = new ArrayList<Photostream>();
                    for(GalleryAlbum album : albumList) 
                    {
                        try
                        {
                            // Each album becomes its own GalleryAlbumPhotos stream; an album whose
                            // json fails is logged and left out.
                            result.add(PhotostreamFactory.createPhotostream(ctx, GalleryAlbumPhotos.getJson(album.name)));
                        }
                        catch (JSONException e)
                        {
                            ExceptionLogger.log(e);
                            e.printStackTrace();
                        }
                    }
                    listener.onComplete(result);
                }
                
            }
            
        });
    }

    /**
     * Returns the base JSONObject for a gallery photostream with the given id.
     * 
     * @return
     */
    public static JSONObject getStreamJson(String id)
    {
        return getStreamBaseJson(id, PhotoSource.Gallery);
    }

    /**
     * Gallery photos need no authorization, so this does nothing
     */
    @Override
    public void authorize(Context ctx, AuthorizeListener callback) {
    }

    /**
     * No-op
     */
    public void load(PhotoApp ctx) {
 
    }


    public void init(String id, int nameId, boolean authenticationRequired, boolean canPaginate, boolean isStatic) {
        super.init(id, PhotoSource.Gallery, nameId, authenticationRequired, canPaginate, isStatic);
    }
    
    /**
     * This determines if the user is authenticated, not needed for Gallery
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
        mGallery.logout();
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
        // The unchecked cast holds only for GalleryPhoto items; other types fail with
        // ClassCastException outside the try.
        List<GalleryPhoto> galleryPhotos = (List<GalleryPhoto>)(List)photos;
        for (GalleryPhoto photo : galleryPhotos) {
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
    
    protected static class GalleryPhotoListener implements PhotoListener {
        protected WeakReference<Context> mmCtx;
        protected WeakReference<GalleryPhotostream> mmParent;

        public GalleryPhotoListener(Context ctx, GalleryPhotostream parent) {
            mmCtx = new WeakReference<Context>(ctx);
            mmParent = new WeakReference<GalleryPhotostream>(parent);
        }

        @Override
        public void onFailure(int errorCode, String errorMsg, Exception e) {
            L.d();
            GalleryPhotostream parent = mmParent.get();
            if (parent != null) {
                if (parent.mLoadListener != null) {
                    parent.mLoadListener.onFailure();
                }
                // Both loading flags are cleared so a later load is not blocked by this failed
                // one.
                parent.mLoading = false;
                parent.mIsNextPageLoading = false;
                ExceptionLogger.log(e);
            }
        }

        @Override
        public void onSuccess(List<GalleryPhoto> photoList) {
            GalleryPhotostream parent = mmParent.get();
            if (parent != null) {
                Context ctx = mmCtx.get();
                // Photos are delivered only while both the stream and its context are still
                // reachable.
                if (ctx != null) {
                    parent.populatePhotos(ctx, photoList);
                }
            }
        }
    };
}
