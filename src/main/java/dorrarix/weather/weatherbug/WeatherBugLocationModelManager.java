/*
 * Stores WeatherBug locations under the "WBLocation" preference key using the shared
 * WeatherLocationModelManager base, and adds a lookup by the old coordinates.
 */
package dorrarix.weather.weatherbug;

import android.content.Context;

import dorrarix.weather.WeatherLocationModelManager;
import dorrarix.weather.model.WeatherLocation;

import java.util.Iterator;

public class WeatherBugLocationModelManager extends WeatherLocationModelManager {

	private static String PREF_KEY = "WBLocation";
	
	public WeatherBugLocationModelManager(Context context) {
		super(context, PREF_KEY);
	}
	
	/**
	 * A linear scan using exact string equality on oldLatitude and oldLongitude, so "1.0" does not
	 * match "1". It returns the first match, or null when none match.
	 */
	public WeatherLocation getWeatherBugLocation(String latitude, String longitude) {
		Iterator<WeatherLocation> iterator = getAllLocations().iterator();
	    while (iterator.hasNext()) {
	    	WeatherLocation locationData = iterator.next();
	    	if (locationData.oldLatitude.equals(latitude) && locationData.oldLongitude.equals(longitude)) {
		    	return locationData;
		    }
	    }
	    return null;
	}
	
}
