/*
 * Shared string constants: a preferences file name and key, an empty default value, a location
 * separator, two parameter names and one action value.
 */
package dorrarix.weather.constant;

public interface WeatherConstant {

	public static final String PREF_NAME_WEATHER = "weather";
	public static final String PREF_KEY_LOCATIONS = "locations";
	public static final String DEFAULT_VALUE = "";
	public static final String PREF_LOCATION_SEPERATOR = "#";
	public static final String PARAM_ACTION = "action";
	public static final String PARAM_RESULT = "result";
	public static final String ACTION_ADD_NEW = "addNew";
	
}
