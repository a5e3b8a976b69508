/*
 * Builds the miscellaneous preferences screen: developer-only toggles, phone rotation lock,
 * restore defaults, checking-in notifications and an uninstall entry. initSettings does all the
 * wiring and runs from onActivityCreated, after onCreateView has inflated the layout, since every
 * lookup goes through getView(). Each toggle has a row and a checkbox that both route through one
 * setter. That setter writes the pref and syncs the checkbox, so the two views stay in agreement.
 */
package dorrarix.dayframe.fragments.preferences;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import dorrarix.dayframe.DayFramePrefsUtil;
import dorrarix.dayframe.R;
import dorrarix.dayframe.helper.DayframeDeviceAdministrator;
import dorrarix.dayframe.model.datastores.CoachmarksDataStore;
import dorrarix.dayframe.notifications.DayframeCheckingInNotifier;
import dorrarix.util.L;
import dorrarix.util.Util;

public class MiscPrefs extends PrefsCoreDetailFragment {
	/**
	 * Created in initSettings and used by setCheckingInCheck; null until initSettings has run.
	 */
	protected DayframeCheckingInNotifier mCheckingInNotifier;

	public MiscPrefs(boolean isDetailFragment) {
		super(isDetailFragment);
	}

	public MiscPrefs() {
		super(false);
	}

	/**
	 * inits the pref settings and the surrounding layout that represent them
	 * /callbacks
	 */
	protected void initSettings() {
		// Developer prefs (prime, onboarding, coach mark reset) are wired only in development
		// mode; otherwise their whole category is hidden.
		if (Util.isInDevelopmentMode(getActivity().getApplicationContext())) {
			final LinearLayout showPrimePrefLayout = (LinearLayout) getView().findViewById(R.id.showPrimePref);
			final LinearLayout showOnboardingPrefLayout = (LinearLayout) getView().findViewById(R.id.showOnboardingPref);
			final CheckBox showPrimeCheckbox = (CheckBox) getView().findViewById(R.id.showPrimeCheck);
			final CheckBox showOnboardingCheckbox = (CheckBox) getView().findViewById(R.id.showOnboardingCheck);

			showPrimeCheckbox.setChecked(DayFramePrefsUtil.getShowPrimePref(getActivity().getApplicationContext()));
			showOnboardingCheckbox.setChecked(DayFramePrefsUtil.getShowOnboardingPref(getActivity().getApplicationContext()));

			showPrimePrefLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Row taps pass the inverse of the current state; checkbox clicks pass
					// isChecked(), because the box has already toggled itself.
					setShowPrimeCheck(showPrimeCheckbox, !showPrimeCheckbox.isChecked());
				}
			});
			showPrimeCheckbox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					final boolean check = showPrimeCheckbox.isChecked();
					setShowPrimeCheck(showPrimeCheckbox, check);
				}
			});

			showOnboardingPrefLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setShowOnboardingCheck(showOnboardingCheckbox, !showOnboardingCheckbox.isChecked());
				}
			});
			showOnboardingCheckbox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					final boolean check = showOnboardingCheckbox.isChecked();
					setShowOnboardingCheck(showOnboardingCheckbox, check);
				}
			});
			final TextView restoreCoachmarksTextView = (TextView) getView().findViewById(R.id.restoreCoachMarksPref);
			restoreCoachmarksTextView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Clears the stored coach mark data and confirms with a long toast.
					CoachmarksDataStore coachmarksDS = new CoachmarksDataStore(getActivity().getApplicationContext());
					coachmarksDS.clear();
					Toast.makeText(getActivity().getBaseContext(), "Coach marks have been reset", Toast.LENGTH_LONG).show();
				}
			});
		} else {
			((LinearLayout) getView().findViewById(R.id.devPrefsCategory)).setVisibility(View.GONE);
		}
		final LinearLayout lockPhoneRotationPrefLayout = (LinearLayout) getView().findViewById(R.id.lockPhoneRotationPref);
		final CheckBox lockPhoneRotationPrefCheckbox = (CheckBox) getView().findViewById(R.id.lockPhoneRotationCheck);

		// The checkbox starts from the stored pref; the requested orientation changes only when
		// the user toggles it, not here.
		lockPhoneRotationPrefCheckbox.setChecked(DayFramePrefsUtil.getLockPhoneRotationPref(getActivity().getApplicationContext()));

		lockPhoneRotationPrefLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setLockPhoneRotationPref(lockPhoneRotationPrefCheckbox, !lockPhoneRotationPrefCheckbox.isChecked());
			}
		});
		lockPhoneRotationPrefCheckbox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final boolean check = lockPhoneRotationPrefCheckbox.isChecked();
				setLockPhoneRotationPref(lockPhoneRotationPrefCheckbox, check);
			}
		});

		final TextView restoreDefaultsPrefTxt = (TextView) getView().findViewById(R.id.restoreDefaultsPref);

		restoreDefaultsPrefTxt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clears all stored prefs and then calls the activity's onContentChanged. The
				// checkboxes on this screen keep their current state.
				DayFramePrefsUtil.clear(getActivity().getApplicationContext());
				getActivity().onContentChanged();
				Toast.makeText(getActivity().getBaseContext(), "Preferences have been reset to defaults", Toast.LENGTH_LONG).show();
			}
		});

		// Notifier whose prefs hold the checking-in notifications flag used by the toggle below.
		mCheckingInNotifier = new DayframeCheckingInNotifier(getActivity().getApplicationContext());

		final LinearLayout checkingInLayout = (LinearLayout) getView().findViewById(R.id.checkingIn);
		final CheckBox checkingInCheckbox = (CheckBox) getView().findViewById(R.id.checkingInCheck);

		// The initial checkbox state is read from the notifier's stored prefs.
		checkingInCheckbox.setChecked(mCheckingInNotifier.getPrefs(getActivity()).isNotificationsEnabled());

		checkingInLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setCheckingInCheck(checkingInCheckbox, !checkingInCheckbox.isChecked());
			}
		});
		checkingInCheckbox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final boolean check = checkingInCheckbox.isChecked();
				setCheckingInCheck(checkingInCheckbox, check);
			}
		});

		final LinearLayout uninstallLayout = (LinearLayout) getView().findViewById(R.id.uninstall);

		final DayframeDeviceAdministrator dayframeDeviceAdmin = new DayframeDeviceAdministrator(getActivity());

		// only show uninstall button if DayFrame is an device administrator
		if (dayframeDeviceAdmin.isDeviceAdminActive()) {
			uninstallLayout.setVisibility(View.VISIBLE);
		}

		// The listener is set even while the row stays hidden. The admin is removed first because
		// Android does not uninstall an app that is an active device administrator.
		uninstallLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dayframeDeviceAdmin.removeActiveAdmin(getActivity());
				// ACTION_DELETE with a "package:" URI for this app's own package opens the system
				// uninstall prompt.
				Uri uri = Uri.parse("package:" + getActivity().getPackageName());
				L.d("Uninstall data uri: %s", uri.toString());
				Intent i = new Intent(Intent.ACTION_DELETE, uri);
				getActivity().startActivity(i);
			}
		});
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initSettings();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View result = inflater.inflate(R.layout.fragment_prefs_misc, container, false);
		return result;
	}

	/**
	 * Writes the notifications-enabled flag, then syncs the checkbox. Requires initSettings to
	 * have created mCheckingInNotifier.
	 */
	protected void setCheckingInCheck(CheckBox checkingInCheckbox, boolean newValue) {
		mCheckingInNotifier.getPrefs(getActivity().getApplicationContext()).setNotificationsEnabled(newValue);
		checkingInCheckbox.setChecked(newValue);
	}

	/**
	 * saves pref value, propagates value to UI, and updates the requested
	 * orientation
	 */
	protected void setLockPhoneRotationPref(CheckBox lockPhoneRotationPrefCheckbox, boolean newValue) {
		DayFramePrefsUtil.setLockPhoneRotationPref(getActivity().getApplicationContext(), newValue);
		lockPhoneRotationPrefCheckbox.setChecked(newValue);
		// Both flags test only the screen size bits of the configuration, not its orientation.
		boolean isLargeLandscape = (getActivity().getApplicationContext().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE;
		boolean isXLargeLandscape = (getActivity().getApplicationContext().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE;

		// Only small or normal screens with the lock pref on are held in portrait. Large or xlarge
		// screens always get sensor rotation. A normal screen with the pref true gets PORTRAIT; an
		// xlarge screen with the pref true, or any screen with the pref false, gets SENSOR.
		boolean doRotate = true;
		if (!isLargeLandscape && !isXLargeLandscape
				&& DayFramePrefsUtil.getLockPhoneRotationPref(getActivity().getApplicationContext())) {
			doRotate = false;
		}

		if (!doRotate) {
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else {
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		}
	}

	/**
	 * Stores the onboarding flag and mirrors it on the checkbox; called with the inverted state
	 * for row taps and the toggled state for checkbox clicks.
	 */
	protected void setShowOnboardingCheck(CheckBox showOnboardingCheckbox, boolean newValue) {
		DayFramePrefsUtil.setShowOnboardingPref(getActivity().getApplicationContext(), newValue);
		showOnboardingCheckbox.setChecked(newValue);
	}

	protected void setShowPrimeCheck(CheckBox showPrimeCheckbox, boolean newValue) {
		// Stores the prime override and syncs the checkbox before the change is announced.
		DayFramePrefsUtil.setShowPrimePref(getActivity().getApplicationContext(), newValue);
		showPrimeCheckbox.setChecked(newValue);

		// announce that the prime state changed
		Util.announceLocalIntent(getActivity(), "dorrarix.dayframe.PRIME_STATE_CHANGED");
	}
}
