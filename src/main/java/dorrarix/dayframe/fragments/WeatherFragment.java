package dorrarix.dayframe.fragments;

import dorrarix.dayframe.R;
import dorrarix.dayframe.fragments.preferences.WeatherPrefs;

/**
 * The weather screen of the left drawer (prime only): the weather settings shown as a screen of
 * their own rather than as the detail pane of the settings.
 */
public class WeatherFragment extends WeatherPrefs {

	public WeatherFragment() {
		// Passes false because these settings are a screen of their own, not the detail pane of
		// the settings.
		super(false);
	}

	@Override
	public void onResume() {
		super.onResume();
		getDfActivity().setupActionbarFromFragment(getString(R.string.weather_source), null, 0, false, false);
	}
}
