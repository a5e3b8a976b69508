/*
 * Turns a JSON array of location search results into WeatherLocation objects. The constructor
 * parses the raw string up front, so malformed input fails there with a JSONException. parse then
 * walks the array, copying name, administrative area, country, coordinates, time zone, postal code
 * and key into one object per element.
 */
package dorrarix.weather.accuweather;

import dorrarix.util.ExceptionLogger;
import dorrarix.util.L;
import dorrarix.weather.model.WeatherLocation;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewAccuWeatherLocationParser {

	private JSONArray mJson;
	private ArrayList<WeatherLocation> mLocations;

	public NewAccuWeatherLocationParser(String responseString) throws JSONException {
		L.d("responseString for location is %s", responseString);
		mJson = new JSONArray(responseString);
	}

	/**
	 * Builds a fresh list on every call. An element that raises a JSONException is logged and left
	 * out, and the remaining elements are still returned.
	 */
	public ArrayList<WeatherLocation> parse() {
		mLocations = new ArrayList<WeatherLocation>();
		JSONObject jsonObjLoc;
		WeatherLocation weatherLoc = null;
		for (int i = 0; i < mJson.length(); i++) {
			try {
				jsonObjLoc = mJson.getJSONObject(i);
				weatherLoc = new WeatherLocation();
				weatherLoc.name = jsonObjLoc.optString("LocalizedName");
				if (jsonObjLoc.has("AdministrativeArea")) {
					JSONObject jsonAdmin = jsonObjLoc.getJSONObject("AdministrativeArea");
					weatherLoc.state = jsonAdmin.optString("LocalizedName");
				}

				if (jsonObjLoc.has("Country")) {
					JSONObject jsonCountry = jsonObjLoc.getJSONObject("Country");
					weatherLoc.country = jsonCountry.optString("LocalizedName");
					weatherLoc.countryCode = jsonCountry.optString("ID");
				}

				if (jsonObjLoc.has("GeoPosition")) {
					JSONObject jsonGeoPos = jsonObjLoc.getJSONObject("GeoPosition");
					weatherLoc.latitude = jsonGeoPos.optString("Latitude");
					weatherLoc.longitude = jsonGeoPos.optString("Longitude");
				}

				if (jsonObjLoc.has("TimeZone")) {
					JSONObject jsonTimeZone = jsonObjLoc.getJSONObject("TimeZone");
					// Unlike the opt reads, getDouble and getBoolean throw when the field is
					// missing or not convertible, which drops this whole location from the result.
					weatherLoc.offset = jsonTimeZone.getDouble("GmtOffset");
					weatherLoc.isDaylightSaving = jsonTimeZone.getBoolean("IsDaylightSaving");

				}
				if (jsonObjLoc.has("PrimaryPostalCode")) {
					weatherLoc.zipCode = jsonObjLoc.optString("PrimaryPostalCode");
				}
				weatherLoc.location = jsonObjLoc.optString("Key");
				mLocations.add(weatherLoc);

			} catch (JSONException e) {
				ExceptionLogger.log(e);
			}
		}

		return mLocations;
	}
}
