package dorrarix.photos.volley;

import android.graphics.Bitmap;

import dorrarix.photos.IPhotoApiManager;
import dorrarix.photos.PhotoApp;
import dorrarix.photos.constant.PhotoSource;
import dorrarix.photos.thumbnails.ThumbnailType;
import dorrarix.util.ExceptionLogger;
import dorrarix.util.L;
import dorrarix.util.Util;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.LocalEnabledImageLoader;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.NetworkImageView;

public class DorrarixLocalEnabledImageLoader extends LocalEnabledImageLoader {
    protected PhotoApp       mApp;
    protected ThumbnailType  mThumbType;

    public DorrarixLocalEnabledImageLoader(PhotoApp app, RequestQueue queue,
                                          ImageLoader.ImageCache imageCache, ThumbnailType thumbType) {
        super(queue, imageCache);
        this.mApp       = app;
        this.mThumbType = thumbType;
    }

    /**
     * Returns the rotated copy when rotation succeeds and recycles the input, so callers must not
     * touch the passed bitmap afterwards.
     */
    public static Bitmap getBitmap(Bitmap bitmap, String path) {
        L.d("path: %s", path);

        Bitmap rotatedBitmap = null;
        try {
            int degrees = Util.getImageRotationDegrees(path);
            if(degrees != 0) {
                rotatedBitmap = Util.rotateBitmap(bitmap, degrees);
                if(rotatedBitmap != null) {
                    bitmap.recycle();
                    bitmap = null;
                }
            }
        } catch(Exception ex) {
            // On any failure the unrotated input is returned.
            ExceptionLogger.log(ex);
        }

        return rotatedBitmap == null ? bitmap : rotatedBitmap;
    }

    /**
     * Issues a bitmap request through the associated {@link RequestQueue}.
     *
     * @param requestUrl          The url of the remote image
     * @param imageListener       The listener to call when the remote image is loaded
     * @param maxWidth            The maximum width to return in the ImageContainer
     * @param maxHeight           The maximum height to return in the ImageContainer
     * @param expireTime          Time in ms after which the cached entry is stale; when non-zero the memory cache is bypassed
     * @param apiManager          API manager of the current source. Ok to be null.
     * @param source              PhotoSource  Ok to be null.
     * @param loadImageListener   LoadImageListener. Ok to be null.
     * @return ImageContainer that contains all of the relevant request information.
     */
    public ImageContainer get(String requestUrl, ImageListener imageListener,
                              int maxWidth, int maxHeight, long expireTime, IPhotoApiManager apiManager,
                              PhotoSource source, NetworkImageView.OnImageLoadListener loadImageListener) {

        // only fulfill requests that were initiated from the main thread.
        throwIfNotOnMainThread();

        // The key includes size, so the same URL at two sizes is fetched and cached separately.
        final String cacheKey = getCacheKey(requestUrl, maxWidth, maxHeight);

        // Try to look up the request in the cache of remote images.
        Bitmap cachedBitmap = mCache.getBitmap(cacheKey);
        // A non-zero expiry skips the memory cache so the request path can apply its staleness
        // rule.
        if (cachedBitmap != null && expireTime == 0) {
            // Return the cached bitmap.
            ImageContainer container =
                    new ImageContainer(this, cachedBitmap, requestUrl, null, null);
            // The listener fires synchronously here with isImmediate true, before this method
            // returns.
            imageListener.onResponse(container, true);
            return container;
        }

        // The bitmap did not exist in the cache, fetch it!
        ImageContainer imageContainer =
                new ImageContainer(this, null, requestUrl, cacheKey, imageListener);

        // Update the caller to let them know that they should use the default bitmap.
        imageListener.onResponse(imageContainer, true);

        // Check to see if a request is already in-flight.
        BatchedImageRequest request = mInFlightRequests.get(cacheKey);
        // Requests for the same key share one network call; later callers just join the batch.
        if (request != null) {
            // If it is, add this request to the list of listeners.
            request.addContainer(imageContainer);
            return imageContainer;
        }

        // The request is not already in flight. Send the new request to the network and
        // track it.
        Request<?> newRequest =
                getImageRequest(requestUrl, cacheKey, maxWidth, maxHeight, expireTime,
                        apiManager, source, loadImageListener);

        // Registered as in flight only after enqueuing; both happen on the main thread, so no
        // duplicate request slips in.
        mRequestQueue.add(newRequest);
        mInFlightRequests.put(cacheKey,
                new BatchedImageRequest(newRequest, imageContainer));
        return imageContainer;
    }

    /**
     * Makes a new local-enabled request for the given URL.
     */
    public Request<?> getImageRequest(final String requestUrl, final String cacheKey, int maxWidth,
                                      int maxHeight, long expireTime, IPhotoApiManager apiManager,
                                      final PhotoSource source, final NetworkImageView.OnImageLoadListener imageLoadListener) {

        ImageRequest imageRequest = new DorrarixLocalEnabledImageRequest(mApp, requestUrl,
                new Response.Listener<Bitmap>() {
                    @Override
                    public void onResponse(Bitmap bitmap) {
                        try {
                            // Only local Gallery and Folder images are EXIF-rotated; remote
                            // sources are used as decoded.
                            if(PhotoSource.Gallery.equals(source) ||
                                PhotoSource.Folder.equals(source)) {
                                bitmap = Util.rotateBitmapWithExif(bitmap, requestUrl);
                            }

                            // Any exception is logged and reported as an error, so waiting
                            // containers for this key still get a response.
                            onGetImageSuccess(cacheKey, bitmap);
                        } catch(Exception ex) {
                            L.e("problem getting image response - cacheKey: %s", cacheKey);
                            ExceptionLogger.log("cacheKey: ", cacheKey);
                            ExceptionLogger.log(ex);
                            onGetImageError(cacheKey, new VolleyError(ex));
                        }
                    }
                }, maxWidth, maxHeight, Bitmap.Config.RGB_565, expireTime, apiManager,
                source, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // The loader's error handling runs before the view's own error listener.
                        onGetImageError(cacheKey, error);
                        if (imageLoadListener != null) {
                            imageLoadListener.onError(error);
                        }
                    }
                });

        // 10 s initial timeout, 2 retries, backoff 1.5: timeouts grow 10 s, 15 s, 22.5 s.
        DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy(10000, 2, 1.5f);
        imageRequest.setRetryPolicy(retryPolicy);
        return imageRequest;
    }

    @Override
    public Request<?> getImageRequest(String requestUrl, String cacheKey, int maxWidth,
                                      int maxHeight, NetworkImageView.OnImageLoadListener imageLoadListener) {
        // Without expiry, API manager or source: no Dropbox headers and no rotation.
        return getImageRequest(requestUrl, cacheKey, maxWidth, maxHeight, 0, null,
                null, imageLoadListener);
    }
}
