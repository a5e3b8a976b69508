/*
 * Picks one matching city from a WeatherBug city-list JSON response, checking the name first and
 * then the country and state through WeatherBugLocationModelManager.
 */
package dorrarix.weather.weatherbug;

import android.content.Context;

import dorrarix.util.ExceptionLogger;
import dorrarix.weather.model.WeatherLocation;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WeatherBugLocationParser {
	private JSONObject mJson;
	
	public WeatherBugLocationParser(String json) throws JSONException {
		mJson = new JSONObject(json);
	}
	
	/**
	 * Returns the first city whose name matches without regard to case and whose country and state
	 * also match. A missing or null cityList, no match, or any error inside the loop, which is
	 * logged, gives null.
	 */
	public WeatherLocation parse(Context context, String locationName, String state, String country) throws JSONException {
		if (mJson.has("cityList")) {
			try {
				if (!mJson.isNull("cityList")) {
					JSONArray jArray = mJson.getJSONArray("cityList");
					
					for (int i = 0; i < jArray.length(); i++) {
						WeatherLocation location = new WeatherLocation();
						
						JSONObject city = jArray.getJSONObject(i);
						
						location.name = city.optString("city");
						location.state = city.optString("state");
						location.country = city.optString("country");
						
						// optDouble gives NaN for a missing coordinate, so the stored text is then
						// "NaN".
						location.latitude = "" + city.optDouble("lat");
						location.longitude = "" + city.optDouble("lon");
						
						if (location.name.equalsIgnoreCase(locationName)) {
							// Check country and state against given values
							WeatherBugLocationModelManager manager = new WeatherBugLocationModelManager(context);
							if (manager.isCountryMatched(country, location.country) &&
									manager.isStateMatched(state, location.state)) {
								return location;
							}
						}
					}
				}
			}
			catch (Exception e) {
				ExceptionLogger.log(e);
			}
		}
		
		return null;
	}
}
