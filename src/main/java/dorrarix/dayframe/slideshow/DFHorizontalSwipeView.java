/*
 * Swipe view whose page changes ignore fling speed.
 */
package dorrarix.dayframe.slideshow;

import android.content.Context;
import android.util.AttributeSet;

import dorrarix.ui.HorizontalSwipeView;

public class DFHorizontalSwipeView extends HorizontalSwipeView {

    public DFHorizontalSwipeView(Context context) {
        super(context);
    }

    public DFHorizontalSwipeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DFHorizontalSwipeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void scrollToPage(int page, boolean useScroller, int velocity) {
        // Velocity is replaced with 0, so the base class always receives zero velocity whatever
        // the fling speed.
        super.scrollToPage(page, useScroller, 0);
    }
}
