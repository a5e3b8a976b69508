/*
 * Network image view that shows each non-null bitmap as a drawable with rounded, anti-aliased
 * corners. The radius comes from setCornerRadius or, if none above zero was set, is worked out
 * once from the avatar_diameter dimension and kept for later bitmaps.
 */
package dorrarix.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.util.AttributeSet;

import dorrarix.dayframe.R;
import dorrarix.util.Util;

import com.android.volley.toolbox.NetworkImageView;

public class RoundedNetworkImageView extends NetworkImageView {

    protected int mCornerRadius = 0;

    public RoundedNetworkImageView(Context context) {
        super(context);
    }

    public RoundedNetworkImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundedNetworkImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Zero or below makes the next bitmap compute the default radius.
     */
    public void setCornerRadius(int radius) {
        mCornerRadius = radius;
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        // A null bitmap is ignored, so the view keeps what it showed before.
        if (bitmap != null) {
            if (mCornerRadius <= 0) {
                // use default radius (half the width of the avatar)
                mCornerRadius = Util.dpToPx(getContext(),
                        (int) getContext().getResources().getDimension(R.dimen.avatar_diameter) / 2);
            }

            RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(getResources(), bitmap);
            drawable.setCornerRadius(mCornerRadius);
            drawable.setAntiAlias(true);
            super.setImageDrawable(drawable);
        }
    }
}
