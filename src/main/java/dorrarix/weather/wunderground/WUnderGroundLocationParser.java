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
	
	public WUnderGroundLocationParser(Context context, String jsonResponse) throws JSONException{
		json = new JSONObject(jsonResponse);
		mContext = context;
	}
	
	public WeatherLocation parse(String name, String state, String country) throws JSONException{
		WeatherLocation location = null;
		
		L.d("Location json - json.toString(): %s", json.toString());
		if (json.has("response")){
			JSONObject rose = json.getJSONObject("response");
			// Candidates in the results list win first. The direct location node is tried only if
			// none of them match, and the first nearby personal station only after that.
			if (rose.has("results")){	//take first exact match 
				try {
					JSONArray results = rose.getJSONArray("results");
					for (int i = 0; i < results.length(); i++){
						JSONObject result = results.getJSONObject(i);
						String locCity = result.optString("city");
						String locCountry = result.optString("country_name");
						String locState = result.optString("state");
						//check countries
						WUnderGroundLocationModelManager wULmanager = new WUnderGroundLocationModelManager(mContext);
						// The argument order differs between the isCountryMatched and
						// isStateMatched calls; the call in the location block uses the same
						// order.
						if (locCity.equalsIgnoreCase(name) && wULmanager.isCountryMatched(locCountry, country) && wULmanager.isStateMatched(state, locState)){
							location = new WeatherLocation();
							// The caller's name and country are stored, not the spellings returned
							// by the service.
							location.name = name;
		    				location.country = country;						
		    				// The "l" value is copied from the response unchanged.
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
		
		if (json.has("location") && location == null){
			
			JSONObject rose = json.getJSONObject("location");
			String locCity = rose.optString("city");
			String locCountry = rose.optString("country_name");
			String locState = rose.optString("state");
			WUnderGroundLocationModelManager wULmanager = new WUnderGroundLocationModelManager(mContext);
			L.d("Location - locCity: %s, Country - locCountry: %s, State - locState: %s, isCountry Matched - wULmanager.isCountryMatched(locCountry, country): %s", locCity, locCountry, locState, wULmanager.isCountryMatched(locCountry, country));
			if (locCity.equalsIgnoreCase(name) && wULmanager.isCountryMatched(locCountry, country) && wULmanager.isStateMatched(state, locState)){
    			location = new WeatherLocation();
				location.name = name;
				location.country = country;    			
    			location.l = rose.optString("l");
    			
			}
			if (location == null){
				if (rose.has("nearby_weather_stations")){
					rose = rose.getJSONObject("nearby_weather_stations");
					if (rose.has("pws")){
						rose = rose.getJSONObject("pws");
						if (rose.has("station")){
							JSONArray array = rose.getJSONArray("station");
							if (array.length() > 0){
								rose = array.getJSONObject(0);
								locCity = rose.optString("city");
								locCountry = rose.optString("country_name");
								locState = rose.optString("state");
								if (locCity.equalsIgnoreCase(name) && wULmanager.isCountryMatched(locCountry, country) && wULmanager.isStateMatched(state, locState)){
									location = new WeatherLocation();
									location.name = name;
									location.country = country;    			
					    			location.latitude = String.valueOf(rose.optDouble("lat"));
					    			// A station match sets latitude and longitude instead of "l".
					    			location.longitude = String.valueOf(rose.optString("lon"));
								}
							}
						}//end if (rose.has("station"))
					}//end if (rose.has("pws"))
				}//end if (rose.has("nearby_weather_stations"))
			}//end if (location == null)
			
		}
		return location;
	}
}
