package dorrarix.switches.model;

import android.content.Context;

import dorrarix.switches.R;
import dorrarix.weather.WeatherModelManager;
import dorrarix.weather.WeatherUtil;
import dorrarix.weather.model.Weather;
import dorrarix.weather.model.WeatherDay;

/**
 * Read-only weather switch: it has no toggleable state and just shows wind data.
 */
public class WindSpeed extends SwitchModel {
    public static final String ID = "wind"; 

    public static final String TOGGLE = "dorrarix.switches.TOGGLE_WIND";
    public static final String STATE_CHANGED = "dorrarix.switches.WIND_STATE_CHANGED";
    
    @Override
    public int getState(final Context ctx, final boolean fireAlarm) {
        // Always -1, so this switch never shows as on or off.
        return -1;
    }
 
    @Override
    public boolean toggle(final Context ctx) {
    	WeatherSwitch.openWeatherIntent(ctx);
        // Opens the weather screen but returns false, since nothing was toggled.
        return false;
    }  
    
    @Override
    public String getSwitchValueText(final Context ctx, final int state) {
        return getWindTitle(ctx);
    }

    @Override
    public String getSwitchShortText(final Context ctx, final int state) {
        return getWindTitleShort(ctx);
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
    
    public static int getWindState(final Context ctx) {
    	WeatherModelManager weatherModelManager = new WeatherModelManager(ctx);
    	Weather cWeather = weatherModelManager.getCurrentWeather(ctx);
    	// A wind speed of 1000 marks missing wind data, so only a real speed counts as state 1.
    	if (cWeather != null && cWeather.current != null && cWeather.current.windSpeed != WeatherDay.INVALID_SPEED) {
    		return 1;
    	}    	
    	return -1;
    }

    /**
     * Get the right sub-title under the Wind switch based on the available
     * wind data
     *
     * @return The sub-title displayed beneath the wind switch
     */
    public static String getWindTitle(final Context ctx) {
    	String s = "";
    	WeatherModelManager weatherModelManager = new WeatherModelManager(ctx);
    	Weather cWeather = weatherModelManager.getCurrentWeather(ctx);
    	
    	// "&&" binds tighter than "||": not available only when weather or its current data is
    	// missing, or when both speed and direction are missing.
    	if (cWeather == null || cWeather.current == null || cWeather.current.windSpeed == WeatherDay.INVALID_SPEED && cWeather.current.windDirection == null) {
    		s = ctx.getResources().getString(R.string.wind) + "\n" + ctx.getResources().getString(R.string.not_available);
    	} else {
    		if (cWeather.current.windSpeed == WeatherDay.INVALID_SPEED) {
    			// Direction known but no speed: the wind label stands in for the speed line.
    			s = ctx.getResources().getString(R.string.wind) + "\n";
        	} else {        		
        		s = WeatherUtil.getWindspeedString(ctx, cWeather.current.windSpeed) + "\n";
        	}      	      	
        	if (cWeather.current.windDirection != null) {
        		s += " " + cWeather.current.windDirection;
        	}
    	}  	
    	return s;
    }
    
    /**
     * Get the right string for short sub-title under the Wind switch based on the available
     * wind data
     *
     * @return The short sub-title displayed beneath the wind switch
     */
    public static String getWindTitleShort(final Context ctx) {
        // "--" is shown when there is no weather or neither speed nor direction is known.
        String s = "--";
        WeatherModelManager weatherModelManager = new WeatherModelManager(ctx);
    	Weather cWeather = weatherModelManager.getCurrentWeather(ctx);
    	
    	if (cWeather != null && cWeather.current != null) {
    		// Speed is preferred; direction only shows when the speed is the 1000 marker.
    		if (cWeather.current.windSpeed != WeatherDay.INVALID_SPEED) {
    			s = WeatherUtil.getWindspeedString(ctx, cWeather.current.windSpeed);
    		} else if (cWeather.current.windDirection != null) {
    			s = cWeather.current.windDirection;
    		}
    	}
        return s;
    }
}
