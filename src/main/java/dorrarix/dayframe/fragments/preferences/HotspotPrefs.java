/*
 * Builds a preferences screen where the user picks which launchable app opens when the clock or
 * weather hotspot is tapped, and turns each hotspot on or off. The installed-app list is loaded
 * once into mAppsList. Two parallel arrays are built from it: display names from getPrefAppNames
 * and package names from getAppValues. Both hold a fixed first entry at position 0, so a dialog
 * position maps straight to a package. onActivityCreated wires the views, shows the stored choices
 * and gates the weather controls on prime status. A dialog selection is stored through
 * updateHotspotPrefs, and then the visible label is refreshed.
 */
package dorrarix.dayframe.fragments.preferences;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import dorrarix.dayframe.DayFramePrefsUtil;
import dorrarix.dayframe.R;
import dorrarix.dayframe.activities.CoreDetailFragment;
import dorrarix.dayframe.util.DayFrameUtil;
import dorrarix.util.L;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class HotspotPrefs extends PrefsCoreDetailFragment {

	/**
	 * Sorted launchable apps, null until the first call to getAppValues or getPrefAppNames loads
	 * it. Its order defines positions 1..n of every array and dialog index in this class.
	 */
	protected ArrayList<HotspotApp> mAppsList;

	public HotspotPrefs(boolean isDetailFragment) {
		super(isDetailFragment);
	}

	public HotspotPrefs() {
		super(false);
	}

	/**
	 * Queries the installed applications, keeps only those for which the package manager returns a
	 * launch intent, and sorts them by label ignoring case. Each HotspotApp also records whether
	 * the app's flags carry the system bit.
	 */
	protected ArrayList<HotspotApp> getAppList() {
		PackageManager pm = getActivity().getPackageManager();
		List<ApplicationInfo> installedApps = getActivity().getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);

		ArrayList<HotspotApp> launcherApps = new ArrayList<HotspotApp>();
		String name;
		for (int i = 0; i < installedApps.size(); i++) {
			ApplicationInfo app = installedApps.get(i);
			name = app.loadLabel(getActivity().getPackageManager()).toString();
			HotspotApp curHotspotApp = new HotspotApp(name, app.packageName, pm.getLaunchIntentForPackage(app.packageName),
					(app.flags & ApplicationInfo.FLAG_SYSTEM) == 1);
			// Packages without a launch intent are dropped, so every listed app can be started.
			if (curHotspotApp.intent != null) {
				launcherApps.add(curHotspotApp);
			}
		}
		// Case-insensitive ordering, so for example "camera" sorts before "Clock".
		Collections.sort(launcherApps, new Comparator<HotspotPrefs.HotspotApp>() {

			@Override
			public int compare(HotspotApp o1, HotspotApp o2) {
				return o1.compareToIgnoreCase(o2);
			}
		});
		return launcherApps;
	}

	/**
	 * Maps the package name stored under the given pref key (default "system") to its position in
	 * the dialog arrays. It returns 0 for the system entry or when no listed app matches, and list
	 * index + 1 otherwise; a match at mAppsList index 2 returns 3. If several entries share the
	 * package, the last one wins. It reads mAppsList without loading it, so one of the array
	 * builders must have run first.
	 */
	public int getAppValueIndex(String phoneId) {
		String prefVal = DayFramePrefsUtil.getString(getActivity().getApplicationContext(), phoneId, "system");
		int i = 0;
		int index = 0;
		for (HotspotApp a : mAppsList) {
			if (prefVal.equals(a.packageName)) {
				// position 0 is the "system" entry
				index = i + 1;
			}
			i++;
		}
		return index;
	}
	
	/**
	 * returns the package name of each application.
	 */
	public String[] getAppValues(String prefName) {
		// Loads the app list only on first use; later calls reuse it, so apps installed afterwards
		// appear only in a new instance.
		if (mAppsList == null) {
			mAppsList = getAppList();
		}

		// One extra slot holds the fixed "system" entry at index 0. Entry i+1 is the package of
		// mAppsList item i, matching getPrefAppNames position for position.
		String[] appNames = new String[mAppsList.size()+1];
		appNames[0] = "system";
		int i = 0;
		for (HotspotApp a : mAppsList) {
			appNames[i+1] = a.packageName; 
			i++;
		}
		return appNames;
	}

	/**
	 * Gets the names of all the apps for the given pref
	 */
	public String[] getPrefAppNames(String prefName) {
		if (mAppsList == null) {
			mAppsList = getAppList();
		}

		// Same length and ordering as getAppValues, so position k names the app whose package is
		// at position k there.
		String[] appNames = new String[mAppsList.size()+1];
		int firstStringRes;

		// The label of the fixed first entry depends on the pref name. Names containing "Clock"
		// use system_clock, names containing "Weather" use system_calendar, and anything else uses
		// app_name. "enableClockHotspotPref" takes the first branch.
		if (prefName.contains("Clock")) {
			firstStringRes = R.string.system_clock;
		} else if (prefName.contains("Weather")) {
			firstStringRes = R.string.system_calendar;
		} else {
			firstStringRes = R.string.app_name;
		}
		appNames[0] = getResources().getString(firstStringRes);
		int i = 0;
		for (HotspotApp a : mAppsList) {
			appNames[i+1] = a.name; 
			i++;
		}
		return appNames;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Clock hotspot: the row and its checkbox both toggle the same pref, and the target-app
		// row is enabled only while the pref is on.
		final LinearLayout enableClockHotspotLayout = (LinearLayout) getView().findViewById(R.id.enableHotspot);
		final CheckBox enableHotspotCheckbox = (CheckBox) getView().findViewById(R.id.enableHotspotCheck);
		final LinearLayout clockTargetAppLayout = (LinearLayout) getView().findViewById(R.id.clockApp);

		enableClockHotspotLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A row tap flips the checkbox by hand, so the new value is the inverse of its
				// current state.
				final boolean newValue = !enableHotspotCheckbox.isChecked();
				L.d("enableHotspotCheck: %s", enableHotspotCheckbox.isChecked());

				enableHotspotCheckbox.setChecked(newValue);
				DayFramePrefsUtil.setHotspotClockEnable(getActivity(), newValue);
				setLayoutEnabled(clockTargetAppLayout, newValue);
			}
		});

		enableHotspotCheckbox.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				L.d("enableHotspotCheck: %s", enableHotspotCheckbox.isChecked());
				// By the time a CheckBox click listener runs, the box has already toggled itself,
				// so isChecked() is already the new value.
				final boolean newValue = enableHotspotCheckbox.isChecked();

				DayFramePrefsUtil.setHotspotClockEnable(getActivity(), newValue);
				setLayoutEnabled(clockTargetAppLayout, newValue);
			}
		});
		// The initial state comes from the stored pref; setChecked does not fire the
		// OnClickListener, so this does not write the pref again.
		enableHotspotCheckbox.setChecked(DayFramePrefsUtil.isHotspotClockEnable(getActivity()));
		setLayoutEnabled(clockTargetAppLayout, enableHotspotCheckbox.isChecked());

		// The array expression is evaluated before the index, so getPrefAppNames loads mAppsList
		// before getAppValueIndex iterates it.
		updateValues(getPrefAppNames("enableClockHotspotPref")[getAppValueIndex("clockAppPref")]);
		clockTargetAppLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The picker opens only while the hotspot is enabled, and the dialog preselects
				// the stored app's position.
				if (enableHotspotCheckbox.isChecked()) {
					showDialog(R.string.select_app, getPrefAppNames("enableClockHotspotPref"), getAppValueIndex("clockAppPref"),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									// which is a position in the names array; the same position in
									// getAppValues gives the package to store.
									updateHotspotPrefs("enableClockHotspotPref", "clockAppPref", which);
									updateValues(getPrefAppNames("enableClockHotspotPref")[which]);
									dialog.dismiss();
								}
							});
				}
			}
		});

		// The weather section is always made visible; whether its controls work depends on the
		// prime check below.
		final LinearLayout weatherEnablePrimeLayout = (LinearLayout) getView().findViewById(R.id.weatherLayout);
		weatherEnablePrimeLayout.setVisibility(View.VISIBLE);
		final LinearLayout enableWeatherHotspotLayout = (LinearLayout) getView().findViewById(R.id.enableWeatherHotspot);
		final CheckBox enableWeatherHotspotCheckbox = (CheckBox) getActivity().findViewById(R.id.enableWeatherHotspotCheck);
		final LinearLayout weatherTargetAppLayout = (LinearLayout) getView().findViewById(R.id.weatherApp);
		
		// The stored weather app label is set before the prime branch, so it shows in both cases.
		updateWeatherValues(getPrefAppNames("enableWeatherHotspotPref")[getAppValueIndex("weatherAppPref")]);

		final ImageView enableWeatherHotspotPrimeTagHelperView = (ImageView) getView().findViewById(R.id.enableWeatherPrimeTag);
		final ImageView weatherTargetAppPrimeTagHelperView = (ImageView) getView().findViewById(R.id.weatherTargetPrimeTag);

		// With prime, the weather hotspot behaves like the clock one: tags hidden, checkbox shown
		// and loaded from its pref, and the target row enabled only while the hotspot is on.
		if (DayFrameUtil.isPrimeEnabled(getActivity())) {
			enableWeatherHotspotPrimeTagHelperView.setVisibility(View.GONE);
			weatherTargetAppPrimeTagHelperView.setVisibility(View.GONE);

			setLayoutEnabled(enableWeatherHotspotLayout, true);
			enableWeatherHotspotCheckbox.setVisibility(View.VISIBLE);

			enableWeatherHotspotCheckbox.setChecked(DayFramePrefsUtil.isHotspotWeatherEnable(getActivity()));
			setLayoutEnabled(weatherTargetAppLayout, enableWeatherHotspotCheckbox.isChecked());

			enableWeatherHotspotLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					L.d("enableWeatherHotspotLayout: %s", enableWeatherHotspotCheckbox.isChecked());
					final boolean newValue = !enableWeatherHotspotCheckbox.isChecked();

					enableWeatherHotspotCheckbox.setChecked(newValue);
					DayFramePrefsUtil.setHotspotWeatherEnable(getActivity(), newValue);
					setLayoutEnabled(weatherTargetAppLayout, newValue);
				}
			});

			enableWeatherHotspotCheckbox.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					L.d("enableWeatherHotspotCheck: %s", enableWeatherHotspotCheckbox.isChecked());
					final boolean newValue = enableWeatherHotspotCheckbox.isChecked();

					DayFramePrefsUtil.setHotspotWeatherEnable(getActivity(), newValue);
					setLayoutEnabled(weatherTargetAppLayout, newValue);
				}
			});

			weatherTargetAppLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (enableWeatherHotspotCheckbox.isChecked()) {
						showDialog(R.string.select_app, getPrefAppNames("enableWeatherHotspotPref"), getAppValueIndex("weatherAppPref"),
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {
										updateHotspotPrefs("enableWeatherHotspotPref", "weatherAppPref", which);
										updateWeatherValues(getPrefAppNames("enableWeatherHotspotPref")[which]);
										dialog.dismiss();
									}
								});
					}
				}
			});
		} else {
			// Without prime, both rows are disabled and show their tags, and the checkbox is
			// hidden. Tapping either row only opens the prime alert through the activity's in-app
			// purchase helper.
			enableWeatherHotspotPrimeTagHelperView.setVisibility(View.VISIBLE);
			weatherTargetAppPrimeTagHelperView.setVisibility(View.VISIBLE);
			enableWeatherHotspotCheckbox.setVisibility(View.GONE);
			setLayoutEnabled(enableWeatherHotspotLayout, false);
			setLayoutEnabled(weatherTargetAppLayout, false);

			enableWeatherHotspotLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					DayFrameUtil.onPrimeAlertClick(getActivity(), CoreDetailFragment.TAG + "-" + "timersPrimeTag", getDfActivity().getIAPHelper());
				}
			});
			weatherTargetAppLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					DayFrameUtil.onPrimeAlertClick(getActivity(), CoreDetailFragment.TAG + "-" + "timersPrimeTag", getDfActivity().getIAPHelper());
				}
			});
		}
	}
	
	protected void setWeatherHotspot() {

	}
	
	/**
	 * Updates the appropriate shared prefs based on the selection of the pop up
	 * dialog.
	 * 
	 * @param prefToChange
	 *            pref whose app values are used
	 * @param serializeToPrefName
	 *            pref the selected package name is stored in
	 * @param position
	 *            selected index in the dialog
	 */
	protected void updateHotspotPrefs(String prefToChange, String serializeToPrefName, int position) {
		// Rebuilds the package array so that position maps to the entry the dialog showed.
		// Position 0 stores "system", which getAppValueIndex maps back to 0.
		String[] appPackages = getAppValues(prefToChange);
		DayFramePrefsUtil.putString(getActivity().getApplicationContext(), serializeToPrefName, appPackages[position]);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		L.d();

		View result = inflater.inflate(R.layout.fragment_prefs_hotspot_apps, container, false);

		return result;
	}

	@Override
	public void scrollToTop() {
		super.scrollToTop();
		// The ScrollView is looked up and null-checked before scrolling, so a layout without it is
		// skipped.
		if ((ScrollView) getView().findViewById(R.id.fragment_hotspot_apps) != null) {
			((ScrollView) getView().findViewById(R.id.fragment_hotspot_apps)).smoothScrollTo(0, 0);
		}
	}

	/**
	 * Writes the chosen clock app label into its text view; the fragment's view must already
	 * exist.
	 */
	public void updateValues(String newValue) {
		final TextView selectedClockTextView = (TextView) getView().findViewById(R.id.clockAppName);
		selectedClockTextView.setText(newValue);
	}

	public void updateWeatherValues(String newValue) {
		final TextView selectedWeatherTextView = (TextView) getView().findViewById(R.id.weatherAppName);
		selectedWeatherTextView.setText(newValue);
	}

	/**
	 * One launchable app: label, package name, launch intent, and whether it carries the system
	 * flag.
	 */
	public class HotspotApp {
		String name;
		String packageName;
		Intent intent;
		boolean isSystemApp;

		public HotspotApp(String name, String packageName, Intent intent, boolean isSystemApp) {
			super();
			this.name = name;
			this.packageName = packageName;
			this.intent = intent;
			this.isSystemApp = isSystemApp;
		}

		/**
		 * Orders by name ignoring case; if this item's name or rhs is null, this item sorts first
		 * (-1).
		 */
		public int compareToIgnoreCase(HotspotApp rhs) {
			if (this.name == null || rhs == null) {
				return -1;
			}
			return this.name.compareToIgnoreCase(rhs.name);
		}

		@Override
		public String toString() {
			// Debug form: "[s]" for system apps or "[u]" otherwise, then name, package and intent.
			return (this.isSystemApp ? "[s] " : "[u] ") + this.name + " " + this.packageName + " " + this.intent;
		}

	}
}
