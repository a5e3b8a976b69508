/*
 * Holds one item of a staggered layout: its size, URL, column and index within that column,
 * vertical offset, and a LinearLayout sized to the item that hosts its view. The view comes from
 * the listener: load creates or rebinds it, and loadView, release and cancleImageRequest pass
 * lifecycle events to that listener while updating the loaded flag. Static helpers sort containers
 * by column or by vertical position.
 */
package dorrarix.ui.staggeredview;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.widget.LinearLayout;

import dorrarix.util.ExceptionLogger;
import dorrarix.util.L;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class Container {
	public StaggeredAdapter.IContainerListener mListener;

	public View mView;

	public int mPosition;

	public int mViewWidth;
	public int mViewHeight;

	protected int mColIndex;
	protected int mColItemIndex;

	protected int mTop;
	protected Recycler mRecycler;

	/**
	 * Set true by a successful load, and cleared by release, cancleImageRequest, or loadView when
	 * no view exists.
	 */
	protected boolean mIsLoaded = false;

	protected String mUrl;
	protected LinearLayout mParentView;

	public boolean mIsAddedToCol;

	public Container(Context context, int position, int viewHeight, int viewWidth, String url, StaggeredAdapter.IContainerListener listener) {
		mPosition = position;
		mListener = listener;
		mViewHeight = viewHeight;
		mViewWidth = viewWidth;
		mUrl = url;
		mParentView = new LinearLayout(context);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(viewWidth, viewHeight);
		mParentView.setLayoutParams(params);
	}

	public static void sortByColPosition(List<Container> containers) {
		L.d("start - System.currentTimeMillis(): %s, size - containers.size(): %s", System.currentTimeMillis(), containers.size());
		// Orders by ascending column index; Collections.sort is stable, so containers in the same
		// column keep their relative order.
		Collections.sort(containers, new Comparator<Container>() {
			@Override
			public int compare(Container con1, Container con2) {
				int result = 0;
				int colIndex1 = con1.getColIndex();
				int colIndex2 = con2.getColIndex();
				if (colIndex2 < colIndex1) {
					result = 1;
				} else if (colIndex1 < colIndex2) {
					result = -1;
				}
				return result;
			}
		});
		L.d("end - System.currentTimeMillis(): %s, size - containers.size(): %s", System.currentTimeMillis(), containers.size());
	}

	public static void sortByX(List<Container> containers) {
		L.d("start - System.currentTimeMillis(): %s, size - containers.size(): %s", System.currentTimeMillis(), containers.size());
		Collections.sort(containers, new Comparator<Container>() {
			@Override
			public int compare(Container con1, Container con2) {
				// Ascending by top, with ties broken by ascending bottom; e.g. tops 10 and 10 with
				// heights 50 and 30 give bottoms 60 and 40, so the second container sorts first.
				int result = 1;

				int x1 = con1.mTop;
				int x2 = con2.mTop;

				int x1b = con1.mTop + con1.getHeight();
				int x2b = con2.mTop + con2.getHeight();

				if (x2 >= x1) {
					if (x1 < x2) {
						result = -1;
					} else if (x2b >= x1b) {
						if (x1b < x2b) {
							result = -1;
						} else {
							result = 0;
						}
					}
				}
				return result;
			}
		});
		L.d("end - System.currentTimeMillis(): %s, size - containers.size(): %s", System.currentTimeMillis(), containers.size());
	}

	public void cancleImageRequest() {
		mIsLoaded = false;

		if (mListener != null) {
			mListener.onCancleImageRequest(mView);
		}
	}

	@Override
	public boolean equals(Object object) {
		// Equality ignores position: two containers with the same width, height and URL compare
		// equal.
		Container item = (Container) object;
		return item.getId().equals(getId());
	}

	public int getBottom() {
		return mTop + mViewHeight;
	}

	public int getColIndex() {
		return mColIndex;
	}

	public int getColItemIndex() {
		return mColItemIndex;
	}

	public int getHeight() {
		return mViewHeight;
	}

	public String getId() {
		return mViewWidth + "#" + mViewHeight + "#" + mUrl;
	}

	public View getParentView() {
		return mParentView;
	}

	public int getTop() {
		return mTop;
	}

	protected boolean isRectUnion(Rect main, int x, int y, int x2, int y2) {
		Rect itemRect = new Rect(mParentView.getLeft(), mParentView.getTop(), mParentView.getRight(), mParentView.getBottom());
		return isRectUnion(main, itemRect);
	}

	protected boolean isRectUnion(Rect main, Rect item) {
		// True when the item's top or bottom falls in [main.top, main.bottom), and horizontal
		// edges are not consulted; with main 0..100, an item spanning 80..150 matches through its
		// top.
		return main.top <= item.top && item.top < main.bottom || main.top <= item.bottom && item.bottom < main.bottom;
	}

	public boolean isVisibleToRect(Rect rect) {
		return isRectUnion(rect, mParentView.getLeft(), mParentView.getTop(), mParentView.getRight(), mParentView.getBottom());
	}

	public void load() {
		final StaggeredAdapter.IContainerListener listener = mListener;

		try {
			if (listener != null) {
				View view = mView;
				// With no view yet, clear the host, ask the listener for a fresh view with null as
				// the reuse argument, and attach it; otherwise the listener rebinds the existing
				// view.
				if (view == null) {
					mParentView.removeAllViews();

					if (mView == null) {
						mView = mListener.getView(mPosition, mView);
					}
					mParentView.addView(mView);
				} else {
					listener.getView(mPosition, mView);
				}
				// Reached only when getView did not throw; an exception leaves the flag unchanged
				// and is only logged.
				mIsLoaded = true;
			}
		} catch (Exception e) {
			ExceptionLogger.log(e);
		}
	}

	public void loadView(boolean fromReleaseContainer) {
		if (mListener != null) {
			// Without a view there is nothing to bind, so the container is marked unloaded instead
			// of calling onLoad.
			if (mView == null) {
				mIsLoaded = false;
			} else {
				mListener.onLoad(mPosition, mView, fromReleaseContainer);
			}
		}
	}

	public void release() {
		mIsLoaded = false;
		if (mListener != null) {
			mListener.onRelease(mView);
		}
	}

	public void setColIndex(int rowIndex) {
		mColIndex = rowIndex;
	}

	public void setColItemIndex(int itemIndex) {
		mColItemIndex = itemIndex;
	}

	public void setRecycler(Recycler recycler) {
		mRecycler = recycler;
	}

	public void setTop(int top) {
		mTop = top;
	}
}
