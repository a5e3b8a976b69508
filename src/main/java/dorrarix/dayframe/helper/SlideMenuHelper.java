/*
 * Sets up a SlidingMenu with a left and a right menu fragment, and refreshes each side's list
 * whenever it opens. onCreate has to run first: it places or restores both fragments, sets the
 * menu's look and touch mode, and registers the open listeners. On a fresh start new fragments are
 * committed into their frames; on a restore the ones the FragmentManager already holds are looked
 * up. Both fragment fields stay null until onCreate runs.
 */
package dorrarix.dayframe.helper;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuInflater;

import dorrarix.dayframe.R;
import dorrarix.dayframe.fragments.SlidingLeftMenuFragment;
import dorrarix.dayframe.fragments.SlidingRightMenuFragment;
import dorrarix.dayframe.util.DayframeAnalyticsUtil;
import dorrarix.ui.slidemenu.SlidingMenuTouchMode;
import dorrarix.util.L;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

public class SlideMenuHelper {
	public static final String TAG = "SlideMenuHelper";
	
	protected SlidingMenu mSlidingMenu;
	protected FragmentManager mFragementManager;
	protected MenuInflater mMenuInflater;
	protected SlidingLeftMenuFragment mLeftMenuFragment;
	protected SlidingRightMenuFragment mRightMenuFragment;

	public SlideMenuHelper(SlidingMenu sm, FragmentManager fm, MenuInflater mi) {
		this.mSlidingMenu = sm;
		this.mFragementManager = fm;
		this.mMenuInflater = mi;
	}

	/**
	 * Call this before updateMenus, and before any menu can open, because those paths use both
	 * fragment fields.
	 */
	public void onCreate(Bundle savedInstanceState) {
		initSlidingMenu(savedInstanceState);
	}

	protected void initSlidingMenu(Bundle savedInstanceState) {
		mSlidingMenu.setSlidingEnabled(true);

		setLeftSlidingMenu(savedInstanceState);
		setRightSlidingMenu(savedInstanceState);

		// LEFT_RIGHT turns on both sides; the "secondary" shadow and open listener set below
		// belong to the right-hand menu.
		mSlidingMenu.setMode(SlidingMenu.LEFT_RIGHT);
		mSlidingMenu.setBehindWidthRes(R.dimen.slidingmenu_width);
		mSlidingMenu.setFadeDegree(.35f);
		mSlidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		mSlidingMenu
		.setSecondaryShadowDrawable(R.drawable.slider_right_shadow);

		mSlidingMenu.setSecondaryOnOpenListner(new SlidingMenu.OnOpenListener() {

			@Override
			public void onOpen() {
				L.d(TAG,  "right menu open");
				// The fragment is read when the menu opens, so it is whichever one
				// setRightSlidingMenu stored, fresh or restored.
				getRightMenuFragment().updateRightSideMenuList();
				DayframeAnalyticsUtil.logRightMenuOpen(mSlidingMenu.getContext());
			}
		}); 

		mSlidingMenu.setOnOpenListener(new SlidingMenu.OnOpenListener() {

			@Override
			public void onOpen() {
				L.d(TAG,  "left menu open");
				getLeftMenuFragment().updateLeftSideMenuList();
				DayframeAnalyticsUtil.logLeftMenuOpen(mSlidingMenu.getContext());
			}
		});
	}

	/**
	 * Refreshes both lists straight away; both fragments must already be set by onCreate.
	 */
	public void updateMenus(Context ctx) {
		mLeftMenuFragment.updateLeftSideMenuList();
		mRightMenuFragment.updateRightSideMenuList();
	}

	public void setTouchMode(SlidingMenuTouchMode mode) {
		mSlidingMenu.setTouchModeAbove(mode.getMode());
	}

	protected void setLeftSlidingMenu(Bundle savedInstanceState) {
		// A null bundle means a first creation, so a new fragment is added; on a restore the
		// manager has already put the old one back, and adding another would stack a duplicate in
		// the frame.
		if (savedInstanceState == null) {
			FragmentTransaction t = mFragementManager.beginTransaction();
			mLeftMenuFragment = new SlidingLeftMenuFragment();
			t.replace(R.id.menu_frame, mLeftMenuFragment);
			t.commit();
		} else {
			// The cast expects menu_frame to hold a SlidingLeftMenuFragment.
			mLeftMenuFragment = (SlidingLeftMenuFragment) mFragementManager
					.findFragmentById(R.id.menu_frame);
		}
	}

	protected void setRightSlidingMenu(Bundle savedInstanceState) {
		if (savedInstanceState == null) {
			FragmentTransaction t = mFragementManager.beginTransaction();
			setRightMenuFragment(new SlidingRightMenuFragment());
			t.replace(R.id.menu_frame_right, getRightMenuFragment());
			t.commit();
		} else {
			setRightMenuFragment((SlidingRightMenuFragment) mFragementManager
					.findFragmentById(R.id.menu_frame_right));
		}
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		mMenuInflater.inflate(R.menu.menu, menu);
		L.d(TAG,  "menu");
		// toggle flips the state, so the showing check makes this only ever close the menu.
		if (mSlidingMenu.isMenuShowing()) {
			mSlidingMenu.toggle();
		}
		return true;
	}

	public SlidingRightMenuFragment getRightMenuFragment() {
		return mRightMenuFragment;
	}

	public void setRightMenuFragment(SlidingRightMenuFragment mRightMenuFragment) {
		this.mRightMenuFragment = mRightMenuFragment;
	}
	
	public SlidingLeftMenuFragment getLeftMenuFragment() {
		return mLeftMenuFragment;
	}

}
