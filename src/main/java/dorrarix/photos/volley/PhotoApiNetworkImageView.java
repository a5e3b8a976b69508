/*
 * Network image view that carries a photo source and an API manager into each load, so the
 * DorrarixLocalEnabledImageLoader can choose headers per source. setImageUrl stores both before
 * handing the URL to NetworkImageView, and getContainer forwards them with the view's current
 * size.
 */
package dorrarix.photos.volley;

import android.content.Context;
import android.util.AttributeSet;

import dorrarix.photos.IPhotoApiManager;
import dorrarix.photos.constant.PhotoSource;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

public class PhotoApiNetworkImageView extends NetworkImageView {
    protected IPhotoApiManager mApiManager;
    protected PhotoSource    mSource;

    /**
     * The shorter constructors chain down to the three-argument one, with null attributes and
     * style 0.
     */
    public PhotoApiNetworkImageView(Context context) {
        this(context, null);
    }

    public PhotoApiNetworkImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PhotoApiNetworkImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected ImageLoader.ImageContainer getContainer(boolean isInCache) {
        // The cast throws ClassCastException unless the view was given a
        // DorrarixLocalEnabledImageLoader.
        DorrarixLocalEnabledImageLoader imageLoader = (DorrarixLocalEnabledImageLoader)mImageLoader;
        // Passing an expiry of 0 lets the loader answer straight from its memory cache when the
        // bitmap is already there.
        return imageLoader.get(mUrl, new LoadImageListener(this, isInCache), getWidth(), getHeight(),
            0, mApiManager, mSource, mImageListener);
    }

    public void setImageUrl(String url, DorrarixLocalEnabledImageLoader imageLoader,
            PhotoSource source, IPhotoApiManager apiManager) {
        // Source and manager are set before the superclass call, which may start the load.
        this.mApiManager = apiManager;
        this.mSource     = source;
        super.setImageUrl(url, imageLoader);
    }
}
