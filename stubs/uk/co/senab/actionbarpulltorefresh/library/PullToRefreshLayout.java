/*
 * Stand-in for ActionBar-PullToRefresh's PullToRefreshLayout, 0.7-style API (not served by any
 * registry in a version with this API): a FrameLayout for layouts whose children become the
 * refreshable views of a PullToRefreshAttacher. It hands its touch events, taken against its
 * first child, to the attacher.
 */
package uk.co.senab.actionbarpulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

public class PullToRefreshLayout extends FrameLayout {
	private PullToRefreshAttacher mPullToRefreshAttacher;

	public PullToRefreshLayout(Context context) {
		this(context, null);
	}

	public PullToRefreshLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public PullToRefreshLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Registers every child with the attacher under the listener, taking them off the attacher
	 * set before. A null attacher only takes them off.
	 */
	public void setPullToRefreshAttacher(PullToRefreshAttacher attacher,
			PullToRefreshAttacher.OnRefreshListener refreshListener) {
		View view;
		for (int i = 0, z = getChildCount(); i < z; i++) {
			view = getChildAt(i);
			if (mPullToRefreshAttacher != null) {
				mPullToRefreshAttacher.removeRefreshableView(view);
			}
			if (attacher != null) {
				attacher.addRefreshableView(view, refreshListener);
			}
		}
		mPullToRefreshAttacher = attacher;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (mPullToRefreshAttacher != null && getChildCount() > 0) {
			return mPullToRefreshAttacher.onInterceptTouchEvent(getChildAt(0), event);
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mPullToRefreshAttacher != null && getChildCount() > 0) {
			return mPullToRefreshAttacher.onTouchEvent(getChildAt(0), event);
		}
		return super.onTouchEvent(event);
	}
}
