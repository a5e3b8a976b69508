/*
 * Turns the sunset time of the current weather into a switch label and a bare time string.
 * getState always returns -1, and toggle opens the weather screen through WeatherSwitch. Each
 * helper builds its own WeatherModelManager and reads the current weather afresh. It formats the
 * time in 12 or 24 hour style from preferences, but only when the weather, its current part and
 * its sunset are all non-null.
 */
package dorrarix.switches.model;

import android.content.Context;

import dorrarix.switches.R;
import dorrarix.util.DateTimeUtil;
import dorrarix.util.PrefsUtil;
import dorrarix.weather.WeatherModelManager;
import dorrarix.weather.model.Weather;

public class Sunset extends SwitchModel {
	public static final String ID = "sunset";
	
	public static final String STATE_CHANGED = "dorrarix.switches.SUNSET_STATE_CHANGED";
	public static final String TOGGLE = "dorrarix.switches.TOGGLE_SUNSET";
	
	@Override
	public int getState(Context context, boolean actual) {
		return -1;
	}

	@Override
	public boolean toggle(Context context) {
		WeatherSwitch.openWeatherIntent(context);
		// Unlike the settings-style switches, toggle reports false after opening the weather
		// screen.
		return false;
	}

	@Override
	public String getSwitchValueText(Context context, int state) {
		return getSunsetTitle(context);
	}

	@Override
	public String getId() {
		return ID;
	}

	@Override
	public String getToggleIntent() {
		return TOGGLE;
	}

	@Override
	public String getStateIntent() {
		return STATE_CHANGED;
	}
	
	/**
	 * Returns 1 when a sunset time is known and -1 otherwise, independent of what getState
	 * returns.
	 */
	public static int getSunsetState(Context context) {
		int result = -1;
		WeatherModelManager manager = new WeatherModelManager(context);
		Weather weather = manager.getCurrentWeather(context);
		if (weather != null && weather.current != null && weather.current.sunset != null) {
			result = 1;
		}
		return result;
	}
	
	/**
	 * Always two lines: the sunset label, then either the time preceded by a space or the
	 * not-available string.
	 */
	public static String getSunsetTitle(Context context) {
		String title;
		WeatherModelManager manager = new WeatherModelManager(context);
		Weather weather = manager.getCurrentWeather(context);
		if (weather != null && weather.current != null && weather.current.sunset != null) {
			title = context.getResources().getString(R.string.sunset) + "\n";
			title += " " + DateTimeUtil.getTimeString(weather.current.sunset, PrefsUtil.isClockType12Hour(context));
		} else {
			title = context.getResources().getString(R.string.sunset) + "\n";
			title += context.getResources().getString(R.string.not_available);
		}
		return title;
	}
	
	/**
	 * Returns just the formatted time, or -- when any link in the weather chain is null.
	 */
	public static String getSunsetTitleShort(Context context) {
		String sunset = "--";
		WeatherModelManager manager = new WeatherModelManager(context);
		Weather weather = manager.getCurrentWeather(context);
		if (weather != null && weather.current != null && weather.current.sunset != null) {
			sunset = DateTimeUtil.getTimeString(weather.current.sunset, PrefsUtil.isClockType12Hour(context));
		}
		return sunset;
	}
	
}
