/*
 * Base for the app's fragments. It tracks pause state and the last orientation so that subclasses
 * receive orientation changes through applyConfigurationChanges. A change is applied at once by
 * onConfigurationChanged while the fragment is resumed, or deferred to onResume when the
 * orientation changed while it was paused. It also remembers the dialog it last showed so that
 * dialog can be dismissed on a configuration change. It wires clicks on the action bar's custom
 * view to scrollToTop and offers a delayed action bar show, whose pending callbacks onDetach
 * clears.
 */
package dorrarix.dayframe.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.TextView;

import dorrarix.dayframe.DayFrameAppImpl;
import dorrarix.dayframe.managers.cast.CastManager;
import dorrarix.dayframe.util.DayFrameUtil;
import dorrarix.util.ExceptionLogger;
import dorrarix.util.L;
import dorrarix.util.Util;

public abstract class CoreFragment extends Fragment {
	/**
	 * Set by each showAlertDialog overload; cleared only when onConfigurationChanged dismisses a
	 * showing dialog.
	 */
	protected Dialog mCurrDialog;
	protected boolean mDualPane;
	/**
	 * The orientation last handed to subclasses, compared against the current one in onResume.
	 */
	protected int mLastOrientationState;
	protected boolean mConfChangedInBackground;
	/**
	 * True from onPause until the end of the next onResume; onCreate starts it as false.
	 */
	protected boolean mIsPaused;
	
	//custom actionbar title
	protected TextView actionBarTitle;
	
	protected boolean isBarShowing = true;
	
	/**
	 * Created when the fragment is constructed, so the delayed runnables run on that thread's
	 * looper.
	 */
	Handler actionBarHandler = new Handler();
	
	public CoreFragment() {
		
	}
	
	public CoreFragment(boolean detailFragment) {
		
	}
	
	protected CastManager getCastManager() {
		return DayFrameAppImpl.getStaticCastManager(getActivity());
	}
	
	protected DayFrameMenuActivity getDfActivity(){
		return (DayFrameMenuActivity) getActivity();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		L.d();
		
		mIsPaused = false;
		mConfChangedInBackground = false;
		mLastOrientationState = getResources().getConfiguration().orientation;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		L.d();
		
		// A missing custom view or a host that is not an ActionBarActivity throws here. The
		// exception is logged and the title click is simply not wired.
		try{
			((ActionBarActivity) getActivity()).getSupportActionBar().getCustomView().setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					scrollToTop();
				}
			});
		
		}
		catch(Exception e){
			ExceptionLogger.log(e);
		}
		
	}
	
	
	
	protected void setActionbar(){
		
	}
	
	protected void showAlertDialog(Dialog dialog) {
		mCurrDialog = dialog;
		DayFrameUtil.showDialog(getActivity(), dialog);
	}
	

	protected void showAlertDialog(AlertDialog.Builder alert) {
		// The dialog returned by DayFrameUtil is stored, so this overload also leaves mCurrDialog
		// pointing at the visible dialog.
		mCurrDialog = DayFrameUtil.showDialog(getActivity(), alert);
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
		L.d();

		// Example: paused in portrait, resumed in landscape, the two values differ, so the flag
		// becomes true.
		mConfChangedInBackground = mLastOrientationState != getResources().getConfiguration().orientation;

		// On the first resume after onCreate, mIsPaused is still false, so nothing is applied.
		// Changes are handled here only after a real pause.
		if (mConfChangedInBackground && mIsPaused) {
			applyConfigurationChanges(Util.isInLandscapeMode(getActivity()));
			mLastOrientationState = getResources().getConfiguration().orientation;
		}

		mIsPaused = false;
	}

	/**
	 * Applies orientation-dependent changes, given whether the activity is in landscape mode
	 */
	protected abstract void applyConfigurationChanges(boolean newIsInLandscapeMode);
	
	protected void showDelayedActionBar(boolean showBar){
	}
	/**
	 * Shows the ActionBar after a short delay,
	 * cancelling any pending show
	 */
	protected void startActionBarDelay(){
		// Clearing pending callbacks first means calls repeated within 200 ms produce a single
		// show.
		actionBarHandler.removeCallbacksAndMessages(null);
		
		actionBarHandler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				((ActionBarActivity) getActivity()).getSupportActionBar().show();
				
			}
		}, 200);
	}

	
	@Override
	public void onDestroy() {
		L.d();
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		L.d();
		super.onDestroyView();
	}

	@Override
	public void onDetach() {
		L.d();
		// Dropping pending runnables keeps the delayed show from calling getActivity after
		// detachment, when it would be null.
		actionBarHandler.removeCallbacksAndMessages(null);
		super.onDetach();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		L.d();
		super.onConfigurationChanged(newConfig);

		// The showing dialog is dismissed and forgotten so no stale dialog survives the
		// orientation change.
		if (mCurrDialog!=null && mCurrDialog.isShowing()) {
			mCurrDialog.dismiss();
			mCurrDialog = null;
		}

		// While paused the change is only flagged, and onResume applies it by comparing
		// orientations.
		if (!mIsPaused) {
			applyConfigurationChanges(Util.isInLandscapeMode(getActivity()));

			mConfChangedInBackground = false;
			mLastOrientationState = getResources().getConfiguration().orientation;
		} else {
			mConfChangedInBackground = true;
		}
	}

	@Override
	public void onStop() {
		L.d();
		super.onStop();
	}
	
	
	//to be implemented by subclasses
	public void scrollToTop(){
		
	}
}
