package dorrarix.photos.volley;

import android.content.Context;
import android.util.AttributeSet;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

public class AvatarNetworkImageView extends NetworkImageView {
    protected long mExpireTime;

    public AvatarNetworkImageView(Context context) {
        super(context);
    }

    public AvatarNetworkImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AvatarNetworkImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected ImageLoader.ImageContainer getContainer(boolean isInCache) {
        // Only the Dorrarix loader knows about expiry; any other loader falls back to the stock
        // behaviour.
        if(mImageLoader instanceof DorrarixLocalEnabledImageLoader) {
            DorrarixLocalEnabledImageLoader imageLoader = (DorrarixLocalEnabledImageLoader)mImageLoader;
            return imageLoader.get(mUrl, new LoadImageListener(this, isInCache), getWidth(), getHeight(), mExpireTime,
                    null, null, mImageListener);
        } else {
            return super.getContainer(isInCache);
        }
    }

    /**
     * Sets URL of the image that should be loaded into this view. Note that calling this will immediately either set
     * the cached bitmap or reset the image to the default image.
     *
     * @param url The URL that should be loaded into this ImageView.
     * @param expireTime Time in ms after which the cached image is considered stale.
     * @param imageLoader ImageLoader that will be used to make the request.
     */
    public void setImageUrl(String url, long expireTime, ImageLoader imageLoader) {
        // The expiry is stored before the superclass call, which may load the image at once.
        this.mExpireTime = expireTime;
        super.setImageUrl(url, imageLoader);
    }
}
