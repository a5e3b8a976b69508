package dorrarix.dayframe.network;

import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import dorrarix.dayframe.DayFrameAppImpl;
import dorrarix.dayframe.managers.cast.CastManager;
import dorrarix.photos.IPhotoApiManager;
import dorrarix.photos.PhotoApp;
import dorrarix.photos.constant.PhotoSource;
import dorrarix.photos.thumbnails.Thumbnail;
import dorrarix.photos.thumbnails.ThumbnailManager;
import dorrarix.photos.thumbnails.ThumbnailType;
import dorrarix.photos.thumbnails.exceptions.ImageTooSmallException;
import dorrarix.photos.volley.DorrarixLocalEnabledImageLoader;
import dorrarix.util.ExceptionLogger;
import dorrarix.util.L;
import dorrarix.util.Util;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Local gallery and folder photos are loaded from local thumbnails in batches on the main thread;
 * other sources go through the parent loader.
 */
public class DayframeImageLoader extends DorrarixLocalEnabledImageLoader {

  /** Handler to the main thread. */
  protected final Handler mLocalHandler = new Handler(Looper.getMainLooper());

  /** Runnable for in-flight response delivery. */
  protected Runnable mLocalRunnable;
  
  /** The local containers with their request urls; one url may stand on several pages. */
  protected final HashMap<ImageContainer, String> mLocalContainers = new HashMap<ImageContainer, String>();

  /** The views' load listeners mapped by request url, told when a local thumbnail fails. */
  protected final HashMap<String, NetworkImageView.OnImageLoadListener> mLocalLoadListeners = new HashMap<String, NetworkImageView.OnImageLoadListener>();
  
  /**
   * DayframeImageLoader's constructor 
   * @param app: PhotoApp, the PhotoApp instance
   * @param queue: The RequestQueue to use for making image requests.
   * @param imageCache: The cache to use as an L1 cache.
   * @param type: The ThumbnailType to use
   */
  public DayframeImageLoader(PhotoApp app, RequestQueue queue, ImageCache imageCache, ThumbnailType type) {
  
    super(app, queue, imageCache, type);
  }

  /**
   * Queues a container for a local image and, if none is pending, posts a delayed runnable on the
   * main thread that loads the thumbnails of all queued containers.
   * 
   * @param requestUrl url of the request.
   * @param container container with the response.
   */
  protected void batchLocalResponse(final String requestUrl, final ImageContainer container) {
    
    // Add the given response to the set of responses
    mLocalContainers.put(container, requestUrl);
    
    // If we don't have a response delivery runnable posted, post one
    if (mLocalRunnable == null) {
      // Only one runnable is pending at a time; requests arriving before it runs join the same
      // batch.
      mLocalRunnable = new Runnable() {
        @Override
        public void run() {
          L.d();

          // Load a thumbnail for each queued local image
          for (Map.Entry<ImageContainer, String> entry : mLocalContainers.entrySet()) {
            ImageContainer currContainer = entry.getKey();
            
            // A container without a listener cannot report a result, so it is skipped.
            if (currContainer.mListener == null) {
              L.w("skipping container, mListener is null");
              continue;
            }
            
            Thumbnail t = null;
            try {
              // If getThumbnail returns null, the log line throws, the exception is logged, and
              // the null check below reports an error to the listener.
              t = new ThumbnailManager(mApp.getApplicationContext()).getThumbnail(entry.getValue(), mThumbType, DayFrameAppImpl.getStaticCastManager().isConnected(), false);
              L.d("Got thumbnail: %s", t.file.getAbsoluteFile());
            } catch (ImageTooSmallException e) {
              // Image is too small, just use the original image
              t = new Thumbnail(new File(entry.getValue()), Util.rotateBitmapWithExif(BitmapFactory.decodeFile(entry.getValue()), entry.getValue()));
            } catch (Exception e) {
              ExceptionLogger.log(e);
              e.printStackTrace();
            }
           
            // Any failure, thrown or a missing bitmap, ends in onErrorResponse so the listener is
            // always answered; the view's load listener is told too.
            if (t == null || t.bitmap == null) {
              VolleyError error = new VolleyError("Couldn't create local thumbnail");
              currContainer.mListener.onErrorResponse(error);
              if (mLocalLoadListeners.get(entry.getValue()) != null) {
                mLocalLoadListeners.get(entry.getValue()).onError(error);
              }
              continue;
            }
            
            currContainer.mBitmap = t.bitmap;
            // The false flag marks this as the final, asynchronous response carrying the bitmap.
            currContainer.mListener.onResponse(currContainer, false);
          }
          
          // Clear out the container map
          mLocalContainers.clear();
          mLocalLoadListeners.clear();
          // Clearing the runnable reference after the map lets the next request start a new batch.
          mLocalRunnable = null;
        }
      };
      mLocalHandler.postDelayed(mLocalRunnable, mBatchResponseDelayMs); 
    }   
  }
  
  /**
   * Returns the container for the image. Local photos (gallery and folder sources) get an empty
   * container at once and their thumbnail in a later batch; other sources use the parent loader.
   * 
   * @param requestUrl: The url of the image.
   * @param listener: The listener to receive the bitmap response.
   * @param maxWidth: The maximum width to return.
   * @param maxHeight: The maximum height to return.
   * @param photoId: The id of the photo.
   * @param photoApiManager: The photo api manager.
   * @param photoSource: The photo source.
   * @param loadListener: An optional load listener.
   * 
   * @return The ImageContainer for the request.
   */
  @Override
  public ImageContainer get(String requestUrl, ImageListener listener, int maxWidth, int maxHeight, long photoId, IPhotoApiManager photoApiManager, PhotoSource photoSource, NetworkImageView.OnImageLoadListener loadListener) {

    // The batching relies on the main thread, so calls from other threads are refused.
    throwIfNotOnMainThread();
    
    ImageContainer container;
    if (PhotoSource.Gallery.equals(photoSource) || PhotoSource.Folder.equals(photoSource)) {

      L.d("Photo is local, attempting to get thumbnail...");
      
      // Create a container without a bitmap yet.
      container = new ImageContainer(this, null /*bitmap*/, requestUrl, null, listener);
      
      // Notify the listener right away; the bitmap follows in the batch
      listener.onResponse(container, true);
      
      mLocalLoadListeners.put(requestUrl, loadListener);
      batchLocalResponse(requestUrl, container);
      
    } else {    
      container = super.get(requestUrl, listener, maxWidth, maxHeight, photoId, photoApiManager, photoSource, loadListener);      
    }
    
    return container;
  }

  /** Returns an instance of the castmanager */
  protected CastManager getCastManager() {
    return DayFrameAppImpl.getStaticCastManager();
  }
  
  /** Runnable for local response thumbnail creation */
  public static class GetThumbnailRunnable implements Runnable {

    private PhotoApp app; 
    private ThumbnailType thumbType; 
    private String requestUrl;
    private ImageContainer imageContainer;
    
    public GetThumbnailRunnable(PhotoApp app, ThumbnailType t, String requestUrl, ImageContainer imageContainer) {
      this.app = app; 
      this.thumbType = t; 
      this.requestUrl = requestUrl;
      this.imageContainer = imageContainer;
    }
    
    @Override
    public void run() {
      
      L.d("batchLocalResponse");

      if (imageContainer.mListener == null) {
        L.w("skipping container, mListener is null");
        return;
      }
      
      Thumbnail t = null;
      try {
        t = new ThumbnailManager(app.getApplicationContext()).getThumbnail(requestUrl, thumbType, DayFrameAppImpl.getStaticCastManager().isConnected(), false);
        L.d("Got thumbnail: %s", t.file.getAbsoluteFile());
      } catch (Exception e) {
        ExceptionLogger.log(e);
        e.printStackTrace();
      }
              
      if (t == null || t.bitmap == null) {
        imageContainer.mListener.onErrorResponse(new VolleyError("Couldn't create local thumbnail"));
        return;
      }
      
      imageContainer.mBitmap = t.bitmap;
      imageContainer.mListener.onResponse(imageContainer, false);
    }
    
  }
}
