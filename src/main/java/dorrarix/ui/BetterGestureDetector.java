package dorrarix.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * Detects single taps, double taps and long presses like android.view.GestureDetector, but with
 * the timeouts given by the caller instead of the system's.
 */
public class BetterGestureDetector {

    /**
     * The timeouts, in ms.
     */
    public static class ConfigurationParams {
        public final int tapTimeout;
        public final int longPressTimeout;
        public final int doubleTapTimeout;

        /**
         * @param tapTimeout how long a touch must last before it may become a long press
         * @param longPressTimeout how much longer it must last to be a long press
         * @param doubleTapTimeout how long after a tap a second tap counts as a double tap
         */
        public ConfigurationParams(int tapTimeout, int longPressTimeout, int doubleTapTimeout) {
            this.tapTimeout = tapTimeout;
            this.longPressTimeout = longPressTimeout;
            this.doubleTapTimeout = doubleTapTimeout;
        }
    }

    /**
     * Override the gestures of interest; the others do nothing.
     */
    public static class SimpleOnGestureListener {
        /**
         * A tap that was not followed by a second one.
         */
        public boolean onSingleTapConfirmed(MotionEvent e) {
            return false;
        }

        public boolean onDoubleTap(MotionEvent e) {
            return false;
        }

        public void onLongPress(MotionEvent e) {
        }
    }

    protected final SimpleOnGestureListener mListener;
    protected final ConfigurationParams mConfig;
    /**
     * The timeouts run on the main thread and share the gesture fields with onTouchEvent without
     * locking, so events must be fed from the main thread too.
     */
    protected final Handler mHandler = new Handler(Looper.getMainLooper());
    protected final int mTouchSlopSquare;
    protected final int mDoubleTapSlopSquare;

    protected MotionEvent mCurrentDown;
    protected MotionEvent mPreviousUp;
    protected boolean mInTapRegion;
    protected boolean mInLongPress;
    protected boolean mIsDoubleTapping;
    protected boolean mTapPending;

    /**
     * Posted at each down that isn't a second tap; a move past the slop, an up or a cancel removes
     * it first. When it fires it drops a pending single tap, so one touch never reports both.
     */
    protected final Runnable mLongPress = new Runnable() {
        @Override
        public void run() {
            mInLongPress = true;
            mTapPending = false;
            mHandler.removeCallbacks(mSingleTap);
            mListener.onLongPress(mCurrentDown);
        }
    };

    /**
     * Runs doubleTapTimeout after a tap's up, unless a second down, a long press or a cancel
     * removes it first.
     */
    protected final Runnable mSingleTap = new Runnable() {
        @Override
        public void run() {
            mTapPending = false;
            mListener.onSingleTapConfirmed(mPreviousUp);
        }
    };

    public BetterGestureDetector(Context context, SimpleOnGestureListener listener, ConfigurationParams config) {
        mListener = listener;
        mConfig = config;
        ViewConfiguration vc = ViewConfiguration.get(context);
        int touchSlop = vc.getScaledTouchSlop();
        int doubleTapSlop = vc.getScaledDoubleTapSlop();
        // Squared so distances compare without a square root: a slop of 8 px becomes 64, and a
        // move of (6, 6) gives 72, which is past it.
        mTouchSlopSquare = touchSlop * touchSlop;
        mDoubleTapSlopSquare = doubleTapSlop * doubleTapSlop;
    }

    /**
     * Feed every touch event of the view here.
     *
     * @return true when the event completed a gesture the listener handled
     */
    public boolean onTouchEvent(MotionEvent ev) {
        boolean handled = false;

        switch (ev.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            // mPreviousUp is checked first because isSecondTap reads it. A second tap posts no
            // long press.
            if (mTapPending && mPreviousUp != null && isSecondTap(ev)) {
                mHandler.removeCallbacks(mSingleTap);
                mTapPending = false;
                mIsDoubleTapping = true;
                handled = mListener.onDoubleTap(ev);
            } else {
                // Any other down drops a pending tap without confirming it.
                mHandler.removeCallbacks(mSingleTap);
                mTapPending = false;
                mHandler.postDelayed(mLongPress, mConfig.tapTimeout + mConfig.longPressTimeout);
            }
            // A copy is kept because the framework reuses the event passed in after this call. The
            // older copy is recycled before it is replaced.
            if (mCurrentDown != null) {
                mCurrentDown.recycle();
            }
            mCurrentDown = MotionEvent.obtain(ev);
            mInTapRegion = true;
            mInLongPress = false;
            break;

        case MotionEvent.ACTION_MOVE:
            if (mInTapRegion && mCurrentDown != null) {
                float dx = ev.getX() - mCurrentDown.getX();
                float dy = ev.getY() - mCurrentDown.getY();
                if (dx * dx + dy * dy > mTouchSlopSquare) {
                    mInTapRegion = false;
                    mHandler.removeCallbacks(mLongPress);
                }
            }
            break;

        case MotionEvent.ACTION_UP:
            mHandler.removeCallbacks(mLongPress);
            // The up of a double tap, of a long press, or of a touch that left the tap region
            // starts no single tap.
            if (mIsDoubleTapping) {
                mIsDoubleTapping = false;
            } else if (!mInLongPress && mInTapRegion) {
                if (mPreviousUp != null) {
                    mPreviousUp.recycle();
                }
                mPreviousUp = MotionEvent.obtain(ev);
                mTapPending = true;
                mHandler.postDelayed(mSingleTap, mConfig.doubleTapTimeout);
            }
            mInLongPress = false;
            break;

        case MotionEvent.ACTION_CANCEL:
            // Cancel forgets every pending gesture; the kept event copies stay until the next down
            // or up replaces them.
            mHandler.removeCallbacks(mLongPress);
            mHandler.removeCallbacks(mSingleTap);
            mTapPending = false;
            mIsDoubleTapping = false;
            mInLongPress = false;
            mInTapRegion = false;
            break;
        }
        return handled;
    }

    protected boolean isSecondTap(MotionEvent down) {
        // With doubleTapTimeout 300, an up at 1000 ms and a down at 1250 ms are close enough in
        // time; a down at 1400 ms is not.
        if (down.getEventTime() - mPreviousUp.getEventTime() > mConfig.doubleTapTimeout) {
            return false;
        }
        float dx = down.getX() - mPreviousUp.getX();
        float dy = down.getY() - mPreviousUp.getY();
        // The down must be strictly inside the slop; exactly on it is not a second tap.
        return dx * dx + dy * dy < mDoubleTapSlopSquare;
    }
}
