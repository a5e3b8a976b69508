/*
 * Stand-in for jfeinstein10's SlidingMenu library (not served by any registry): a plain view that
 * holds the menu settings the app makes and tracks whether the menu is showing. It draws no menu
 * and slides nothing; toggle() opens the (left) menu, calling its OnOpenListener, or closes it.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class SlidingMenu extends RelativeLayout {
	public static final int LEFT = 0;
	public static final int RIGHT = 1;
	public static final int LEFT_RIGHT = 2;

	public static final int TOUCHMODE_MARGIN = 0;
	public static final int TOUCHMODE_FULLSCREEN = 1;
	public static final int TOUCHMODE_NONE = 2;

	private boolean mSlidingEnabled = true;
	private int mMode = LEFT;
	private int mTouchModeAbove = TOUCHMODE_MARGIN;
	private int mBehindWidth;
	private float mFadeDegree;
	private int mSecondaryShadowDrawableRes;
	private boolean mMenuShowing = false;
	private OnOpenListener mOpenListener;
	private OnOpenListener mSecondaryOpenListener;

	public interface OnOpenListener {
		public void onOpen();
	}

	public SlidingMenu(Context context) {
		this(context, null);
	}

	public SlidingMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setSlidingEnabled(boolean b) {
		mSlidingEnabled = b;
	}

	/**
	 * @param mode LEFT, RIGHT or LEFT_RIGHT
	 */
	public void setMode(int mode) {
		mMode = mode;
	}

	public void setBehindWidthRes(int resId) {
		mBehindWidth = (int) getContext().getResources().getDimension(resId);
	}

	public void setFadeDegree(float f) {
		mFadeDegree = f;
	}

	/**
	 * @param i TOUCHMODE_MARGIN, TOUCHMODE_FULLSCREEN or TOUCHMODE_NONE
	 */
	public void setTouchModeAbove(int i) {
		mTouchModeAbove = i;
	}

	public void setSecondaryShadowDrawable(int resId) {
		mSecondaryShadowDrawableRes = resId;
	}

	public void setOnOpenListener(OnOpenListener listener) {
		mOpenListener = listener;
	}

	/** Spelled as in the library. */
	public void setSecondaryOnOpenListner(OnOpenListener listener) {
		mSecondaryOpenListener = listener;
	}

	public boolean isMenuShowing() {
		return mMenuShowing;
	}

	/**
	 * Closes the menu when it is showing, else opens the left menu.
	 */
	public void toggle() {
		if (mMenuShowing) {
			mMenuShowing = false;
		} else {
			// The open listener runs at once here, unlike the library, which calls it only after
			// the slide to the menu ends.
			mMenuShowing = true;
			if (mOpenListener != null) {
				mOpenListener.onOpen();
			}
		}
	}
}
