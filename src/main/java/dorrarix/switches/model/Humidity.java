/*
 * Shows the current humidity from stored weather data as a read-only switch. It works like the dew
 * point switch but tests the humidity field against the INVALID_PERCENT sentinel and formats it
 * with getPercentString. Each text call builds a new WeatherModelManager and reads the current
 * weather; tapping opens the weather screen and returns false.
 */
package dorrarix.switches.model;

import android.content.Context;

import dorrarix.switches.R;
import dorrarix.weather.WeatherModelManager;
import dorrarix.weather.WeatherUtil;
import dorrarix.weather.model.Weather;
import dorrarix.weather.model.WeatherDay;

public class Humidity extends SwitchModel {

	public final static String STATE_CHANGED = "dorrarix.switches.HUMIDITY_STATE_CHANGED";
	public final static String ID = "humidity";
	public final static String TOGGLE = "dorrarix.switches.TOGGLE_HUMIDITY";

	/**
	 * Always -1, because humidity is display-only and has no on/off state.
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
		return getHumidityTitle(ctx);
	}

	@Override
	public String getSwitchShortText(Context ctx, int state) {
		return getHumidityShort(ctx);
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

	public static String getHumidityTitle(Context ctx) {
		WeatherModelManager wmm = new WeatherModelManager(ctx);
		Weather w = wmm.getCurrentWeather(ctx);
		String s;
		if (w == null || w.current == null || w.current.humidity == WeatherDay.INVALID_PERCENT) {
			s = new StringBuilder(ctx.getResources().getString(R.string.humidity)).append("\n").append(ctx.getResources().getString(R.string.not_available)).toString();
		} else {
			// The full title is the label, a newline, then a space and the percentage; when data
			// is missing it shows the not-available string instead.
			String sTemp = new StringBuilder(ctx.getResources().getString(R.string.humidity)).append("\n").toString();
			s = new StringBuilder(sTemp).append(" ").append(WeatherUtil.getPercentString(w.current.humidity)).toString();
		}
		return s;
	}

	public static String getHumidityShort(Context ctx) {
		WeatherModelManager wmm = new WeatherModelManager(ctx);
		Weather w = wmm.getCurrentWeather(ctx);
		// "--" is shown when the weather, its current conditions or the humidity value is missing.
		String s = "--";
		if (w != null && w.current != null && w.current.humidity != WeatherDay.INVALID_PERCENT) {
			s = WeatherUtil.getPercentString(w.current.humidity);
		}
		return s;
	}

}
