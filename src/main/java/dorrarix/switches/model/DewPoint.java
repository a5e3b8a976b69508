/*
 * Shows the current dew point from stored weather data as a read-only switch. The instance methods
 * hand off to static helpers, and each helper creates a WeatherModelManager and reads the current
 * weather afresh. Tapping opens the weather screen through WeatherSwitch and returns false. The
 * data counts as unavailable when the weather or its current conditions are null, or when the dew
 * point equals the INVALID_TEMP sentinel.
 */
package dorrarix.switches.model;

import android.content.Context;

import dorrarix.switches.R;
import dorrarix.weather.WeatherModelManager;
import dorrarix.weather.WeatherUtil;
import dorrarix.weather.model.Weather;
import dorrarix.weather.model.WeatherDay;

public class DewPoint extends SwitchModel {

	public final static String STATE_CHANGED = "dorrarix.switches.DEW_POINT_STATE_CHANGED";
	public final static String ID = "dew_point";
	public final static String TOGGLE = "dorrarix.switches.TOGGLE_DEW_POINT";

	/**
	 * No toggle state exists, so -1 is returned even when dew point data is present.
	 */
	@Override
	public int getState(Context ctx, boolean refresh) {
		return -1;
	}

	@Override
	public boolean toggle(Context ctx) {
		WeatherSwitch.openWeatherIntent(ctx);
		return false;
	}

	@Override
	public String getSwitchValueText(Context ctx, int state) {
		return getDewPointTitle(ctx);
	}

	@Override
	public String getSwitchShortText(Context ctx, int state) {
		return getDewPointTitleShort(ctx);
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
	 * Returns 1 when a valid dew point exists and -1 otherwise, using the same availability test
	 * as the text helpers.
	 */
	public static int getDewPointState(Context ctx) {
		WeatherModelManager wmm = new WeatherModelManager(ctx);
		Weather w = wmm.getCurrentWeather(ctx);
		return (w == null || w.current == null || w.current.dewPoint == WeatherDay.INVALID_TEMP) ? -1 : 1;
	}

	public static String getDewPointTitle(Context ctx) {
		WeatherModelManager wmm = new WeatherModelManager(ctx);
		Weather w = wmm.getCurrentWeather(ctx);
		String s;
		if (w == null || w.current == null || w.current.dewPoint == WeatherDay.INVALID_TEMP) {
			s = new StringBuilder(ctx.getResources().getString(R.string.dew_point)).append("\n").append(ctx.getResources().getString(R.string.not_available)).toString();
		} else {
			// The full title puts the label on the first line and a space plus the formatted
			// temperature on the next.
			String sTemp = new StringBuilder(ctx.getResources().getString(R.string.dew_point)).append("\n").toString();
			s = new StringBuilder(sTemp).append(" ").append(WeatherUtil.getTempString(ctx, w.current.dewPoint)).toString();
		}
		return s;
	}

	public static String getDewPointTitleShort(Context ctx) {
		WeatherModelManager wmm = new WeatherModelManager(ctx);
		Weather w = wmm.getCurrentWeather(ctx);
		// Starts as "--", so the short text is never empty when data is missing.
		String s = "--";
		if (w != null && w.current != null && w.current.dewPoint != WeatherDay.INVALID_TEMP) {
			s = WeatherUtil.getTempString(ctx, w.current.dewPoint);
		}
		return s;
	}

}
