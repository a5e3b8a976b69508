/*
 * Turns the sunrise time of the current weather into a switch label and a bare time string.
 * getState always returns -1, and toggle opens the weather screen through WeatherSwitch. Each
 * helper builds its own WeatherModelManager and reads the current weather afresh. It formats the
 * time in 12 or 24 hour style from preferences, but only when the weather, its current part and
 * its sunrise are all non-null.
 */
package dorrarix.switches.model;

import android.content.Context;

import dorrarix.switches.R;
import dorrarix.util.DateTimeUtil;
import dorrarix.util.PrefsUtil;
import dorrarix.weather.WeatherModelManager;
import dorrarix.weather.model.Weather;

public class Sunrise extends SwitchModel {
	public static final String ID = "sunrise";
	
	public static final String STATE_CHANGED = "dorrarix.switches.SUNRISE_STATE_CHANGED";
	public static final String TOGGLE = "dorrarix.switches.TOGGLE_SUNRISE";
	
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
		return getSunriseTitle(context);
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
	 * Returns 1 when a sunrise time is known and -1 otherwise, independent of what getState
	 * returns.
	 */
	public static int getSunriseState(Context context) {
		int result = -1;
		WeatherModelManager manager = new WeatherModelManager(context);
		Weather weather = manager.getCurrentWeather(context);
		if (weather != null && weather.current != null && weather.current.sunrise != null) {
			result = 1;
		}
		return result;
	}
	
	/**
	 * Always two lines: the sunrise label, then either the time preceded by a space or the
	 * not-available string.
	 */
	public static String getSunriseTitle(Context context) {
		String title;
		WeatherModelManager manager = new WeatherModelManager(context);
		Weather weather = manager.getCurrentWeather(context);
		if (weather != null && weather.current != null && weather.current.sunrise != null) {
			title = context.getResources().getString(R.string.sunrise) + "\n";
			title += " " + DateTimeUtil.getTimeString(weather.current.sunrise, PrefsUtil.isClockType12Hour(context));
		} else {
			title = context.getResources().getString(R.string.sunrise) + "\n";
			title += context.getResources().getString(R.string.not_available);
		}
		return title;
	}
	
	/**
	 * Returns just the formatted time, or -- when any link in the weather chain is null.
	 */
	public static String getSunriseIndicator(Context context) {
		String sunrise = "--";
		WeatherModelManager manager = new WeatherModelManager(context);
		Weather weather = manager.getCurrentWeather(context);
		if (weather != null && weather.current != null && weather.current.sunrise != null) {
			sunrise = DateTimeUtil.getTimeString(weather.current.sunrise, PrefsUtil.isClockType12Hour(context));
		}
		return sunrise;
	}
	
}
