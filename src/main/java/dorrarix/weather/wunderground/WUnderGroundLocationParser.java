/*
 * Picks a Weather Underground location that matches a requested city, state and country from a
 * lookup response. It tries the results list first, then the single location node, then the first
 * nearby personal weather station, stopping at the first match. Matching needs the city equal
 * ignoring case plus the manager's country and state checks. The returned object takes the
 * caller's name and country, not the feed's. The first two paths store the l value; the station
 * path stores latitude and longitude instead. Null means nothing matched.
 */
package dorrarix.weather.wunderground;

import android.content.Context;

import dorrarix.util.ExceptionLogger;
import dorrarix.util.L;
import dorrarix.weather.model.WeatherLocation;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WUnderGroundLocationParser {

	private JSONObject json;	
	
	Context mContext;
	
	/**
	 * Parses the text once, so malformed JSON throws here; the context is kept only to create
	 * location managers during parse().
	 */
	public WUnderGroundLocationParser(Context context, String jsonResponse) throws JSONException{
		json = new JSONObject(jsonResponse);
		mContext = context;
	}
	
	public WeatherLocation parse(String name, String state, String country) throws JSONException{
		WeatherLocation location = null;
		
		L.d("Location json - json.toString(): %s", json.toString());
		if (json.has("response")){
			JSONObject response = json.getJSONObject("response");
			if (response.has("results")){	//take first exact match 
				// Any error while scanning results is logged and swallowed, so the location node
				// is still tried.
				try {
					JSONArray results = response.getJSONArray("results");
					for (int i = 0; i < results.length(); i++){
						JSONObject result = results.getJSONObject(i);
						String locCity = result.optString("city");
						String locCountry = result.optString("country_name");
						String locState = result.optString("state");
						//check countries
						WUnderGroundLocationModelManager wULmanager = new WUnderGroundLocationModelManager(mContext);
						// The requested state goes first and the feed's state second in
						// isStateMatched.
						if (locCity.equalsIgnoreCase(name) && wULmanager.isCountryMatched(locCountry, country) && wULmanager.isStateMatched(state, locState)){
							location = new WeatherLocation();
							location.name = name;
		    				location.country = country;						
		    				location.l = result.optString("l");
		    				break;
						}
					}
				}
				catch (Exception e)
				{
					ExceptionLogger.log(e);
				}
			}
			
		}
		
		// Reached only when the results list is absent or gave no match.
		if (json.has("location") && location == null){
			
			JSONObject locationJson = json.getJSONObject("location");
			String locCity = locationJson.optString("city");
			String locCountry = locationJson.optString("country_name");
			String locState = locationJson.optString("state");
			WUnderGroundLocationModelManager wULmanager = new WUnderGroundLocationModelManager(mContext);
			L.d("Location - locCity: %s, Country - locCountry: %s, State - locState: %s, isCountry Matched - wULmanager.isCountryMatched(locCountry, country): %s", locCity, locCountry, locState, wULmanager.isCountryMatched(locCountry, country));
			if (locCity.equalsIgnoreCase(name) && wULmanager.isCountryMatched(locCountry, country) && wULmanager.isStateMatched(state, locState)){
    			location = new WeatherLocation();
				location.name = name;
				location.country = country;    			
    			location.l = locationJson.optString("l");
    			
			}
			// Only the first station in the list is checked; the others are ignored.
			if (location == null){
				if (locationJson.has("nearby_weather_stations")){
					locationJson = locationJson.getJSONObject("nearby_weather_stations");
					if (locationJson.has("pws")){
						locationJson = locationJson.getJSONObject("pws");
						if (locationJson.has("station")){
							JSONArray array = locationJson.getJSONArray("station");
							if (array.length() > 0){
								locationJson = array.getJSONObject(0);
								locCity = locationJson.optString("city");
								locCountry = locationJson.optString("country_name");
								locState = locationJson.optString("state");
								if (locCity.equalsIgnoreCase(name) && wULmanager.isCountryMatched(locCountry, country) && wULmanager.isStateMatched(state, locState)){
									location = new WeatherLocation();
									location.name = name;
									location.country = country;    			
					    			// Latitude goes through optDouble, so a missing value becomes
					    			// the text "NaN", while longitude is copied as the raw string.
					    			location.latitude = String.valueOf(locationJson.optDouble("lat"));
					    			location.longitude = String.valueOf(locationJson.optString("lon"));
								}
							}
						}//end if (locationJson.has("station"))
					}//end if (locationJson.has("pws"))
				}//end if (locationJson.has("nearby_weather_stations"))
			}//end if (location == null)
			
		}
		return location;
	}
}
