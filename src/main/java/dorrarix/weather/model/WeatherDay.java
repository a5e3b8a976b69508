/*
 * Holds one day's weather readings as public fields, built from JSON text or a JSONObject and
 * turned back into JSON by toJSON and toString. Both constructors that take input go through
 * readJSON, which copies each key it finds into the matching field and leaves the rest at their
 * initial values. Numeric fields start at the INVALID_ sentinels so an unset value can be told
 * from a real one. Parse and write failures are logged through ExceptionLogger rather than thrown,
 * so callers always get an object back, possibly only partly filled.
 */
package dorrarix.weather.model;

import dorrarix.util.ExceptionLogger;

import org.json.JSONException;
import org.json.JSONObject;

public class WeatherDay {
	/**
	 * Sentinel values that mark a numeric field as never set; most numeric fields start at one of
	 * them, and toJSON writes them out like ordinary numbers, so the JSON shows temp 1000 for an
	 * unknown temperature and readJSON restores that same marker.
	 */
	public final static int INVALID_SPEED = 1000;
	public final static float INVALID_TEMP = 1000;
	public final static int INVALID_PERCENT = 1000;
	public final static float INVALID_AMOUNT = 10000;
	public final static float INVALID_FCODE = -1;
	public final static int INVALID_CODE = -1;
	public final static long INVALID_TIMESTAMP = -1;

	/**
	 * Has no sentinel initializer, so it stays 0 when the JSON lacks dayIndex, which cannot be
	 * told apart from a real index of 0.
	 */
	public int dayIndex;
	public String dayOfWeek;
	/**
	 * -1 marks a missing day of month; readJSON keeps it when the key is absent.
	 */
	public int dayOfMonth = -1;
	

	public float temp = INVALID_TEMP;
	public float tempHigh = INVALID_TEMP;
	public float tempLow = INVALID_TEMP;

	public String description;
	public String longDescription;
	public String nightLongDescription;
	public int wbConditionCode = INVALID_CODE;
	public String wbIcon;
	public float nightTempLow = INVALID_TEMP;
	public int nightAwConditionCode = INVALID_CODE;
	public float realfeel = INVALID_TEMP;
	public float realfeelHigh = INVALID_TEMP;
	public float realfeelLow = INVALID_TEMP;
	public String nightDescription;
	public String sunrise;
	public String sunset;
	public int windSpeed = INVALID_SPEED;
	public String windDirection;
	public float nightTempHigh = INVALID_TEMP;
	public String uvIndex;
	public int precipitationProbability = INVALID_PERCENT;
	public float precipitation = INVALID_AMOUNT;

	public int windGusts = INVALID_SPEED;
	public String observationTime;
	public String url;
	public float feelsLike = INVALID_TEMP;
	public float indoorTemp = INVALID_TEMP;
	public int humidity = INVALID_PERCENT;
	public float dewPoint = INVALID_TEMP;
	public float pressure = INVALID_TEMP;
	public int windDegrees = INVALID_CODE;
	public String airQuality;
	public String airQualityType;
	public String grass;
	public String mold;
	public String ragweed;
	public String tree;
	/**
	 * visibility and ceiling use -1 as their unset marker instead of the large sentinels used by
	 * the other readings.
	 */
	public float visibility = INVALID_FCODE;
	public float ceiling = INVALID_FCODE;
	public String obstructionsToVisibility;
	public int cloudCover = INVALID_CODE;
	public float windChillTemperature = INVALID_TEMP;
	public String owIcon;
	public int awConditionCode = INVALID_CODE;
	
	public long timestamp = INVALID_TIMESTAMP;
	
	/* Constructors */
	public WeatherDay() {
	}
	
	/**
	 * Parses the text first; on malformed JSON the error and the raw text are logged and every
	 * field keeps its initial default, so no exception reaches the caller.
	 */
	public WeatherDay(String weatherStr) {
		JSONObject json = null;
		try {
			json = new JSONObject(weatherStr);
		} catch (JSONException e) {
			ExceptionLogger.log("json-issue", "true");
			ExceptionLogger.log("weatherStr", weatherStr);
			ExceptionLogger.log(e);			
		}
		if (json != null) {
			readJSON(json);
		}
	}
	
	/**
	 * A null json is not checked here: readJSON's first has call then throws NullPointerException,
	 * which its catch logs, leaving every field at its default.
	 */
	public WeatherDay(JSONObject json) {
		readJSON(json);
	}

	/**
	 * Fill this WeatherDay from a JSONObject; missing keys keep their defaults
	 */
	private void readJSON(JSONObject json) {
		// All reads share one try, so the first failing getter stops the rest: if temp held the
		// text "warm", getDouble throws, dayOfMonth already holds its parsed value, but temp and
		// every later field keep their prior values.
		try {
			// Numeric fields fall back to their current value, which on a fresh object is the
			// sentinel from its declaration.
			dayOfMonth = json.has("dayOfMonth") ? json.getInt("dayOfMonth") : dayOfMonth;
			
			temp = json.has("temp") ? (float)json.getDouble("temp") : temp;
			
			tempHigh = json.has("tempHigh") ? (float)json.getDouble("tempHigh") : tempHigh;
			
			tempLow = json.has("tempLow") ? (float)json.getDouble("tempLow") : tempLow;
			
			// String fields become null when the key is absent; toJSON leaves null entries out, so
			// an absent string stays absent across a round trip.
			description = json.has("description") ? json.getString("description") : null;
			
			dayOfWeek = json.has("dayOfWeek") ? json.getString("dayOfWeek") : null;
			
			dayIndex = json.has("dayIndex") ? json.getInt("dayIndex") : dayIndex;

			longDescription = json.has("longDescription") ? json.getString("longDescription") : null;
			
			nightLongDescription = json.has("nightLongDescription") ? json.getString("nightLongDescription") : null;
			
			wbConditionCode = json.has("wbConditionCode") ? json.getInt("wbConditionCode") : wbConditionCode;
			
			wbIcon = json.has("wbIcon") ? json.getString("wbIcon") : null;

			awConditionCode = json.has("awConditionCode") ? json.getInt("awConditionCode") : awConditionCode;
			
			realfeel = json.has("realfeel") ? (float)json.getDouble("realfeel") : realfeel; 
			
			realfeelHigh = json.has("realfeelHigh") ? (float)json.getDouble("realfeelHigh") : realfeelHigh; 
			
			realfeelLow = json.has("realfeelLow") ? (float)json.getDouble("realfeelLow") : realfeelLow; 
			
			nightAwConditionCode = json.has("nightAwConditionCode") ? json.getInt("nightAwConditionCode") : nightAwConditionCode;
			
			nightTempHigh = json.has("nightTempHigh") ? (float)json.getDouble("nightTempHigh") : nightTempHigh; 
			
			nightTempLow = json.has("nightTempLow") ? (float)json.getDouble("nightTempLow") : nightTempLow; 
			
			nightDescription = json.has("nightDescription") ? json.getString("nightDescription") : null;
			
			sunrise = json.has("sunrise") ? json.getString("sunrise") : null;
			
			sunset = json.has("sunset") ? json.getString("sunset") : null;
			
			windSpeed = json.has("windSpeed") ? json.getInt("windSpeed") : windSpeed;
			
			windDirection = json.has("windDirection") ? json.getString("windDirection") : null;
			
			uvIndex = json.has("uvIndex") ? json.getString("uvIndex") : null;
			
			precipitation = json.has("precipitation") ? (float)json.getDouble("precipitation") : precipitation;
			
			windGusts = json.has("windGusts") ? json.getInt("windGusts") : windGusts;
			
			// Accepts the key written by toJSON as well as the all lower case input key.
			observationTime = json.has("observationTime") ? json.getString("observationTime")
					: json.has("observationtime") ? json.getString("observationtime") : null;
			
			url = json.has("url") ? json.getString("url") : null;
			
			feelsLike = json.has("feelsLike") ? (float)json.getDouble("feelsLike") : feelsLike; 
			
			indoorTemp = json.has("indoorTemp") ? (float)json.getDouble("indoorTemp") : indoorTemp; 
			
			humidity = json.has("humidity") ? json.getInt("humidity") : humidity;
			
			dewPoint = json.has("dewPoint") ? (float)json.getDouble("dewPoint") : dewPoint; 
			
			pressure = json.has("pressure") ? (float)json.getDouble("pressure") : pressure; 
			
			precipitationProbability = json.has("precipitationProbability") ? json.getInt("precipitationProbability") : precipitationProbability;
			
			windDegrees = json.has("windDegrees") ? json.getInt("windDegrees") : windDegrees;
			
			airQuality = json.has("airQuality") ? json.getString("airQuality") : null;
			
			airQualityType = json.has("airQualityType") ? json.getString("airQualityType") : null;
			
			grass = json.has("grass") ? json.getString("grass") : null;
			
			mold = json.has("mold") ? json.getString("mold") : null;
			
			ragweed = json.has("ragweed") ? json.getString("ragweed") : null;
			
			tree = json.has("tree") ? json.getString("tree") : null;

			visibility = json.has("visibility") ? (float)json.getDouble("visibility") : visibility; 

			ceiling = json.has("ceiling") ? (float)json.getDouble("ceiling") : ceiling; 

			// Unlike the other string fields, this one uses optString, so a missing key yields an
			// empty string rather than null, and toJSON then writes the key back.
			obstructionsToVisibility = json.optString("obstructionsToVisibility");
			
			cloudCover = json.has("cloudCover") ? json.getInt("cloudCover") : cloudCover;

			windChillTemperature = json.has("windChillTemperature") ? (float)json.getDouble("windChillTemperature") : windChillTemperature; 

			owIcon = json.has("owIcon") ? json.getString("owIcon") : null;

			// Resets to the sentinel directly when absent instead of keeping the field's value; on
			// a new object the result is the same -1.
			timestamp = json.has("timestamp") ? json.getLong("timestamp") : INVALID_TIMESTAMP;
		} catch (Exception e) {
			ExceptionLogger.log("parse-issue", "true");
			ExceptionLogger.log(e);
		}
	}
	
	/**
	 * Convert a WeatherDay into a JSONObject. Can omit null entries
	 */
	public JSONObject toJSON() {
		// Writes every field under the same key readJSON reads, so new WeatherDay(day.toJSON())
		// reproduces the numeric fields, sentinels included.
		JSONObject json = new JSONObject();
		// put rejects non-finite numbers with JSONException; if realfeel were NaN, the keys after
		// it would be skipped and the partly built object would still be returned.
		try {
			json.put("dayOfMonth", dayOfMonth);
			json.put("temp", temp);
			json.put("tempHigh", tempHigh);
			json.put("tempLow", tempLow);
			json.put("description", description);
			json.put("dayOfWeek", dayOfWeek);
			json.put("dayIndex", dayIndex);
			json.put("longDescription", longDescription);
			json.put("nightLongDescription", nightLongDescription);
			json.put("wbConditionCode", wbConditionCode);
			json.put("wbIcon", wbIcon);
			json.put("awConditionCode", awConditionCode);
			json.put("realfeel", realfeel);
			json.put("realfeelHigh", realfeelHigh);
			json.put("realfeelLow", realfeelLow);
			json.put("nightAwConditionCode", nightAwConditionCode);
			json.put("nightTempHigh", nightTempHigh);
			json.put("nightTempLow", nightTempLow);
			json.put("sunrise", sunrise);
			json.put("sunset", sunset);
			json.put("nightDescription", nightDescription);
			json.put("windSpeed", windSpeed);
			json.put("windDirection", windDirection);
			json.put("uvIndex", uvIndex);
			json.put("precipitation", precipitation);			
			json.put("windDegrees", windDegrees);
			json.put("windGusts", windGusts);
			json.put("observationTime", observationTime);
			json.put("url", url);
			json.put("feelsLike", feelsLike);
			json.put("indoorTemp", indoorTemp);
			json.put("humidity", humidity);
			json.put("dewPoint", dewPoint);			
			json.put("pressure", pressure);			
			json.put("precipitationProbability", precipitationProbability);
			json.put("airQuality", airQuality);
			json.put("airQualityType", airQualityType);
			json.put("grass", grass);
			json.put("mold", mold);
			json.put("ragweed", ragweed);
			json.put("tree", tree);
			json.put("visibility", visibility);			
			json.put("ceiling", ceiling);	
			json.put("obstructionsToVisibility", obstructionsToVisibility);
			json.put("cloudCover", cloudCover);
			json.put("windChillTemperature", windChillTemperature);			
			json.put("owIcon", owIcon);
			json.put("timestamp", timestamp);
		} catch (JSONException e) {
			ExceptionLogger.log("parse-issue", "true");
			ExceptionLogger.log(e);
		}
		return json;
	}

	/**
	 * Convert a WeatherDay into a JSONObject and then translate into a string. Can omit null entries
	 */
	@Override
	public String toString() {
		// Yields compact JSON text that the String constructor can parse back into an equal set of
		// fields.
		return toJSON().toString();
	}
	
}
