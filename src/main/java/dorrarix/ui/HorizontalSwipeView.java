package dorrarix.ui;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

/**
 * A horizontal scroll view that pages: each view added is one page as wide as this view, and a
 * swipe ends on a whole page. A downward drag is reported as a pull-down.
 */
public class HorizontalSwipeView extends HorizontalScrollView {

    /**
     * Told when the shown page changes, and when the user drags down on the view.
     */
    public interface OnPageChangedListener {
        void onPageChanged(int oldPage, int newPage);

        void onPullDown();
    }

    protected Context mContext;
    protected LinearLayout mChildContainer;
    protected int mCurrentPage = 0;
    protected OnPageChangedListener mOnPageChangedListener;
    protected boolean mScrollingEnabled = true;

    protected VelocityTracker mVelocityTracker;
    protected float mDownX;
    protected float mDownY;
    protected boolean mPullDownReported;
    protected int mTouchSlop;
    protected int mMinFlingVelocity;

    public HorizontalSwipeView(Context context) {
        super(context);
        init(context);
    }

    public HorizontalSwipeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public HorizontalSwipeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        mContext = context;
        setHorizontalScrollBarEnabled(false);
        // Stretches the container to at least this view's width when the pages don't fill it.
        setFillViewport(true);

        ViewConfiguration config = ViewConfiguration.get(context);
        mTouchSlop = config.getScaledTouchSlop();
        mMinFlingVelocity = config.getScaledMinimumFlingVelocity();

        mChildContainer = new LinearLayout(context);
        mChildContainer.setOrientation(LinearLayout.HORIZONTAL);
        // The container is the scroll view's only child; every page goes into it, never into this
        // view directly.
        super.addView(mChildContainer, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Adds the view as the last page.
     */
    @Override
    public void addView(View child) {
        addView(child, -1);
    }

    /**
     * Adds the view as the page at position (-1 for last).
     */
    @Override
    public void addView(View child, int position) {
        // getWidth() is 0 before the first layout; onMeasure corrects each page's width later.
        mChildContainer.addView(child, position,
                new LinearLayout.LayoutParams(getWidth(), ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * The view holding the pages, in order.
     */
    public ViewGroup getChildContainer() {
        return mChildContainer;
    }

    public int getChildeCount() {
        return mChildContainer.getChildCount();
    }

    public int getCurrentPage() {
        return mCurrentPage;
    }

    public void setOnPageChangedListener(OnPageChangedListener listener) {
        mOnPageChangedListener = listener;
    }

    /**
     * While disabled, touches don't move the pages; the scroll methods still do.
     */
    public void setScrollingEnabled(boolean enabled) {
        mScrollingEnabled = enabled;
    }

    /**
     * Shows the page at once.
     */
    public void scrollToPage(int page) {
        scrollToPage(page, false, 0);
    }

    /**
     * Shows the page with an animated scroll.
     */
    public void smoothScrollToPage(int page) {
        scrollToPage(page, true, 0);
    }

    /**
     * Moves to the page and reports the change. A velocity beyond a fling (from a swipe) moves one
     * page from the current one in the fling's direction instead.
     */
    protected void scrollToPage(int page, boolean useScroller, int velocity) {
        // Velocity is in px per second, and negative means the finger moved left, which shows the
        // next page. At page 2 with velocity -1500, past the minimum, this goes to page 3 whatever
        // page was passed.
        if (Math.abs(velocity) > mMinFlingVelocity) {
            page = velocity < 0 ? mCurrentPage + 1 : mCurrentPage - 1;
        }
        int count = mChildContainer.getChildCount();
        // Clamped to the pages there are. With no pages, count - 1 is -1, and the next check makes
        // it 0.
        if (page > count - 1) {
            page = count - 1;
        }
        if (page < 0) {
            page = 0;
        }

        // Page 2 of pages 720 px wide scrolls to x 1440.
        int x = page * getWidth();
        if (useScroller) {
            smoothScrollTo(x, 0);
        } else {
            scrollTo(x, 0);
        }

        // The listener hears only real changes, and mCurrentPage already holds the new page when
        // it does.
        int oldPage = mCurrentPage;
        mCurrentPage = page;
        if (oldPage != page && mOnPageChangedListener != null) {
            mOnPageChangedListener.onPageChanged(oldPage, page);
        }
    }

    /**
     * For the page shown to handle a result of an activity it started; nothing to do here.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Every page is as wide as this view.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        for (int i = 0; i < mChildContainer.getChildCount(); i++) {
            ViewGroup.LayoutParams lp = mChildContainer.getChildAt(i).getLayoutParams();
            // Setting the width before super.onMeasure lets the container measure the pages at the
            // new width in the same pass.
            if (lp != null && lp.width != width) {
                lp.width = width;
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // A page chosen before the first layout, or a new width, lands on the current page.
        if (changed) {
            scrollTo(mCurrentPage * getWidth(), 0);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Pull-downs are tracked before the enabled check, so they are reported even while
        // scrolling is disabled. Both touch paths track them, since a gesture can reach either.
        trackPullDown(ev);
        if (!mScrollingEnabled) {
            return false;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        trackPullDown(ev);
        if (!mScrollingEnabled) {
            return false;
        }

        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(ev);

        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            // 1000 gives px per second, the unit of the minimum fling velocity.
            mVelocityTracker.computeCurrentVelocity(1000);
            int velocity = (int) mVelocityTracker.getXVelocity();
            mVelocityTracker.recycle();
            mVelocityTracker = null;

            // Ends the scroll view's own drag without its fling; the page snap replaces it.
            MotionEvent cancel = MotionEvent.obtain(ev);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            super.onTouchEvent(cancel);
            cancel.recycle();

            int width = getWidth();
            // Rounds to the nearest page: scrollX 1000 with width 720 is 1.39, so page 1. A zero
            // width keeps the current page.
            int nearest = width > 0 ? Math.round(getScrollX() / (float) width) : mCurrentPage;
            // A cancel passes no velocity, so it only snaps to the nearest page.
            scrollToPage(nearest, true, action == MotionEvent.ACTION_UP ? velocity : 0);
            return true;
        }
        return super.onTouchEvent(ev);
    }

    /**
     * Reports a pull-down once per gesture: a drag downwards past the touch slop that is more
     * vertical than horizontal.
     */
    protected void trackPullDown(MotionEvent ev) {
        switch (ev.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            mDownX = ev.getX();
            mDownY = ev.getY();
            mPullDownReported = false;
            break;
        case MotionEvent.ACTION_MOVE:
            float dx = ev.getX() - mDownX;
            float dy = ev.getY() - mDownY;
            // With a slop of 16 px, a drag of dx 10, dy 30 reports; dx 40, dy 30 does not, and
            // upward drags never do.
            if (!mPullDownReported && dy > mTouchSlop && dy > Math.abs(dx)) {
                mPullDownReported = true;
                if (mOnPageChangedListener != null) {
                    mOnPageChangedListener.onPullDown();
                }
            }
            break;
        }
    }
}
