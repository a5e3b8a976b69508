/*
 * Shows the current precipitation probability as text. The state is always -1, and toggling opens
 * the weather screen through WeatherSwitch. getChanceOfRainState checks the default current
 * weather and falls back to the WUnderground source. It returns 1 when either has a valid
 * probability and -1 otherwise. The title and short title both read only the WUnderground source
 * and fall back to "0%" when it has no valid value.
 */
package dorrarix.switches.model;

import android.content.Context;

import dorrarix.switches.R;
import dorrarix.weather.WeatherModelManager;
import dorrarix.weather.WeatherUtil;
import dorrarix.weather.constant.WeatherSource;
import dorrarix.weather.model.Weather;
import dorrarix.weather.model.WeatherDay;

public class ChanceOfRain extends SwitchModel {
    
    public static final String ID = "chance_of_rain";
    
    public static final String TOGGLE = "dorrarix.switches.TOGGLE_CHANCE_OF_RAIN";
    public static final String STATE_CHANGED = "dorrarix.switches.CHANCE_OF_RAIN_STATE_CHANGED";
    
    @Override
    public int getState(Context context, boolean force) {
        return -1;
    }

    @Override
    public boolean toggle(Context context) {
        WeatherSwitch.openWeatherIntent(context);
        // Returns false even though the weather intent is opened.
        return false;
    }

    @Override
    public String getSwitchValueText(Context paramContext, int state) {
        // The percentage string is followed by a space and the localized "chance of rain"
        // resource.
        return new StringBuilder().append(getChanceOfRainTitle(paramContext)).append(" ").append(paramContext.getResources().getString(R.string.chance_of_rain)).toString();
    }

    @Override
    public String getSwitchShortText(Context context, int state) {
        return getChanceOfRainTitleShort(context);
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
     * 1: on, -1: off
     */
    public static int getChanceOfRainState(Context context) {
        // A new manager is created on every call, so nothing is cached between calls.
        WeatherModelManager mgr = new WeatherModelManager(context);
        Weather weather = mgr.getCurrentWeather(context);
        // No weather, no current conditions, or the INVALID_PERCENT marker each send the lookup to
        // the WUnderground source.
        if (weather == null || weather.current == null || weather.current.precipitationProbability == WeatherDay.INVALID_PERCENT) {
            weather = mgr.getCurrentWeather(context, WeatherSource.WUnderground.getCode());
            if (weather == null || weather.current == null || weather.current.precipitationProbability == WeatherDay.INVALID_PERCENT) {
                return -1;
            }
        }
        return 1;
    }
    
    public static String getChanceOfRainTitle(Context context) {
        WeatherModelManager mgr = new WeatherModelManager(context);
        // Unlike getChanceOfRainState, this has no fallback to the default source. "0%" is shown
        // whenever WUnderground lacks a valid value, even if getChanceOfRainState returns 1.
        Weather weather = mgr.getCurrentWeather(context, WeatherSource.WUnderground.getCode());
        return weather != null && weather.current != null && weather.current.precipitationProbability != WeatherDay.INVALID_PERCENT 
                ? WeatherUtil.getPercentString(weather.current.precipitationProbability) : "0%";
    }

    public static String getChanceOfRainTitleShort(Context context) {
        WeatherModelManager mgr = new WeatherModelManager(context);
        Weather weather = mgr.getCurrentWeather(context, WeatherSource.WUnderground.getCode());
        // Same lookup and fallback as getChanceOfRainTitle, so both return the same string for the
        // same data.
        return weather != null && weather.current != null && weather.current.precipitationProbability != WeatherDay.INVALID_PERCENT 
                ? WeatherUtil.getPercentString(weather.current.precipitationProbability) : "0%";
    }

}
