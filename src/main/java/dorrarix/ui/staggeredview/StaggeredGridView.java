/*
 * Lays out adapter-supplied containers inside a vertical scroll view as a staggered grid of
 * equal-width columns, putting each item into whichever column is currently shortest. setAdapter,
 * usually posted through setPostAdapter or triggered by a dataset change, works in a fixed order:
 * it backs up the current containers by id, resets the column arrays, and reuses backed-up
 * containers. It then removes leftover views and adds each item view plus a spacer to its column.
 * On scroll, onScrollChanged builds a padded viewport rectangle, and recycleContainer loads the
 * containers inside it. Off-screen containers are released under memory pressure, and the
 * scroll-end listener fires once each time the bottom is reached. The view hierarchy is built in
 * onAttachedToWindow and dropped in onDetachedFromWindow, so setAdapter lays nothing out until
 * columns exist.
 */
package dorrarix.ui.staggeredview;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import dorrarix.util.ExceptionLogger;
import dorrarix.util.L;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class StaggeredGridView extends ScrollView {
	
	public static interface ItemIndexChangedListener{
		void onItemIndexChanged(int index);
	}
	
	protected static int DEFAULT_COL_COUNT = 2;
	protected static int DEFAULT_SCROLL_OFFSET = 200;
	/**
	 * Sentinel meaning no width was set; onAttachedToWindow replaces it with the display width.
	 */
	protected static int DEFAULT_WIDTH = -999;
	public static int DEFAULT_ADAPTER_DELAY = 100;
	
	protected int mColumnCount = DEFAULT_COL_COUNT;
	
	protected AdapterDatasetObserver mObserver;
	/**
	 * Extra pixels added above and below the viewport when choosing which containers to load;
	 * onAttachedToWindow sets it to display height divided by the column count for 2 to 5 columns.
	 */
	protected int mScrollFrameOffset = DEFAULT_SCROLL_OFFSET;
	protected int mWidth = DEFAULT_WIDTH;
	protected StaggeredAdapter<?> mAdapter;
	/**
	 * Per column, the slot number the next placed item will get.
	 */
	protected int[] mColsContainerNextPosition;
	/**
	 * Running height of each column, including bottom margins; each new container's top is read
	 * from here.
	 */
	protected int[] mColsHeight;
	protected List<LinearLayout> mColumns;
	protected LinearLayout mColContainerView;
	protected LinearLayout mContainerView;
	/**
	 * Containers in placement order; because items always go to the shortest column and the
	 * minimum height never drops, their tops are nondecreasing, which the binary search in
	 * quickSearchIndex relies on.
	 */
	protected List<Container> mContainers;
	/**
	 * Previous layout's containers keyed by id; getContainerFromBackup claims entries, and
	 * clearExtraContainers removes the views of whatever is left.
	 */
	protected Map<String, Container> mContainersBackup;
	/**
	 * Containers loaded by recycleContainer and not yet released; created with room for 200
	 * (0xC8), and a release is forced once it holds 199 (0xC7).
	 */
	protected List<Container> mLoadedContainers;
	protected LinearLayout mNextPageLoaderView;
	/**
	 * Latch so the scroll-end listener fires once until the viewport moves back above the content
	 * bottom.
	 */
	protected boolean isScrollEndedCalled = false;
	protected ScrollEndListener mScrollEndListener;
	protected Rect mRect = null;
	/**
	 * Scroll offset at the last recycle; smaller moves of 50px or less are ignored by
	 * onScrollChanged.
	 */
	protected int mTop = 0;
	protected View mBottomView;

	protected int mItemBottomMargin;
	protected int mItemColumnMargin;

	protected int mIndex;

	protected ItemIndexChangedListener mItemIndexChangedListener;

	/**
	 * Bottom of the last container placed by setAdapter, used as the scroll-end threshold.
	 */
	protected int mColMaxHeight;

	public StaggeredGridView(final Context context) {
		this(context, null);
	}

	public StaggeredGridView(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public StaggeredGridView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		// Attributes are read with a null namespace, so they are matched unprefixed; margins
		// accept "dp" or "px" strings through getPxValue.
		setFillViewport(true);
		if (attrs != null) {
			mColumnCount = attrs.getAttributeIntValue(null, "column_count", DEFAULT_COL_COUNT);
			mItemBottomMargin = getPxValue(attrs.getAttributeValue(null, "item_bottom_margin"));
			mItemColumnMargin = getPxValue(attrs.getAttributeValue(null, "item_column_margin"));
		}
	}

	protected void addContainerChildView(final Context context) {
		L.d();
		// Builds a vertical root holding the horizontal row of columns and, below it, the
		// next-page loader; addViewInLayout attaches the root without requesting a new layout
		// pass.
		final LinearLayout.LayoutParams l = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		mContainerView = new LinearLayout(context);
		mContainerView.setLayoutParams(l);
		mContainerView.setOrientation(LinearLayout.VERTICAL);
		addViewInLayout(mContainerView, 0, l);
		mColContainerView = new LinearLayout(getContext().getApplicationContext());
		mColContainerView.setLayoutParams(l);
		mColContainerView.setOrientation(LinearLayout.HORIZONTAL);
		mContainerView.addView(mColContainerView);
		mNextPageLoaderView = new LinearLayout(getContext().getApplicationContext());
		mNextPageLoaderView.setLayoutParams(l);		
		mContainerView.addView(mNextPageLoaderView);
	}

	protected void addContainerToColsLayout(final List<LinearLayout> cols, final Container container) {
		// Each item takes two child slots in its column, the item view followed by a spacer of
		// mItemBottomMargin height. Slot k therefore starts at child 2k. With colItemIndex 3 the
		// view goes to index 6, but if the column holds only 4 children it is clamped to 4, with
		// the spacer at 5. mIsAddedToCol prevents a second add.
		if (cols != null && !container.mIsAddedToCol) {
			final LinearLayout l = cols.get(container.getColIndex());
			if (l != null) {
				final View parentView = container.getParentView();
				int index = container.getColItemIndex() * 2;
				if (l.getChildCount() < index) {
					index = l.getChildCount();
				}
				l.addView(parentView, index);
				container.mIsAddedToCol = true;
				final View view = getView(LayoutParams.MATCH_PARENT, mItemBottomMargin);
				l.addView(view, index + 1);
			}
		}
	}

	public void cancelImageRequest(final Rect mRect) {
		// Only containers that are loaded and fall outside the rectangle have their image request
		// cancelled.
		for (final Container container : mLoadedContainers) {
			if (!container.isVisibleToRect(mRect) && container.mIsLoaded) {
				container.cancleImageRequest();
			}
		}
		return;
	}

	public void clear() {
		scrollTo(0, 0);
		// The backup is taken before clearing so a later setAdapter can reuse the same containers;
		// init then resets the lists and height arrays.
		takeBackup();
		clearColumns();
		init(getContext());
	}

	public void clearColumns() {
		if (mColumns != null) {
			for (final LinearLayout column : mColumns) {
				column.removeAllViews();
			}
		}
	}

	public void clearExtraContainers() {
		if (mContainersBackup != null && mContainersBackup.size() > 0) {
			L.d("mContainersBackup.size(): %s", mContainersBackup.size());
			// Entries still in the backup belong to items the new data no longer holds; each one's
			// view and spacer are removed, and Math.min covers a view that sits last with no
			// spacer after it.
			for (final Map.Entry<String, Container> entry : mContainersBackup.entrySet()) {
				final Container container = entry.getValue();
				if (mColumns != null){
					final LinearLayout col = mColumns.get(container.getColIndex());
					final int at = col.indexOfChild(container.getParentView());
					if (at >= 0) {
						col.removeViews(at, Math.min(2, col.getChildCount() - at)); // item and its spacer
					}
				}				
			}
			mContainersBackup = null;
		}
	}

	public int getColumnCount() {
		return mColumnCount;
	}

	public int getColumnHeight() {
		// Reports the measured height of the first column only.
		return mColumns != null ? mColumns.get(0).getHeight() : 0;
	}

	public int getColumnWidth() {
		// Margins sit on both sides and between columns: width 1080, margin 10 and 2 columns give
		// (1080 - 30) / 2 = 525, truncated by integer division.
		final int colwidth = (mWidth - (mItemColumnMargin * (getNoOfColumns() + 1))) / getNoOfColumns();
		return colwidth;
	}

	public Container getContainerFromBackup(final Container container) {
		// Swaps the fresh container for the backed-up one with the same id, keeping the new
		// adapter position. A changed position clears mIsLoaded so the next recycle reloads it.
		// Removing the entry keeps clearExtraContainers from deleting its views. Without a match,
		// the argument is returned unchanged.
		if (mContainersBackup != null && mContainersBackup.containsKey(container.getId())) {
			final int oldPosition = container.mPosition;
			final Container oldContainer = mContainersBackup.get(container.getId());
			mContainersBackup.remove(oldContainer.getId());
			if (oldContainer.mPosition != oldPosition) {
				oldContainer.mIsLoaded = false;
			}
			oldContainer.mPosition = oldPosition;
			oldContainer.loadView(false);
			return oldContainer;
		}
		return container;
	}

	public Rect getDisplayRect() {
		final WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
		final int w = wm.getDefaultDisplay().getWidth();
		final int h = wm.getDefaultDisplay().getHeight();
		return new Rect(0, 0, w, h);
	}

	protected int getMax(final int[] colsHeight) {
		// Returns 0 for an empty array or when no height is positive.
		int max = 0;
		for (int i = 0; i < colsHeight.length; i++) {
			if (colsHeight[i] > max) {
				max = colsHeight[i];
			}
		}
		return max;
	}

	protected int getMinHeightColIndex(final int[] colsHeight) {
		// Strict comparison sends ties to the lowest index: {300, 200, 200} gives 1.
		int c = 0;
		for (int i = 0; i < colsHeight.length; i++) {
			if (colsHeight[i] < colsHeight[c]) {
				c = i;
			}
		}
		return c;
	}

	public int getNoOfColumns() {
		return mColumnCount;
	}

	public Rect getOptimalRectangle(final int l, final int t, final int oldl, final int oldt) {
		// With t 1000, viewport 800 and offset 200, a still view covers 800 to 2000. Scrolling
		// down from 900 doubles the look-ahead below, giving 1000 to 2200. Scrolling up from 1100
		// doubles it above, giving 600 to 1800, clamped at 0 near the top. The left edge is always
		// 0 and the right edge is the horizontal extent.
		final int h = computeVerticalScrollExtent();
		final int w = computeHorizontalScrollExtent();
		final int topViewPortFrame = ((t - mScrollFrameOffset) < 0) ? t : t - mScrollFrameOffset;
		final int bottomViewPortFrame = t + h + mScrollFrameOffset;
		final int w1 = w;
		int l1 = 0;
		int t1 = topViewPortFrame;
		int b1 = bottomViewPortFrame;
		int xFrameOffset = mScrollFrameOffset;
		// scrolling down
		if (t > oldt) {
			xFrameOffset *= 2;
			t1 = t;
			b1 = t + h + xFrameOffset;
		} else if (t < oldt) {
			// scrolling up
			xFrameOffset *= 2;
			b1 = t + h;
			if ((t - xFrameOffset) < 0) {
				t1 = 0;
			} else {
				t1 = t - xFrameOffset;
			}
		}
		final Rect rect = new Rect(l1, t1, w1, b1);
		return rect;
	}

	public int getPxValue(final String value) {
		// "8dp" at density 2.0 gives (int)(16 + 0.5) = 16, and "12px" gives 12. Unparsable numbers
		// and a null value throw and are logged. Those and any other suffix yield 0.
		try {
			if (value.endsWith("dp")) {
				return (int) ((Integer.parseInt(value.replaceAll("dp", "")) * this.getResources().getDisplayMetrics().density) + .5f);
			} else if (value.endsWith("px")) {
				return Integer.parseInt(value.replaceAll("px", ""));
			}
		} catch (final Exception e) {
			ExceptionLogger.log(e);
		}
		return 0;
	}

	protected View getView(final int width, final int height) {
		final View bar = new View(getContext().getApplicationContext());
		final LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(width, height);
		bar.setLayoutParams(p);
		return bar;
	}

	protected void handleDatasetChanged() {
		// Re-lays out the whole grid after DEFAULT_ADAPTER_DELAY on the calling thread's looper;
		// position -1 makes setAdapter recycle in place instead of scrolling.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				L.d();
				setAdapter(mAdapter, -1);
			}
		}, DEFAULT_ADAPTER_DELAY);
	}

	protected void handleScrollEnd(final Rect rect) {
		// rect.top + the visible extent is compared with the last placed bottom, and rect.top may
		// already be padded by getOptimalRectangle.
		if (rect.top + computeVerticalScrollExtent() >=  mColMaxHeight) {
			if( mScrollEndListener != null && !isScrollEndedCalled){ 
				L.d();
				isScrollEndedCalled = true; 
				mScrollEndListener.onScrollEnded();
			}
		}
		// Re-arms the listener once the viewport is back above the threshold.
		if (rect.top + computeVerticalScrollExtent() < mColMaxHeight) {
			isScrollEndedCalled = false;
		}
	}

	protected void init(final Context context) {
		// Fresh lists and zeroed arrays sized to mColumnCount; a later change of column count only
		// applies after this runs.
		mContainers = new ArrayList<Container>();
		mLoadedContainers = new ArrayList<Container>(0xC8);
		mColsHeight = new int[mColumnCount];
		mColsContainerNextPosition = new int[mColumnCount];	
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		L.d();
		// Views are rebuilt on every attach because onDetachedFromWindow nulls them.
		addContainerChildView(getContext().getApplicationContext());
		setColoumns(mColumnCount);
		final WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
		if (mWidth == DEFAULT_WIDTH) {
			mWidth = wm.getDefaultDisplay().getWidth();
		}
		mRect = new Rect(0, 0, mWidth, wm.getDefaultDisplay().getHeight());
		// Other column counts leave mScrollFrameOffset as it was.
		if(mColumnCount == 5){
			mScrollFrameOffset = wm.getDefaultDisplay().getHeight() / 5;
		}else if(mColumnCount == 4){
			mScrollFrameOffset = wm.getDefaultDisplay().getHeight() / 4;
		}else if(mColumnCount == 3){
			mScrollFrameOffset = wm.getDefaultDisplay().getHeight() / 3;
		}else if(mColumnCount == 2){
			mScrollFrameOffset = wm.getDefaultDisplay().getHeight() / 2;
		}
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		L.d();
		if (mContainerView != null) {
			removeView(mContainerView);
		}
		// After this, containers only come back through a new setAdapter.
		releaseMemory();
	}

	@Override
	protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b) {
		super.onLayout(changed, l, t, r, b);
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onScrollChanged(final int l, final int t, final int oldl, final int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if(mItemIndexChangedListener != null){
			// The listener gets the container index found at the scroll top, and only when it
			// differs from the last reported one.
			final Integer fl = (Integer) quickSearchIndex(t, mContainers);
			if(fl != mIndex){
				mIndex = fl;
				mItemIndexChangedListener.onItemIndexChanged(fl);
			}
		}

		// Skips the all-zero case and small moves: with mTop 1000, scrolling down to 1040 is
		// ignored, while 1060 recycles and sets mTop to 1060.
		if ((l > 0 || oldl > 0 || t > 0 || oldt > 0) && !(t > oldt && t <= this.mTop + 50) && !(t < oldt && t >= this.mTop - 50)) {
			this.mTop = t;
			 mRect = getOptimalRectangle(l, t, oldl, oldt);
			recycleContainer(mRect, false);
		}
	}
	
	/**
	 * Binary search for the container whose top is below y while the next container's top is above
	 * it. On an exact match it walks back past the run of equal tops. With tops [0,0,300,300,600],
	 * y 450 returns 3 and y 300 returns 1. Negative y, null, or a list of one or fewer gives 0.
	 */
	public int quickSearchIndex(int y,List<Container> l){
		int searchIndex = 0;
		int searchY = y;
		if(searchY < 0){
			return searchIndex;
		}
		if(l == null){
			return searchIndex;
		}
		if(l.size() > 1){
			int low = 0;
			int high = l.size() - 1;
			searchIndex = (low + high)/2;
			while(true){
			if(low > high){
				searchIndex = 0;
				break;
			}
			if(l.get(searchIndex).getTop() < searchY){				

				if(l.get(searchIndex+1).getTop() > searchY){
					break;
				} else {
					low = searchIndex+1;
				}
			} else {
				if(l.get(searchIndex).getTop() > searchY){
					high = searchIndex-1;
				} else {
					while (l.get(searchIndex).getTop() == searchY){
						if(searchIndex == 0){
							break;
						} else {
							searchIndex--;
						}
					}
					break;
				}				
			}
			searchIndex = (low + high)/2;
			if(high < 0){
				high = 0;
			}
			if(searchY > l.get(high).getTop()){
				searchIndex = high;
				break;
			}
			}
		}
		return searchIndex;
	}
	
	public void recycleContainer(final Rect rect, final boolean isRenewRequest) {
		if (mContainers != null && mContainers.size() > 0) {
			// Starts from the container found at the rectangle top.
			final Integer fl = (Integer) quickSearchIndex(rect.top, mContainers);
			int firstLoadedIndex = fl;
			Container firstARawLoadedContainer = mContainers.get(firstLoadedIndex);
			final int columnTop = firstARawLoadedContainer.getTop();
			// Steps back through earlier containers sharing that top while the rectangle still
			// overlaps them, and stops one after any that ends above rect.top.
			while (firstLoadedIndex > 0 && rect.top < firstARawLoadedContainer.getBottom() && columnTop == firstARawLoadedContainer.getTop()) {
				firstLoadedIndex--;
				firstARawLoadedContainer = mContainers.get(firstLoadedIndex);
				if (rect.top > firstARawLoadedContainer.getBottom() && columnTop == firstARawLoadedContainer.getTop()) {
					firstLoadedIndex++;
					firstARawLoadedContainer = mContainers.get(firstLoadedIndex);
					break;	
				}				
			}			
			long usedMem = 0;
			long totalMem = 0;
			long maxMem = 0;
			// Heap figures are in KB; a 262144 KB max heap gives a threshold of 157286 KB.
			maxMem = (int) (Runtime.getRuntime().maxMemory() / 1024);
			totalMem = (int) (Runtime.getRuntime().totalMemory() / 1024);
			usedMem = totalMem - (int) (Runtime.getRuntime().freeMemory() / 1024);
			// release off-screen containers once used memory exceeds 60% of the max heap
			int memThreshold = (int) (maxMem * 0.6);
			// Only containers up to the one found at the rectangle bottom are considered.
			final int lastDisplayedindex = (Integer) quickSearchIndex(rect.bottom, mContainers);
			int index = firstLoadedIndex;
			Container container;
			while (index <= lastDisplayedindex) {
				container = mContainers.get(index);
				// A renew request reloads visible containers even when they are already loaded.
				if (container.isVisibleToRect(rect) && (!container.mIsLoaded || isRenewRequest)) {
					container.load();
					mLoadedContainers.add(container);
					if (usedMem > memThreshold || mLoadedContainers.size() == 0xC7) {
						releaseContainer(rect);
						// Memory is re-measured after each release so one release does not trigger
						// another straight away.
						maxMem = (int) (Runtime.getRuntime().maxMemory() / 1024);
						totalMem = (int) (Runtime.getRuntime().totalMemory() / 1024);
						usedMem = totalMem - (int) (Runtime.getRuntime().freeMemory() / 1024);
						memThreshold = (int) (maxMem * 0.6);
					}
				}
				index++;
			}
			// A final check catches the case where no load happened inside the loop.
			if (usedMem > memThreshold || mLoadedContainers.size() == 0xC7) {
				releaseContainer(rect);
			}
			cancelImageRequest(rect);
			handleScrollEnd(rect);
		}
	}

	protected void releaseContainer(final Rect rect) {
		// Releases and forgets every loaded container outside the rectangle; visible ones stay.
		final Iterator<Container> iterator = mLoadedContainers.iterator();
		while (iterator.hasNext()) {
			final Container container = iterator.next();
			if (!container.isVisibleToRect(rect)) {
				container.release();
				iterator.remove();
			}
		}
	}

	public void releaseContainers() {
		releaseContainers(true);
	}

	protected void releaseContainers(final List<Container> containers, final boolean shouldIgnoreRect) {
		final Iterator<Container> iterator = containers.iterator();
		while (iterator.hasNext()) {
			final Container container = iterator.next();
			// When rects are ignored or mRect is null, every entry is released and removed,
			// including null entries; otherwise only those outside mRect are.
			if (container == null || shouldIgnoreRect || mRect == null) {
				if (container != null){
					container.release();
				}				
				iterator.remove();
			} else if (!container.isVisibleToRect(mRect)) {
				container.release();
				iterator.remove();
			}
		}
	}

	public void releaseContainers(final boolean shouldIgnoreRect) {
		Container c;
		if (mLoadedContainers != null) {
			L.d("MemoryLeakMonitor - mLoadedContainers.size(): %s", mLoadedContainers.size());
			releaseContainers(mLoadedContainers, shouldIgnoreRect);
		}
		// The backup is always emptied fully, whatever the flag.
		if (mContainersBackup != null) {
			L.d("MemoryLeakMonitor - mContainersBackup.size(): %s", mContainersBackup.size());
			final Iterator<Map.Entry<String, Container>> iterator = mContainersBackup.entrySet().iterator();
			while (iterator.hasNext()) {
				final Map.Entry<String, Container> entry = iterator.next();
				c = mContainersBackup.get(entry.getKey());
				if (c != null) {
					c.release();
				}
				iterator.remove();
			}
		}
		// With shouldIgnoreRect true this also empties mContainers.
		if (mContainers != null) {
			L.d("MemoryLeakMonitor - mContainers.size(): %s", mContainers.size());
			releaseContainers(mContainers, shouldIgnoreRect);
		}
	}

	public void releaseMemory() {
		
		releaseContainers();
		mColContainerView = null;
		mContainersBackup = null;
		mContainerView = null;
		mNextPageLoaderView = null;
		mColumns = null;
		mContainers = null;
		mLoadedContainers = null;
		mBottomView = null;
		mAdapter = null;
	}

	protected void setAdapter(final StaggeredAdapter<?> adapter, final int selectedPosition) {
		// takeBackup must run before init, which replaces mContainers.
		takeBackup();
		init(getContext().getApplicationContext());
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mObserver);
		}
		if (mColumns != null && mColumns.size() != 0) {
			this.mAdapter = adapter;
			mObserver = new AdapterDatasetObserver();
			mAdapter.registerDataSetObserver(mObserver);
			Container container = null;
			// Each item from the adapter is swapped for its backed-up container if one exists,
			// then placed into the shortest column.
			for (int i = 0; i < adapter.getCount(); i++) {
				container = adapter.getContainer(i);
				if (container != null) {
					container = getContainerFromBackup(container);
					setContainerIndex(mColumns, container);
				}

			}
			// Runs after all placements so only unclaimed backups lose their views.
			clearExtraContainers();
			if (container != null) {
			mColMaxHeight = container.getBottom();
			}
			for (int i = 0; i < mColsHeight.length; i++) {
				// Columns get fixed widths and their own heights, and the row takes the tallest
				// column's height.
				mColumns.get(i).setLayoutParams(new LinearLayout.LayoutParams(getColumnWidth(), mColsHeight[i]));
			}
			mColContainerView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, getMax(mColsHeight)));
			for (final Container cont : mContainers) {
				addContainerToColsLayout(mColumns, cont);
			}
			// Views are added before sorting, so slot indices follow placement order.
			Container.sortByX(mContainers);
			if (selectedPosition > 0) {
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						smoothScrollTo(selectedPosition);
					}
				}, 20);
			} else {
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						if (mRect != null) {
							L.d("mRect.toString(): %s", mRect.toString());
							recycleContainer(mRect, false);
						}
					}
				}, 50);
			}
			// Adding next page loader view
			if (mNextPageLoaderView != null && mBottomView != null) {
				mNextPageLoaderView.removeAllViews();
				final Rect rec = getDisplayRect();
				// Content shorter than the display drops the listener, so the loader view is
				// hidden.
				if(rec != null && mColMaxHeight < rec.bottom){
					mScrollEndListener = null;
				}
				if (mContainers.size() > 0 && mScrollEndListener != null) {
					mNextPageLoaderView.addView(mBottomView);
					mNextPageLoaderView.setVisibility(View.VISIBLE);
				} else {
					mNextPageLoaderView.setVisibility(View.GONE);
				}
			}
			L.d("end - mContainers.size(): %s, System.currentTimeMillis(): %s", mContainers.size(), System.currentTimeMillis());
		}
	}

	protected void setColoumns(final int i) {
		mColumns = new ArrayList<LinearLayout>();
		mColContainerView.removeAllViews();
		for (int j = 0; j < i; j++) {
			// Columns start with weight 1 and zero width, separated by margin bars: i columns get
			// i-1 bars. setAdapter later replaces these params with fixed sizes.
			final LinearLayout.LayoutParams l = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
			final LinearLayout column = new LinearLayout(getContext().getApplicationContext());
			column.setLayoutParams(l);
			column.setOrientation(LinearLayout.VERTICAL);

			mColContainerView.addView(column);
			mColumns.add(column);
			if (j < i - 1) {
				final View bar = getView(mItemColumnMargin, LayoutParams.MATCH_PARENT);
				mColContainerView.addView(bar);
			}

		}
	}

	protected void setContainerIndex(final List<LinearLayout> cols, final Container container) {
		// Heights {400, 250}, a container of height 300 and margin 10 place it in column 1 with
		// top 250, and column 1 becomes 560.
		final int c = getMinHeightColIndex(mColsHeight);
		final int pos = mColsContainerNextPosition[c];
		container.setTop(mColsHeight[c]);
		mColsHeight[c] = mColsHeight[c] + container.getHeight();
		mColsHeight[c] = mColsHeight[c] + mItemBottomMargin;
		// A reused container moving to another column or slot has its view and spacer removed, so
		// addContainerToColsLayout re-adds it in the new place.
		if (container.mIsAddedToCol && (container.getColIndex() != c || container.getColItemIndex() != pos) && cols != null) {
			{
				final LinearLayout col = cols.get(container.getColIndex());
				final int at = col.indexOfChild(container.getParentView());
				if (at >= 0) {
					col.removeViews(at, Math.min(2, col.getChildCount() - at)); // item and its spacer
				}
				container.mIsAddedToCol = false;
			}
		}
		container.setColIndex(c);
		container.setColItemIndex(pos);
		mColsContainerNextPosition[c] = pos + 1;
		mContainers.add(container);
	}

	public void setItemIndexChangedListener(final ItemIndexChangedListener l) {
		mItemIndexChangedListener = l;
	}
	
	public void setOnScrollEndListener(final View view, final ScrollEndListener listener) {
		// Ignored entirely when the content is shorter than the display; otherwise the bottom view
		// is shown in the loader.
		final Rect rec = getDisplayRect();
		if( rec != null && mColMaxHeight < rec.bottom){
			return;
		}
		mScrollEndListener = listener;
		mBottomView = view;
		if (mNextPageLoaderView != null && mBottomView != null) {
			mNextPageLoaderView.removeAllViews();
			mNextPageLoaderView.addView(mBottomView);
			mNextPageLoaderView.setVisibility(View.VISIBLE);
		} else if (mNextPageLoaderView != null) {
			mNextPageLoaderView.setVisibility(View.GONE);
		}
	}

	protected void setPostAdapter(final StaggeredAdapter<?> adapter, final int delayInMils, final int selectedPosition) {
		L.d("delay - delayInMils: %s", delayInMils);
		// Posted on the calling thread's looper after delayInMils.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				setAdapter(adapter, selectedPosition);
			}
		}, delayInMils);
	}

	public void setPostAdapter(final StaggeredAdapter<?> adapter, final View view, final int selectedPosition, final ScrollEndListener listener) {
		setPostAdapter(adapter, view, selectedPosition, listener, DEFAULT_ADAPTER_DELAY);
	}

	public void setPostAdapter(final StaggeredAdapter<?> adapter, final View view, final int selectedPosition, final ScrollEndListener listener, int delay) {
		// Non-positive delays fall back to 100 ms; the view and listener are stored first so the
		// posted setAdapter sees them.
		if (delay <= 0) {
			delay = DEFAULT_ADAPTER_DELAY;
		}
		mBottomView = view;
		mScrollEndListener = listener;
		setPostAdapter(adapter, delay, selectedPosition);
	}

	public void smoothScrollTo(final int selectedPosition) {
		L.d("position: %s", selectedPosition);
		if (mColumns != null && mColumns.size() > 0 && mContainers != null) {
			Container container = null;
			// If several containers share the position, the last one wins.
			for (final Container c : mContainers) {
				if (c.mPosition == selectedPosition) {
					container = c;
				}
			}
			if (container != null) {
				final int top = container.getTop();
				smoothScrollTo(0, top);
				final int w = computeHorizontalScrollExtent();
				final int h = computeVerticalScrollExtent();
				// Recycles with a renew request over the unpadded viewport at the target top.
				final Rect mRect = new Rect(0, top, w, top + h);
				recycleContainer(mRect, true);
			}
		}
	}

	public void takeBackup() {
		if (mContainers != null) {
			// Keyed by getId; with duplicate ids, the later container wins.
			mContainersBackup = new HashMap<String,Container>();
			for (final Container container : mContainers) {
				mContainersBackup.put(container.getId(), container);
			}
			L.d("size - mContainersBackup.size(): %s", mContainersBackup.size());
		}
	}

	public static interface ScrollEndListener {
		void onScrollEnded();
	}

	/**
	 * A change triggers a delayed full re-layout; invalidation is ignored.
	 */
	class AdapterDatasetObserver extends DataSetObserver {

		public AdapterDatasetObserver() {}

		@Override
		public void onChanged() {
			handleDatasetChanged();
		}

		@Override
		public void onInvalidated() {
			// ignore
		}

	}

}
