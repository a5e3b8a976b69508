/*
 * Shows a long run of items in a swipe view while keeping only a window of child views around the
 * current item, up to mOffset items on each side, fetched on demand from a SwipeViewPageHandler.
 * init stores the handler and the item count and builds the first window through resetLayouts.
 * After that, each page change from the base class goes to PageChageListener, which moves the item
 * index, adds a view at one end, drops one at the other and re-scrolls so the same item stays on
 * screen. Programmatic scrolls detach that listener for the length of the call, and the outer
 * listener is told item indices, not child positions.
 */
package dorrarix.ui;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import dorrarix.util.L;

public class AdvanceHorizontalSwipeView extends HorizontalSwipeView {
    /**
     * Gets page changes from the base class as child positions and turns them into item-index
     * moves of the window; with no page handler set it just passes the child positions on.
     */
    public class PageChageListener implements OnPageChangedListener {
        @Override
        public void onPageChanged(int oldPage, int newPage) {
            if (mPageListener != null) {
                // Forward example, offset 2, ten items, item 5 shown as child 2 of items 3..7: the
                // index becomes 6, item 8 is appended, and since 6 - 2 > 0 child 0 (item 3) is
                // removed, leaving items 4..8 with item 6 again at child 2.
                if (newPage > oldPage) { //forward
                    increaseIndex();
                    oldPage = mCurrentItemIndex - 1;
                    newPage = mCurrentItemIndex;
                    int addViewAtIndex = mCurrentItemIndex + mOffset;
                    if (addViewAtIndex < mTotalItems) {
                        View v = mPageListener.getView(addViewAtIndex);
                        addView(v);
                    }
                    if (mCurrentItemIndex - mOffset > 0) {
                        // Removing child 0 shifts every later child left by one, so the scroll
                        // target is the current page less one.
                        removePage(0, getCurrentPage() - 1);
                    }
                } else { //decremented
                    // Backward example from item 6 in window 4..8: the index becomes 5 and item 3
                    // is inserted at child 0, which pushes the shown item one child to the right,
                    // hence the target of the current page plus one.
                    decreaseIndex();
                    int addViewAtIndex = mCurrentItemIndex - mOffset;
                    if (addViewAtIndex >= 0) {
                        View v = mPageListener.getView(addViewAtIndex);
                        addView(v, 0);
                    }
                    int scrollViewTo = getCurrentPage() + 1;
                    // While more than mOffset + 1 items remain after the current one the last
                    // child is dropped; if no view went in at the front nothing shifted, so the
                    // current page is kept.
                    if (mTotalItems - mCurrentItemIndex > mOffset + 1) {
                        if (mCurrentItemIndex - mOffset < 0) {
                            scrollViewTo = getCurrentPage();
                        }
                        removePage(getChildContainer().getChildCount() - 1, scrollViewTo);
                    } else {
                        // Near the end nothing is removed; oldPage, still a child position here,
                        // is where the shown item sits after a front insert, and newPage is used
                        // when no insert happened.
                        scrollPageTo(addViewAtIndex < 0 ? newPage : oldPage);
                    }
                    oldPage = mCurrentItemIndex + 1;
                    newPage = mCurrentItemIndex;
                }
            }

            // When a page handler is set, oldPage and newPage hold item indices by this point.
            if (mSwipePageChangeListener != null) {
                mSwipePageChangeListener.onPageChanged(oldPage, newPage);
            }
        }

        @Override
        public void onPullDown() {
            if (mSwipePageChangeListener != null) {
                mSwipePageChangeListener.onPullDown();
            }
        }
    }

    public interface SwipeViewPageHandler {
        View getView(int pageIndex);
    }

    protected SwipeViewPageHandler mPageListener;
    protected PageChageListener mPageChangeListener;
    /**
     * Index in the full item list, not a child position in the container.
     */
    protected int mCurrentItemIndex;
    protected int mTotalItems;
    /**
     * Items kept on each side of the current one; a full window holds 2 * mOffset + 1 children.
     */
    protected int mOffset = DEFAULT_OFFSET;
    /**
     * Outer listener; it is never installed on the base class, which after init reports only to
     * mPageChangeListener.
     */
    protected OnPageChangedListener mSwipePageChangeListener;

    public static final int DEFAULT_OFFSET = 2;

    public AdvanceHorizontalSwipeView(Context context) {
        super(context);
    }

    public AdvanceHorizontalSwipeView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AdvanceHorizontalSwipeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The window code passes handler results straight here, so a null from getView simply adds no
     * child.
     */
    @Override
    public void addView(View child) { // ignores null views
        if (child != null) {
            super.addView(child);
        }
    }

    @Override
    public void addView(View child, int position) { // ignores null views
        if (child != null) {
            super.addView(child, position);
        }
    }

    /**
     * Clamps at 0 instead of wrapping.
     */
    public void decreaseIndex() {
        mCurrentItemIndex--;
        if (mCurrentItemIndex < 0) {
            mCurrentItemIndex = 0;
        }
    }

    public View getCurrentView() {
        return getChildContainer().getChildAt(getCurrentPage()); //currentView
    }

    public View getNextView() {
        return getChildContainer().getChildAt(getCurrentPage() + 1); //nextView
    }

    public View getPreviousView() {
        return getChildContainer().getChildAt(getCurrentPage() - 1); //before view
    }

    /**
     * Wraps to 0 once the index reaches mTotalItems, e.g. ten items and index 9 gives 0.
     */
    public void increaseIndex() {
        mCurrentItemIndex++;
        if (mCurrentItemIndex >= mTotalItems) {
            mCurrentItemIndex = 0;
        }
    }

    public void init(int totalPages, int initialItemIndex, SwipeViewPageHandler pageListener) {
        init(totalPages, initialItemIndex, pageListener, null);
    }

    /**
     * The handler and count are stored before resetLayouts because it fetches views through them;
     * the inner listener is created only afterwards, so on the first call the initial scroll
     * restores a null listener and no window shift can run during setup.
     */
    public void init(int totalItems, int initialItemIndex, SwipeViewPageHandler pageListener, OnPageChangedListener swipePageListener) {
        mPageListener = pageListener;
        mTotalItems = totalItems;
        mSwipePageChangeListener = swipePageListener;
        resetLayouts(initialItemIndex, 100);
        mPageChangeListener = new PageChageListener();
        super.setOnPageChangedListener(mPageChangeListener);
    }

    /**
     * The inner listener is detached while the child is removed and the view scrolls, so this
     * shift of the window is not handled again as a user page change.
     */
    public void removePage(int indexToRemove, int scrollViewTo) {
        super.setOnPageChangedListener(null);
        getChildContainer().removeViewAt(indexToRemove);
        L.d("(Advance)");
        smoothScrollToPage(scrollViewTo);
        super.setOnPageChangedListener(mPageChangeListener);
    }

    public void resetLayouts() {
        resetLayouts(mCurrentItemIndex, 0);
    }

    public void resetLayouts(int selectedIndex) {
        resetLayouts(selectedIndex, 0);
    }

    /**
     * Rebuilds the window from scratch with items from max(0, selected - mOffset) through selected
     * + mOffset, capped at the last item.
     */
    public void resetLayouts(int selectedItem, int delayedScrollTime) {
        getChildContainer().removeAllViews();
        final int selectedItemLocal = selectedItem;
        int startingIndex = mCurrentItemIndex;
        mCurrentItemIndex = selectedItem;

        int startIndex = mCurrentItemIndex - mOffset < 0 ? 0 : mCurrentItemIndex - mOffset;
        int fetchTill = mCurrentItemIndex + mOffset;
        View view;
        for (int i = startIndex; i <= fetchTill && i < mTotalItems; i++) {
            view = mPageListener.getView(i);
            addView(view);
        }

        // When a full left side exists the selected page is child mOffset; otherwise the child
        // index is the item index less the window's starting index.
        if (selectedItem > mOffset && selectedItem <= mTotalItems - mOffset) {
            L.i("smoothScrollPageTo offset");
            // The Handler posts to the calling thread's looper, so the scroll runs after
            // delayedScrollTime, 100 ms from init and 0 from the other overloads.
            Handler scrollThread = new Handler();
            scrollThread.postDelayed(new Runnable() {
                @Override
                public void run() {
                    scrollPageTo(mOffset);
                }
            },
                    delayedScrollTime);
        } else {
            L.i("smoothScrollPageTo selectedItem");
            scrollPageTo(selectedItemLocal - startIndex);
        }
        // Reports the previous and the new item index, even when they are equal.
        if (mSwipePageChangeListener != null) {
            mSwipePageChangeListener.onPageChanged(startingIndex, mCurrentItemIndex);
        }
    }

    public void scrollPageTo(int pageNumber) {
        L.d();
        super.setOnPageChangedListener(null);
        scrollToPage(pageNumber);
        super.setOnPageChangedListener(mPageChangeListener);
    }

    @Override
    public void setOnPageChangedListener(OnPageChangedListener listener) {
        mSwipePageChangeListener = listener;
    }

    /**
     * Takes effect at the next swipe or resetLayouts; the current window is not rebuilt.
     */
    public void setPagesOffset(int offset) {
        mOffset = offset;
    }

    /**
     * Same detach-and-restore pattern as scrollPageTo, but with the animated scroll.
     */
    public void smoothScrollPageTo(int pageNumber) {
        L.d();
        super.setOnPageChangedListener(null);
        super.smoothScrollToPage(pageNumber);
        super.setOnPageChangedListener(mPageChangeListener);
    }
}
