package dorrarix.dayframe.fragments;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.View;

import dorrarix.dayframe.R;
import dorrarix.dayframe.activities.DayFrameMenuActivity;
import dorrarix.dayframe.util.DayframeAnalyticsUtil;
import dorrarix.util.L;

/**
 * Builds and drives the two navigation drawers of activity_dayframe: the DrawerLayout that holds
 * the main frame, the LeftDrawer (menu and library) and the RightDrawer (playlists and their
 * streams). Opening a drawer refreshes it, as the sliding-menu version (SlideMenuHelper) did.
 */
public class DrawerHelper {
	public static final String TAG = DrawerHelper.class.getSimpleName();

	protected DayFrameMenuActivity mActivity;
	protected DrawerLayout mDrawerLayout;
	protected ActionBarDrawerToggle mDrawerToggle;
	protected LeftDrawer mLeftDrawer;
	protected RightDrawer mRightDrawer;

	public DrawerHelper(DayFrameMenuActivity activity) {
		mActivity = activity;
	}

	/**
	 * Must run after the activity has set activity_dayframe as its content: the DrawerLayout is
	 * the parent of the main frame, and the drawers are its LeftDrawer and RightDrawer children.
	 */
	public void onCreate(Bundle savedInstanceState) {
		// The DrawerLayout is found as the direct parent of main_frame_layout; the cast fails if
		// the frame is nested any deeper.
		mDrawerLayout = (DrawerLayout) mActivity.findViewById(R.id.main_frame_layout).getParent();

		// Drawers are found by type, not by id. If either is missing, the initDrawerItems calls
		// below throw a NullPointerException.
		for (int i = 0; i < mDrawerLayout.getChildCount(); i++) {
			View child = mDrawerLayout.getChildAt(i);
			if (child instanceof LeftDrawer) {
				mLeftDrawer = (LeftDrawer) child;
			} else if (child instanceof RightDrawer) {
				mRightDrawer = (RightDrawer) child;
			}
		}

		mLeftDrawer.initDrawerItems();
		mRightDrawer.initDrawerItems();

		mDrawerToggle = new ActionBarDrawerToggle(mActivity, mDrawerLayout, R.string.menu, R.string.close) {
			@Override
			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
				// Only these two drawers are refreshed and logged on open; any other drawer view
				// opens unchanged.
				if (drawerView == mLeftDrawer) {
					L.d(TAG, "left menu open");
					mLeftDrawer.updateLeftDrawer();
					DayframeAnalyticsUtil.logLeftMenuOpen(mActivity);
				} else if (drawerView == mRightDrawer) {
					L.d(TAG, "right menu open");
					mRightDrawer.updateRightDrawer();
					DayframeAnalyticsUtil.logRightMenuOpen(mActivity);
				}
			}
		};
		mDrawerLayout.setDrawerListener(mDrawerToggle);
	}

	public void closeDrawers() {
		mDrawerLayout.closeDrawers();
	}

	/**
	 * Both this and syncState use the toggle made in onCreate, so they must not run before it.
	 */
	public void onConfigurationChanged(Configuration newConfig) {
		mDrawerToggle.onConfigurationChanged(newConfig);
	}

	public void openLeftDrawer() {
		mDrawerLayout.openDrawer(GravityCompat.START);
	}

	/**
	 * Prime state decides which items of the left drawer are shown.
	 */
	public void primeStateChanged() {
		mLeftDrawer.updateLeftDrawer();
	}

	public void syncState() {
		mDrawerToggle.syncState();
	}

	/**
	 * Closes the left drawer when it is open, and opens it otherwise.
	 */
	public void toggleDrawer() {
		// Only the START drawer is toggled here; the right drawer is opened and closed by the
		// DrawerLayout alone.
		if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
			mDrawerLayout.closeDrawer(GravityCompat.START);
		} else {
			mDrawerLayout.openDrawer(GravityCompat.START);
		}
	}

	public void updateRightDrawer() {
		mRightDrawer.updateRightDrawer();
	}
}
