/*
 * Photo view that fades in from 20% to full opacity over 100 ms on every layout request and
 * otherwise draws exactly like PhotoApiNetworkImageView.
 */
package dorrarix.photos.volley;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

public class StaggeredImageView extends PhotoApiNetworkImageView {
    public StaggeredImageView(Context context) {
        this(context, null);
    }

    public StaggeredImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StaggeredImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    @Override
    public void requestLayout() {
        // The animation restarts on each call, so repeated layout requests replay the fade from
        // 0.2 alpha.
        super.requestLayout();

        Animation alpha = new AlphaAnimation(0.2f, 1);
        alpha.setDuration(100);
        startAnimation(alpha);
    }
}
