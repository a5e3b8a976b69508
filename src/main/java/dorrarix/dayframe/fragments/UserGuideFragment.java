/*
 * Shows a swipeable guide whose pages are found at runtime. Layouts named with a prefix plus an
 * increasing number are inflated into a HorizontalSwipeView until a number has no layout, and each
 * page gets a bullet indicator. The current page index is static, so it survives rebuilding the
 * view; swipes update it and move the highlighted bullet. Configuration changes re-inflate into
 * the existing container and re-run init, deferred to onResume while paused. While attached, the
 * sliding menu uses margin touch mode, and detaching restores fullscreen mode.
 */
package dorrarix.dayframe.fragments;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import dorrarix.dayframe.R;
import dorrarix.dayframe.activities.DayFrameMenuActivity;
import dorrarix.ui.HorizontalSwipeView;
import dorrarix.ui.HorizontialListView;
import dorrarix.ui.slidemenu.SlidingMenuTouchMode;
import dorrarix.util.L;
import dorrarix.util.Util;

public class UserGuideFragment extends Fragment {

	/**
	 * Static, so re-inflating after a rotation scrolls back to the same page. onCreate resets it
	 * to 0 for a new fragment.
	 */
	public static int mSelectedItem = 0;
	
	protected View mView;
	protected Activity mActivity;
	protected boolean mIsPaused, mConfChangedInBackground;
	protected HorizontialListView $list;
	protected HorizontalSwipeView mSwiper;
	protected LinearLayout mBullets;
	protected Button mPromptBtn;
	protected boolean mBlurred = false;
	protected boolean mBlurring = false;
	protected boolean $initialized = false;
	protected HorizontalSwipeView.OnPageChangedListener $pageChangedListener;
	public DayFrameMenuActivity getDfActivity() {
		return (DayFrameMenuActivity) getActivity();
	}
	
	protected void applyConfigurationChanges() {
		L.d();
		getActivity().supportInvalidateOptionsMenu();
		populateViewForOrientation(LayoutInflater.from(getActivity()), (ViewGroup) getView());
		init();
	}

	protected void createPages() {
		String prefix = getPrefix();
		// Layout IDs begin at page 0
		for (int i = 0; i < 99; i++) {
			String layoutName = prefix + i;
			int layout = Util.getLayoutResource(mActivity, layoutName);
			if (layout > 0) {
				View page = View.inflate(mActivity, layout, null);
				mSwiper.addView(page);
				// Create a bullet for it
				ImageView img = new ImageView(mActivity);
				img.setImageResource(R.drawable.ic_walkthrough_bullet);
				mBullets.addView(img);
				
				// Is this the prompt for more features?
				Button button = (Button)page.findViewById(R.id.prompt);
				// If several pages contain a prompt button, the last one found is kept.
				if (button != null) {
					mPromptBtn = button;
				}
			} else {
				break;
			}
		}
	}
	
	/**
	 * Overriding this prefix changes which numbered layouts createPages loads.
	 */
	protected String getPrefix() {
		return "view_guide_page";
	}
		
	protected void init() {
		
		mBullets = (LinearLayout)mView.findViewById(R.id.bullets);
		mSwiper = (HorizontalSwipeView)mView.findViewById(R.id.swiper);
		createPages();
		
		mSwiper.scrollToPage(mSelectedItem);
		// Passing 0 as the old index resets the first bullet and highlights the selected one.
		// Bullet indexes match page indexes because createPages adds both in the same order.
		updateBullet(0, mSelectedItem);
		
		mSwiper.setOnPageChangedListener(new HorizontalSwipeView.OnPageChangedListener() {
			@Override
			public void onPageChanged(int oldPage, int newPage) {
				mSelectedItem = newPage;
				updateBullet(oldPage, newPage);
			}
			
			@Override
			public void onPullDown () {
				((DayFrameMenuActivity) getActivity()).openSideMenu();
			}
		});
				
		if (mPromptBtn != null) {
			mPromptBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					((DayFrameMenuActivity) getActivity()).onPrimeClick();
				}
			});
			mPromptBtn.setFocusable(true);
			mPromptBtn.setFocusableInTouchMode(true);
			mPromptBtn.requestFocus();
		}
	}

	
    @Override
	public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.mActivity = activity;
		setHasOptionsMenu(true);
		getDfActivity().setTouchMode(SlidingMenuTouchMode.MARGIN);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		L.d();
		if (!mIsPaused) {
			applyConfigurationChanges();
		} else {
			// While paused, the change is only flagged; onResume applies it.
			mConfChangedInBackground = true;
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mIsPaused = false;
		mConfChangedInBackground = false;
		mSelectedItem = 0;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		getActivity().supportInvalidateOptionsMenu();
		mView = inflater.inflate(R.layout.fragment_guide, container, false);
		init();
		return mView;
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		getDfActivity().setTouchMode(SlidingMenuTouchMode.FULLSCREEN);
	}
	
	@Override
	public void onPause() {
		L.d();
		super.onPause();
		mIsPaused = true;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		getDfActivity().setupActionbarFromFragment(getString(R.string.quick_guide_title), null, 0, false, false);
		mIsPaused = false;
		if (mConfChangedInBackground) {
			applyConfigurationChanges();
		}
	}
	
    protected void populateViewForOrientation(LayoutInflater inflater, ViewGroup container) {
        L.d();
        container.removeAllViewsInLayout();
        // Replaces mView, so the following init finds the new swiper and bullets rather than the
        // old ones.
        mView = inflater.inflate(R.layout.fragment_guide, container);
        mConfChangedInBackground = false;
    }


	/**
	 * If both indexes are equal, the second call leaves that bullet highlighted.
	 */
	protected void updateBullet(int oldIndex, int newIndex) {
		ImageView img = (ImageView)mBullets.getChildAt(oldIndex);
		img.setImageResource(R.drawable.ic_walkthrough_bullet);
		
		img = (ImageView)mBullets.getChildAt(newIndex);
		img.setImageResource(R.drawable.ic_walkthrough_bullet_on);
	}
}
