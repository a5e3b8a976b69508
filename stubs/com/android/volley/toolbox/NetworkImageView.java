/*
 * Stand-in for the app's forked Volley NetworkImageView (not served by any registry): same name as
 * the stock com.mcxiaoke.volley:library:1.0.19 class, which it shadows on the class path. Written
 * from its callers and subclasses (dorrarix.photos.volley.PhotoApiNetworkImageView,
 * AvatarNetworkImageView, StaggeredImageView, dorrarix.ui.RoundedNetworkImageView,
 * FaceAwareNetworkImageView, dorrarix.dayframe.view.PhotoView). Compared with the stock view, the
 * request is made by the overridable getContainer(boolean), the url, loader and an
 * OnImageLoadListener are open to subclasses, and that listener is told when an image is shown,
 * fails to load or is removed.
 */
package com.android.volley.toolbox;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;

import com.android.volley.DefaultImageError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader.ImageContainer;
import com.android.volley.toolbox.ImageLoader.ImageListener;

/**
 * Handles fetching an image from a URL as well as the life-cycle of the
 * associated request.
 */
public class NetworkImageView extends ImageView {
    /** The URL of the network image to load */
    protected String mUrl;

    /**
     * Resource ID of the image to be used as a placeholder until the network image is loaded.
     */
    private int mDefaultImageId;

    /** Local copy of the ImageLoader. */
    protected ImageLoader mImageLoader;

    /** Current ImageContainer. (either in-flight or finished) */
    private ImageContainer mImageContainer;

    /** Told when an image is shown or fails to load; may be null. */
    protected OnImageLoadListener mImageListener;

    /**
     * Listener for what happens to the view's image: it was shown, it failed to load, or it was
     * removed (the url was cleared, or the view left its window). When the url is cleared and
     * the view has a default image, it reports a {@link DefaultImageError} instead: it shows that
     * image, which is not a failed load.
     */
    public interface OnImageLoadListener {
        public void onImageLoaded();
        public void onError(VolleyError error);
        public void onImageRemoved();
    }

    public NetworkImageView(Context context) {
        this(context, null);
    }

    public NetworkImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NetworkImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Sets URL of the image that should be loaded into this view. Note that calling this will
     * immediately either set the cached image (if available) or the default image specified by
     * {@link NetworkImageView#setDefaultImageResId(int)} on the view.
     *
     * NOTE: If applicable, {@link NetworkImageView#setDefaultImageResId(int)} should be called
     * prior to calling this function.
     *
     * @param url The URL that should be loaded into this ImageView.
     * @param imageLoader ImageLoader that will be used to make the request.
     */
    public void setImageUrl(String url, ImageLoader imageLoader) {
        mUrl = url;
        mImageLoader = imageLoader;
        // The URL has potentially changed. See if we need to load it.
        loadImageIfNecessary(false);
    }

    public void setOnImageLoadedListener(OnImageLoadListener listener) {
        mImageListener = listener;
    }

    /**
     * Sets the default image resource ID to be used for this view until the attempt to load it
     * completes.
     */
    public void setDefaultImageResId(int defaultImage) {
        mDefaultImageId = defaultImage;
    }

    /**
     * Drops this view's interest in its in-flight request (the request is cancelled when no one
     * else waits for it). The image is requested again on the next layout pass.
     */
    public void cancleRequest() {
        if (mImageContainer != null) {
            mImageContainer.cancelRequest();
            mImageContainer = null;
        }
    }

    /**
     * Asks the loader for the image at mUrl, at most the size of this view.
     * @param isInLayoutPass True if this was invoked from a layout pass, false otherwise.
     */
    protected ImageContainer getContainer(boolean isInLayoutPass) {
        return mImageLoader.get(mUrl, new LoadImageListener(this, isInLayoutPass), getWidth(),
                getHeight(), mImageListener);
    }

    /**
     * Loads the image for the view if it isn't already loaded.
     * @param isInLayoutPass True if this was invoked from a layout pass, false otherwise.
     */
    void loadImageIfNecessary(final boolean isInLayoutPass) {
        int width = getWidth();
        int height = getHeight();

        boolean wrapWidth = false, wrapHeight = false;
        if (getLayoutParams() != null) {
            wrapWidth = getLayoutParams().width == LayoutParams.WRAP_CONTENT;
            wrapHeight = getLayoutParams().height == LayoutParams.WRAP_CONTENT;
        }

        // if the view's bounds aren't known yet, and this is not a wrap-content/wrap-content
        // view, hold off on loading the image.
        boolean isFullyWrapContent = wrapWidth && wrapHeight;
        if (width == 0 && height == 0 && !isFullyWrapContent) {
            return;
        }

        // if the URL to be loaded in this view is empty, cancel any old requests and clear the
        // currently loaded image.
        if (TextUtils.isEmpty(mUrl)) {
            boolean hadImage = mImageContainer != null;
            if (mImageContainer != null) {
                mImageContainer.cancelRequest();
                mImageContainer = null;
            }
            setDefaultImageOrNull();
            // Told once, when the image (or its pending request) goes, not on every layout pass.
            if (hadImage && mImageListener != null) {
                if (mDefaultImageId != 0) {
                    mImageListener.onError(new DefaultImageError());
                } else {
                    mImageListener.onImageRemoved();
                }
            }
            return;
        }

        // if there was an old request in this view, check if it needs to be canceled.
        if (mImageContainer != null && mImageContainer.getRequestUrl() != null) {
            if (mImageContainer.getRequestUrl().equals(mUrl)) {
                // if the request is from the same URL, return.
                return;
            } else {
                // if there is a pre-existing request, cancel it if it's fetching a different URL.
                mImageContainer.cancelRequest();
                setDefaultImageOrNull();
            }
        }

        // The pre-existing content of this view didn't match the current URL. Load the new image
        // from the network.
        mImageContainer = getContainer(isInLayoutPass);
    }

    private void setDefaultImageOrNull() {
        if (mDefaultImageId != 0) {
            setImageResource(mDefaultImageId);
        } else {
            setImageBitmap(null);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        loadImageIfNecessary(true);
    }

    @Override
    protected void onDetachedFromWindow() {
        if (mImageContainer != null) {
            // If the view was bound to an image request, cancel it and clear
            // out the image from the view.
            mImageContainer.cancelRequest();
            setImageBitmap(null);
            // also clear out the container so we can reload the image if necessary.
            mImageContainer = null;
            if (mImageListener != null) {
                mImageListener.onImageRemoved();
            }
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        invalidate();
    }

    /**
     * Puts the loader's answers into the view: the default image while loading, the bitmap when
     * it arrives (then the view's OnImageLoadListener is told). Errors reach that listener from
     * the image request itself, so they are not passed on here a second time.
     */
    public static class LoadImageListener implements ImageListener {
        protected final NetworkImageView mView;
        protected final boolean mIsInLayoutPass;

        public LoadImageListener(NetworkImageView view, boolean isInLayoutPass) {
            mView = view;
            mIsInLayoutPass = isInLayoutPass;
        }

        /**
         * Stock Volley's NetworkImageView shows the image set by setErrorImageResId when a load
         * fails. This stub has no error image and leaves the view unchanged on a failed load.
         */
        @Override
        public void onErrorResponse(VolleyError error) {
        }

        @Override
        public void onResponse(final ImageContainer response, boolean isImmediate) {
            // If this was an immediate response that was delivered inside of a layout
            // pass do not set the image immediately as it will trigger a requestLayout
            // inside of a layout. Instead, defer setting the image by posting back to
            // the main thread.
            if (isImmediate && mIsInLayoutPass) {
                mView.post(new Runnable() {
                    @Override
                    public void run() {
                        onResponse(response, false);
                    }
                });
                return;
            }

            if (response.getBitmap() != null) {
                mView.setImageBitmap(response.getBitmap());
                if (mView.mImageListener != null) {
                    mView.mImageListener.onImageLoaded();
                }
            } else if (mView.mDefaultImageId != 0) {
                mView.setImageResource(mView.mDefaultImageId);
            }
        }
    }
}
