/*
 * Shows the current precipitation from the cached weather as a stateless switch that opens the
 * weather screen when tapped. The long title puts the localized rain label on its own line above
 * the formatted amount, and the short title gives only the amount. Both fall back to the not
 * available text when there is no weather, no current conditions, or the amount equals
 * WeatherDay.INVALID_AMOUNT. Each call loads the weather again through a new WeatherModelManager.
 */
package dorrarix.switches.model;

import android.content.Context;

import dorrarix.switches.R;
import dorrarix.weather.WeatherModelManager;
import dorrarix.weather.WeatherUtil;
import dorrarix.weather.model.Weather;
import dorrarix.weather.model.WeatherDay;

public class Precipitation extends SwitchModel {
	public static final String ID = "precipitation";
	public static final String TOGGLE = "dorrarix.switches.TOGGLE_PRECIPITATION";
	public static final String STATE_CHANGED = "dorrarix.switches.PRECIPITATION_STATE_CHANGED";

	@Override
	public String getId() {
		return ID;
	}

	@Override
	public int getState(Context ctx, boolean force) {
	    // Precipitation state is irrelevant for this switch        
		return -1;
	}

	@Override
	public boolean toggle(Context ctx) {
		WeatherSwitch.openWeatherIntent(ctx);
		return false;
	}
	
	@Override
	public String getSwitchValueText(Context ctx, int state) {
		return getPrecipitationTitle(ctx);
	}

	@Override
	public String getSwitchShortText(Context ctx, int state) {
		return getPrecipitationTitleShort(ctx);
	}

	@Override
	public String getToggleIntent() {
		return TOGGLE;
	}

	@Override
	public String getStateIntent() {
		return STATE_CHANGED;
	}

	// 10000 marks a missing precipitation value
	public static int getPrecipitationState(Context ctx) {
		// Returns 1 when a usable amount exists and -1 otherwise; getState does not use it.
		int val = -1;
		WeatherModelManager wmm = new WeatherModelManager(ctx);
		Weather weath = wmm.getCurrentWeather(ctx); 
		if ((weath != null) && (weath.current != null) && (weath.current.precipitation != WeatherDay.INVALID_AMOUNT)) {
			val = 1;
		}
		return val;
	}
	    
	public static String getPrecipitationTitle(Context ctx) {
		String val = null;
		WeatherModelManager wmm = new WeatherModelManager(ctx);
		Weather weath = wmm.getCurrentWeather(ctx); 
		if ((weath != null) && (weath.current != null) && (weath.current.precipitation != WeatherDay.INVALID_AMOUNT)) {
			val = ctx.getResources().getString(R.string.rain)+"\n";	
			// The amount line starts with a space, unlike the not available line, so the result is
			// the label, a line break, a space, then the amount string.
			val += " " + WeatherUtil.getPrecipitationString(ctx, weath.current.precipitation);
		} else {
			val = ctx.getResources().getString(R.string.rain)+"\n";
			val += ctx.getResources().getString(R.string.not_available);
		}
		return val;
	}

	public static String getPrecipitationTitleShort(Context ctx) {
		String val = null;

		WeatherModelManager wmm = new WeatherModelManager(ctx);
		Weather weath = wmm.getCurrentWeather(ctx); 

		if ((weath != null) && (weath.current != null) && (weath.current.precipitation != WeatherDay.INVALID_AMOUNT)) {
			val = WeatherUtil.getPrecipitationString(ctx, weath.current.precipitation);
		} else {
			val = ctx.getResources().getString(R.string.not_available);
		}

		return val;
	}

}
