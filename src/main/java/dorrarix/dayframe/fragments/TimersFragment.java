/*
 * Lists the timers held by the shared TimerManager and opens an editing screen for the chosen one.
 * The editor sits beside the list when the layout has a details container, and is pushed onto the
 * back stack otherwise. onAttach takes the manager's list and builds the adapter; initView detects
 * the pane mode, attaches the list and subscribes to manager updates so the adapter receives each
 * new list. Row clicks, new-timer creation and the editor callbacks all go through
 * setTimerFragmentByPosition, which picks the editor class by timer type. Toggling or deleting a
 * timer also requests or releases device-admin for screensaver and stop-device timers.
 */
package dorrarix.dayframe.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import dorrarix.dayframe.R;
import dorrarix.dayframe.activities.CoreFragment;
import dorrarix.dayframe.activities.DayFrameMenuActivity;
import dorrarix.dayframe.fragments.timers.AppTimerFragment;
import dorrarix.dayframe.fragments.timers.BlankTimerFragment;
import dorrarix.dayframe.fragments.timers.BrightnessTimerFragment;
import dorrarix.dayframe.fragments.timers.CoreTimerFragment;
import dorrarix.dayframe.fragments.timers.ScreensaverTimerFragment;
import dorrarix.dayframe.fragments.timers.StopDeviceTimerFragment;
import dorrarix.dayframe.helper.DayframeDeviceAdministrator;
import dorrarix.dayframe.managers.TimerManager;
import dorrarix.dayframe.model.datastores.CoachmarksDataStore;
import dorrarix.dayframe.model.timers.ScreensaverTimer;
import dorrarix.dayframe.model.timers.StopDeviceTimer;
import dorrarix.dayframe.model.timers.Timer;
import dorrarix.dayframe.model.timers.TimerFactory;
import dorrarix.dayframe.model.timers.TimerType;
import dorrarix.dayframe.services.TimerService;
import dorrarix.dayframe.util.DayFrameUtil;
import dorrarix.dayframe.util.DayframeAnalyticsUtil;
import dorrarix.photos.PhotoApp;
import dorrarix.util.L;

import com.crashlytics.android.Crashlytics;

import java.util.List;

public class TimersFragment extends CoreFragment {
	
	public static final String TAG = TimersFragment.class.getSimpleName();
	/**
	 * Static, so one selected index is shared by every instance of this fragment. onCreate resets
	 * it to 0, and setFragment clamps it to the list size.
	 */
	protected static int mSelectedPosition;
	
	protected TimerManager mTimerManager;
	protected List<Timer> mTimers;
	
	protected TimerListAdapter mAdapter;
	protected ListView mTimerList;
	protected View mCoachmarkTimer;
	
	protected DayframeDeviceAdministrator mDayframeDeviceAdmin;
	/**
	 * Once state has been saved, onStop no longer tries to remove the detail fragment.
	 */
	protected boolean mStateSaved = false;

	/**
	 * Given to every editor fragment so the list reacts when its timer is deleted or changes type.
	 */
	protected CoreTimerFragment.OnDeleteTimerListener mDeleteTimerListener = new CoreTimerFragment.OnDeleteTimerListener() {
		@Override
		public void onTimerDeleted(boolean itemDeleted) {
			L.d("Dual Pane: %s", itemDeleted);
			// In dual pane the list stays on screen. The selection resets to the first row, the
			// old detail is removed, and setFragment(false) shows the first timer, or a blank
			// editor if none remain. Single pane just returns to the list.
			if (mDualPane) {
				mSelectedPosition = 0;
				if (mAdapter != null) {
					mAdapter.notifyDataSetChanged();
				}
				if (getActivity() != null ) {
					getDfActivity().removeDetailFragment(TimersFragment.this);
				}
				setFragment(false);
			} else {
				if (getActivity() != null) {
					getActivity().onBackPressed();
				}
			}
			// The admin grant is dropped only if no active screensaver timer or switched-on
			// stop-device timer remains.
			removeActiveAdmin();
		}

		/**
		 * Opens the timer's screen for its new type. Single pane first pops the old type's
		 * screen, so Back still returns to the list.
		 */
		@Override
		public void onTimerTypeChanged(boolean dualPane, int position, Timer timer) {
			if (!dualPane) {
				getActivity().getSupportFragmentManager().popBackStack();
			}
			setTimerFragmentByPosition(dualPane, position, timer);
		}
	};
	
	@Override
	protected DayFrameMenuActivity getDfActivity() {
		return (DayFrameMenuActivity) getActivity();
	}
	
	@Override
	protected void applyConfigurationChanges(boolean isPaused) {
		L.d();
		// The detail pane is cleared before re-inflating, because the new layout may or may not
		// contain a details container.
		getDfActivity().removeDetailFragment(this);
		populateViewForOrientation(LayoutInflater.from(getActivity()), (ViewGroup) getView());
	}
	
	/**
	 * Must run on every freshly inflated layout. It re-detects dual pane from the details view, so
	 * mDualPane always matches the layout currently shown.
	 */
	protected void initView(View view) {
		L.d();
		// determine if in dualpane mode
		mDualPane = view.findViewById(R.id.details) != null;
		mTimerList = (ListView)view.findViewById(R.id.timerList);
		mTimerList.setAdapter(mAdapter);
		// Set EmptyView here
		View emptyView = view.findViewById(R.id.emptyView);
		mTimerList.setEmptyView(emptyView);
		getActivity().supportInvalidateOptionsMenu();
		
		mCoachmarkTimer = view.findViewById(R.id.coachmark_timer);
		CoachmarksDataStore store = new CoachmarksDataStore(getActivity());
		if (mCoachmarkTimer != null) {
			// Hidden by default. It is shown only on API 11 and later, when coachmarks are enabled
			// and the timers coachmark was never shown, and it is marked shown at once so it
			// appears only once.
			mCoachmarkTimer.setVisibility(View.GONE);
		}
		if ((Build.VERSION.SDK_INT >= 11) && (mCoachmarkTimer != null) && (store.shouldShowCoachmarks()) && (!store.wasTimersShown())) {
			mCoachmarkTimer.setVisibility(View.VISIBLE);
			mCoachmarkTimer.findViewById(R.id.ok).setOnClickListener(
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							mCoachmarkTimer.setVisibility(View.GONE);
						}
					});
			store.setTimersShown(true);
		}

		// Replaces the manager's listener each time a view is built. On each update the manager's
		// current list goes into the adapter, which then redraws.
		mTimerManager.setTimersUpdateListener(new TimerManager.TimersUpdateListener() {

			@Override
			public void onUpdated() {
				mTimers = mTimerManager.getTimers();
				if (mAdapter != null) {
					mAdapter.setTimer(mTimers);
				}
			}
		});
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		ActionBar supportActionBar = getDfActivity().getSupportActionBar();
        if (!supportActionBar.isShowing() ) {
        	supportActionBar.show();
    	}
        setHasOptionsMenu(true);
        // onPrepareOptionsMenu, the admin menu item and removeActiveAdmin all use this helper, so
        // they depend on onActivityCreated having run.
        mDayframeDeviceAdmin = new DayframeDeviceAdministrator(getActivity());
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Runs before onCreateView, so mTimers and mAdapter already exist when initView attaches
		// the adapter.
		mTimerManager = TimerManager.getInstance(getDfActivity().getApp());
		mTimers = mTimerManager.getTimers();
		mAdapter = new TimerListAdapter(getActivity(), mTimers);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mSelectedPosition = 0;
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		
		// The prime flag picks the menu resource. onOptionsItemSelected handles add by creating a
		// timer and addPrime by showing the upgrade prompt.
		if (!DayFrameUtil.isPrimeEnabled(getActivity().getApplicationContext())) {
			inflater.inflate(R.menu.menu_timers_prime, menu);
		} else {
			inflater.inflate(R.menu.menu_timers, menu);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_timers, container, false);
		// Clears any detail left from an earlier view before setFragment(false) decides what the
		// pane shows.
		getDfActivity().removeDetailFragment(this);
		initView(view);
		setFragment(false);
		return view;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		L.d();
		
		if (item.getItemId() == R.id.add) {
			// add Timer 
			L.d("add Clicked");
			setWithNewTimer();
		} else if (item.getItemId() == R.id.addPrime) {
			// Show prompt to upgrade
			L.d("add_prime Clicked");
			DayFrameUtil.onPrimeAlertClick(getActivity(), TAG + "-optionMenu", getDfActivity().getIAPHelper());
		 } else if (item.getItemId() == R.id.admin) {
			 // Dayframe Admin
			 L.d("admin Clicked");
			 // The admin item works as a toggle: it revokes the grant when active and otherwise
			 // asks for confirmation. onPrepareOptionsMenu shows the current state as the item's
			 // check mark.
			 if (mDayframeDeviceAdmin.isDeviceAdminActive()) {
				 mDayframeDeviceAdmin.removeActiveAdmin(getActivity());
			 } else {
				 mDayframeDeviceAdmin.showDeviceAdminConfirmDialog(getActivity());
			 }
		} else {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		L.d();
		MenuItem settings = menu.findItem(R.id.admin);
		settings.setChecked(mDayframeDeviceAdmin.isDeviceAdminActive());
		super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		DayframeAnalyticsUtil.logTimersShown();
		setActionbar();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mStateSaved = true;
	}
	
	@Override
	public void onStop() {
		super.onStop();
		// Only dual pane places a detail fragment next to the list, so single pane has nothing to
		// remove here.
		if (!mStateSaved && mDualPane) {
			getDfActivity().removeDetailFragment(this);
		}
	}
	
	/**
	 * Inflates straight into the existing container so orientation changes reuse this fragment
	 * instance. Single pane pushes no detail fragment here, so a rotation does not navigate.
	 */
	protected void populateViewForOrientation(LayoutInflater inflater, ViewGroup container) {
		L.d();
		container.removeAllViewsInLayout();
		View subview = inflater.inflate(R.layout.fragment_timers, container);
		initView(subview);
		setFragment(false);
		mConfChangedInBackground = false;
	}
	
	protected void removeActiveAdmin() {
		if (mDayframeDeviceAdmin.isDeviceAdminActive()) {
			boolean allOff = true;
			List<Timer> activeTimers = mTimerManager.getActiveTimers();
			for (Timer timer : activeTimers) {
				// Any screensaver timer in the active list keeps admin regardless of its on flag,
				// while a stop-device timer counts only when on. Example: a brightness timer plus
				// a switched-off stop-device timer leaves allOff true, and admin is removed.
				if ((timer instanceof ScreensaverTimer) || (timer instanceof StopDeviceTimer && timer.isOn())) {
					allOff = false;
					break;
				}
			}
			if (allOff) {
				mDayframeDeviceAdmin.removeActiveAdmin(getActivity());
			}
		}
	}

	@Override
	public void scrollToTop() {
		super.scrollToTop();
		if (mTimerList != null) {
			mTimerList.setSmoothScrollbarEnabled(true);
			mTimerList.smoothScrollToPosition(0);
		}
	}

	@Override
	protected void setActionbar() {
		super.setActionbar();
		getDfActivity().updateActionBar(R.string.timers_title);
	}
	
	protected void setFragment(boolean override) {
		// Clamp after deletions. With 3 timers and a stored position of 5, the position falls back
		// to 0.
		if (mTimers != null && mSelectedPosition >= mTimers.size()) {
			mSelectedPosition = 0;
		}
		// Dual pane always fills the detail pane. Single pane navigates only when override is
		// true, so building the view pushes no editor. An empty or null list passes a null timer,
		// which yields the blank editor.
		if (mDualPane) {
			// display the detailed fragment, if possible
			setTimerFragmentByPosition(mDualPane, mSelectedPosition, mTimers == null || mTimers.size() == 0 ? null : mTimers.get(mSelectedPosition));
		} else if (override) {
			setTimerFragmentByPosition(mDualPane, mSelectedPosition, mTimers == null || mTimers.size() == 0 ? null : mTimers.get(mSelectedPosition));
		}
	}

	protected void setNewTimerFragment(Fragment fragment, int position) {
        if (mDualPane) {
            // Make new fragment to show this selection.
            getDfActivity().setDetailsFragment(this, fragment);
            // Set the view in the list to indicate which item is being edited
            mTimerList.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
    		mTimerList.setItemChecked(position, true);
    		mTimerList.smoothScrollToPosition(position);
        } else {
        	getDfActivity().setFragmentWithBackStack(fragment, false);
        	// In single pane the editor covers the list, so any check is cleared and no row is
        	// highlighted.
        	mTimerList.setChoiceMode(AbsListView.CHOICE_MODE_NONE);
        	mTimerList.setItemChecked(-1, true);
        	mTimerList.smoothScrollToPosition(-1);
        }
    }
	
	protected void setTimerFragmentByPosition(boolean dualPane, int position, Timer timer) {
		CoreTimerFragment timerFragment = null;
		mTimerList.setItemChecked(position, true);
		// A null timer gets the blank editor. A type outside the four checked below creates no
		// fragment, and nothing changes on screen.
		if (timer == null) {
			timerFragment = new BlankTimerFragment(dualPane, mDeleteTimerListener);
		} else if (TimerType.SCREENSAVER.equals(timer.getTimerType())) {
			timerFragment = new ScreensaverTimerFragment(dualPane, getDfActivity().getApp(), position, timer, mDeleteTimerListener);
		} else if (TimerType.BRIGHTNESS.equals(timer.getTimerType())) {
			timerFragment = new BrightnessTimerFragment(dualPane, getDfActivity().getApp(), position, timer, mDeleteTimerListener);
		} else if (TimerType.LAUNCH_AN_APP.equals(timer.getTimerType())) {
			timerFragment = new AppTimerFragment(dualPane, getDfActivity().getApp(), position, timer, mDeleteTimerListener);
		} else if (TimerType.STOP_DEVICE.equals(timer.getTimerType())) {
			timerFragment = new StopDeviceTimerFragment(dualPane, getDfActivity().getApp(), position, timer, mDeleteTimerListener);
		}
		if (timerFragment != null) {
			setNewTimerFragment(timerFragment, position);
		}
	}
	
	/**
	 * Builds an editor from a type alone, with no existing timer, and marks the last row. Any
	 * other type gets a blank editor with no delete listener.
	 */
	protected void setTimerFragmentByType(boolean dualPane, TimerType type) {
		Fragment fragment = null;
		if (TimerType.SCREENSAVER.equals(type)) {
			fragment = new ScreensaverTimerFragment(dualPane, getDfActivity().getApp(), mDeleteTimerListener);
		} else if (TimerType.BRIGHTNESS.equals(type)) {
			fragment = new BrightnessTimerFragment(dualPane, getDfActivity().getApp(), type, mDeleteTimerListener);
		} else if (TimerType.LAUNCH_AN_APP.equals(type)) {
			fragment = new AppTimerFragment(dualPane, getDfActivity().getApp(), type, mDeleteTimerListener);
		} else if (TimerType.STOP_DEVICE.equals(type)) {
			fragment = new StopDeviceTimerFragment(dualPane, getDfActivity().getApp(), type, mDeleteTimerListener);
		} else {
			fragment = new BlankTimerFragment(dualPane, null);
		}
		// The last index; with an empty list this is -1.
		setNewTimerFragment(fragment, mTimers.size() - 1);
	}
	
	/**
	 * Show an alert to prompt the user to select the timer type to create
	 */
	@SuppressLint("DefaultLocale")
	protected void setWithNewTimer() {
		// The dialog lists every TimerType in declaration order, so the clicked index `which` maps
		// straight into this array.
		final TimerType[] timerTypes = TimerType.values();
		L.d("timerTypes.length: %d", timerTypes.length);
		showAlertDialog(new AlertDialog.Builder(getActivity())
				.setCancelable(true)
				.setTitle(R.string.new_timer)
				.setNegativeButton(R.string.cancel, null)
				.setAdapter(new ArrayAdapter<TimerType>(getActivity(), R.layout.list_item_simple_font, timerTypes) {
					
					@Override
					public View getView(int position, View convertView, ViewGroup parent) {
						View item = super.getView(position, convertView, parent);
						TextView text = (TextView) item.findViewById(R.id.text);
						ImageView icon = (ImageView) item.findViewById(R.id.icon);
						text.setText(getItem(position).getText(getContext()));
						return item;
					}
				}, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						TimerType selType = timerTypes[which];
						L.d("Dailog click - selType: %s", selType.getText(getActivity()));
						Timer timer = TimerFactory.createTimer(((PhotoApp) getActivity().getApplicationContext()), selType);
						// Screensaver and stop-device timers may prompt for admin before the timer
						// is added.
						showDeviceAdminDialog(timer);
						mTimerManager.addTimer(timer);
						mAdapter.notifyDataSetChanged();
						// Selection moves to the last index of mTimers, and the editor opens for
						// the new timer at that position.
						mSelectedPosition = mTimers.size() - 1;
						// set the edit fragment
						setTimerFragmentByPosition(mDualPane, mSelectedPosition, timer);
						// Drops the stored dialog reference once the choice has been handled.
						mCurrDialog = null;
					}
				}));
	}
	
	protected void showDeviceAdminDialog (Timer timer) {
		// Only these two timer types need admin. The prompt appears only when admin is not yet
		// granted and the fragment is still attached.
		if (((timer instanceof ScreensaverTimer) || (timer instanceof StopDeviceTimer)) && !mDayframeDeviceAdmin.isDeviceAdminActive()) {
			// show dialog to device admin permission
			if (getActivity() != null) {
				mDayframeDeviceAdmin.showDeviceAdminConfirmDialog(getActivity());
			}
		}
	}
	
	/**
	 * Adapter for the timer list view
	 */
	public class TimerListAdapter extends BaseAdapter {
		protected Context mContext;
		protected int mSelectedIndex;
		protected List<Timer> mAdapterTimers;
		
		public TimerListAdapter(Context mContext, List<Timer> timers) {
			this.mContext = mContext;
			this.mAdapterTimers = timers;
		}

		@Override
		public int getCount() {
			// A null list counts as empty, so the list's empty view is shown.
			return mAdapterTimers == null ? 0 : mAdapterTimers.size();
		}

		@Override
		public Timer getItem(int position) {
			return mAdapterTimers == null ? null : mAdapterTimers.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			Timer timer = getItem(position);
			ViewHolder holder;
			// Recycled rows reuse the holder stored in the view's tag; a holder is created only
			// when a new row is inflated.
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(R.layout.list_item_timer, parent, false);
				holder = new ViewHolder(convertView);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.setDetails(timer);
			
			// The click listener is set again on every bind, so a recycled row always opens the
			// timer at its current position.
			convertView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					L.d("position: %d", position);
					mSelectedPosition = position;
					setTimerFragmentByPosition(mDualPane, position, getItem(position));
				}
			});
			return convertView;
		}
		
		public void setTimer(List<Timer> timers) {
			this.mAdapterTimers = timers;
			notifyDataSetChanged();
		}
		
		class ViewHolder {
			protected ImageView mTimerIcon;
			protected TextView mTimerName;
			protected TextView mTimerDetail;
			protected SwitchCompat mTimerSwitch;
			protected Timer mTimer = null;
			
			public ViewHolder(View v) {
				mTimerIcon = (ImageView) v.findViewById(R.id.timerIcon);
				mTimerName = (TextView) v.findViewById(R.id.timerName);
				mTimerDetail = (TextView) v.findViewById(R.id.timerDetail);
				mTimerSwitch = (SwitchCompat) v.findViewById(R.id.timerSwitch);
				mTimerSwitch.setOnCheckedChangeListener(null);
			}
			
			public void setDetails (Timer timer) {
				if (timer != null) {
					mTimer = timer;
					mTimerIcon.setImageDrawable(mTimer.getIconResource(mContext));
					mTimerName.setText(mTimer.getTimerTitle(getActivity()));
					mTimerDetail.setText(mTimer.getFormattedTime(mContext) + " " + mTimer.getDaysText(mContext));
					// The old listener is removed before setChecked, so binding a recycled row
					// does not fire the previous timer's toggle handler. A listener for this timer
					// is attached afterwards.
					mTimerSwitch.setOnCheckedChangeListener(null);
					mTimerSwitch.setChecked(mTimer.isOn());
					mTimerSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						
						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							if (mTimer != null) {
								// Saves the new state through the manager's data store and informs
								// TimerService. Turning a timer on may prompt for admin; turning
								// it off may release admin.
								mTimer.setOn(isChecked);
					            TimerManager.getInstance(((PhotoApp) getActivity().getApplicationContext())).updateDataStore();
								TimerService.updateService(mContext);
								DayframeAnalyticsUtil.logTimersToggle(mTimer);
								if (isChecked) {
									showDeviceAdminDialog(mTimer);
								} else {
									removeActiveAdmin();
								}
							} else {
								// A toggle with no bound timer is logged to Crashlytics and
								// otherwise ignored.
								Exception ex = new Exception("mTimer is null in TimersFragment.setDetails()");
								Crashlytics.logException(ex);
							}
						}
					});
				}
			}
			
		}
	}
	
}
