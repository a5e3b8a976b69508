/*
 * Callbacks a weather poll reports to: onUpdate with a Weather, onError with the WeatherLocation
 * concerned, and onComplete.
 */
package dorrarix.weather;

import android.content.Context;

import dorrarix.weather.model.Weather;
import dorrarix.weather.model.WeatherLocation;

public interface WeatherPollListener {
	
	public void onComplete(Context aContext);
	
	public void onError(Context aContext, WeatherLocation weatherLocation);
	
	public void onUpdate(Context aContext, Weather weather);

}
