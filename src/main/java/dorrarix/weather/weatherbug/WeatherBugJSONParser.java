/*
 * Turns a WeatherBug JSON response into one Weather object. parse reads the top-level weather
 * node's location, observation, forecast and alert sections in that order, filling the current
 * WeatherDay, the forecast days and the hourly entries. Small helpers read fields with fallback
 * defaults, pull the numeric condition code out of an icon name and format epoch times as clock
 * text. The observation, sunrise and sunset times read first are reused later to choose day or
 * night, both for the current condition code and for the first forecast entry. The constructor
 * parses the JSON text once, and parse throws when the weather node is missing or the forecast is
 * judged empty.
 */
package dorrarix.weather.weatherbug;

import android.content.Context;
import android.text.format.DateFormat;

import dorrarix.util.CompatibilityUtil;
import dorrarix.util.DateTimeUtil;
import dorrarix.util.ExceptionLogger;
import dorrarix.util.L;
import dorrarix.weather.WeatherUtil;
import dorrarix.weather.constant.WeatherSource;
import dorrarix.weather.model.Weather;
import dorrarix.weather.model.WeatherAlert;
import dorrarix.weather.model.WeatherDay;
import dorrarix.weather.model.WeatherHour;
import dorrarix.weather.wunderground.WUnderGroundTimeZone;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WeatherBugJSONParser {
	@SuppressWarnings("serial")
	/**
	 * When weather from WeatherBug has null icon, that means that there are no icons corresponding to that weather.
	 */
	public class IconIsNull extends Exception {
	}
	
	@SuppressWarnings("serial")
	/**
	 * Thrown when WeatherBug returns no forecast list for a location that should have one.
	 */
	public class EmptyWeatherBugForecast extends Exception {
	}
	
	/**
	 * The constructor's coordinates, not the feed's, are what parse sends to the time zone lookup
	 * that fills gmtOffset.
	 */
	protected double mLatitude;
	protected double mLongitude;
	
	private JSONObject mJson;
	private Context mContext;
	/**
	 * The language changes one outcome in parse: when it is not English, an empty forecast list is
	 * thrown as EmptyWeatherBugForecast instead of being accepted.
	 */
	private String mLanguage;
	
	/**
	 * Malformed JSON fails here with JSONException, so parse always works on a parsed object.
	 */
	public WeatherBugJSONParser(Context context, String json, String language, double latitude, double longitude) throws JSONException {
		mContext = context;
		mJson = new JSONObject(json);
		mLanguage = language;
		mLatitude = latitude;
		mLongitude = longitude;
	}
	
	/**
	 * Only descriptions containing "%", "Chance" and "Rain" are read, taking the text before the
	 * first "%": "40% Chance of Rain" gives 40. Any other text, null, or a prefix that is not an
	 * integer gives 0, and a parse failure is only logged.
	 */
	protected int getChanceOfRain(String description) {
		int rain = 0;
		try {
			if (description != null) {
				L.d("desc :%s", description);
				if (description.contains("%") && description.contains("Chance") && description.contains("Rain")) {
					String str = description.substring(0, description.indexOf("%"));
					L.d("rain :%s", str);
					rain = Integer.parseInt(str);
				}
			}
		}
		catch (Exception e) {
			L.e();
		}
		return rain;
	}
	
	/**
	 * Expects an icon name that begins with "cond" and takes the digits between it and the last
	 * dot. A null icon, the text "null" or a non-numeric part is logged together with the
	 * weather's JSON and yields 0.
	 */
	protected int getConditionCode(Weather weather, String icon) {
		int weatherBugCode = 0;
		try {
			if (icon == null || "null".equals(icon))
				throw new IconIsNull();

			int start = icon.lastIndexOf("cond", 0);
			int end = icon.lastIndexOf(".");
			String wbc = icon.substring(start + 4, end);
			weatherBugCode = Integer.parseInt(wbc);
		}
		catch (Exception e) {
			if (weather != null) {
				ExceptionLogger.log("weather", weather.toJSON().toString());
			}
			ExceptionLogger.log(e);
		}
		return weatherBugCode;
	}

	/**
	 * The h:mm pattern gives a 12-hour clock, so AM or PM is appended from the 24-hour value; for
	 * example 14:05 becomes "2:05 PM" and 00:30 becomes "12:30 AM".
	 */
	protected String getDate(long dateTime) {
		Date gmt = DateTimeUtil.toGMT(new Date(dateTime));

		boolean am = (gmt.getHours() < 12);
		String time = DateFormat.format("h:mm", gmt).toString();
		if (am) {
			time += " AM";
		}
		else {
			time += " PM";
		}
		return time;
	}
	
	/**
	 * Returns the default when the object is null or the key holds JSON null. A missing key or a
	 * non-numeric value throws inside the try, which is logged and also gives the default.
	 */
	protected float getFloat(JSONObject object, String key, float defaultValue) {
		try {
			if (object == null || object.get(key) == null || object.get(key).toString().equals("null"))
				return defaultValue;
			return (float)object.getDouble(key);
		}
		catch (Exception e) {
			ExceptionLogger.log(e);
		}
		return defaultValue;
	}
	
	/**
	 * Unlike the other readers, this one lets a missing key throw JSONException to the caller; a
	 * JSON null becomes a null icon, which getConditionCode then turns into code 0.
	 */
	protected String getIcon(JSONObject object, String key) throws JSONException {
		String icon = object.getString(key);
		if (icon != null && !"null".equals(icon))
			return icon + ".gif"; 
		else
			return null;
	}
	
	/**
	 * Same rules as getFloat: a null object or a JSON null gives the default, and a missing key or
	 * a bad value is logged and gives the default.
	 */
	protected int getInt(JSONObject object, String key, int defaultValue) {
		try {
			if (object == null || object.get(key) == null || object.get(key).toString().equals("null"))
				return defaultValue;
			return object.getInt(key);
		}
		catch (Exception e) {
			ExceptionLogger.log(e);
		}
		return defaultValue;
	}
	
	protected String getString(JSONObject object, String key) {
		try {
			if (object != null) {
				String value = object.getString(key);
				if (value == "null")
					return null;
				return value;
			}
		}
		catch (Exception e) {
			ExceptionLogger.log(e);
		}
		return null;
	}
	
	/**
	 * On a tablet with both state and city set, it builds a website page link, where nav_section 1
	 * picks the summary page and any other value the detailed forecast. Otherwise it builds a
	 * mobile search link, using nav_section as the section id and searching by zip, then by city
	 * and country, then by the station's city.
	 */
	public String getUrl(Weather weather, int nav_section) {
		String url = "";
		
		boolean mobile = ! CompatibilityUtil.isTablet(mContext);
		
		if (!mobile && weather.state != null && !"".equals(weather.state) && weather.city != null && !"".equals(weather.city)) {
			// Link to website
			
			String link = nav_section == 1 ? "%s/%s-weather.html" : "%s/%s-weather/local-forecast/detailed-forecast.html";
			url = "http://weather.weatherbug.com/" + link;
			url = String.format(url, weather.state, weather.city);
			
			if (weather.zip != null && !"".equals(weather.zip)) {
				url += "?zcode=" + weather.zip + "&cid=34";
			}
			else {
				url += "?cid=34";
			}
		}
		else {
			// Link to mobile
			
			url = String.format("http://m.weatherbug.com/Location/SearchResults?sectionid=%d&search_text=", nav_section); 
			
			if (weather.zip != null && !"".equals(weather.zip)) {
				url += weather.zip;
			}
			else if (weather.city != null && !"".equals(weather.city))
				url += weather.city + "%2C" + weather.country;
			else
				url += WeatherUtil.getCity(mContext, weather.station, true);
	
			url += "&cid=34";
		}
		
		return url;
	}
	
	/**
	 * Gets weather bug condition code for night time.
	 */
	protected int getWeatherBugNightCode(int dayTimeCondition) {
		// Codes without a night variant stay 0 and keep the day code
		int nightCodes[] = new int[181];
		nightCodes[0] = 17;
		nightCodes[7] = 17;
		nightCodes[10] = 17;
		nightCodes[37] = 17;
		nightCodes[76] = 17;
		nightCodes[77] = 17;
		nightCodes[26] = 70;
		nightCodes[67] = 70;
		nightCodes[3] = 16;
		nightCodes[4] = 71;
		nightCodes[66] = 71;
		nightCodes[23] = 33;
		nightCodes[24] = 34;
		nightCodes[68] = 34;
		nightCodes[41] = 162;
		nightCodes[42] = 162;
		nightCodes[143] = 162;
		nightCodes[52] = 177;
		nightCodes[38] = 177;
		nightCodes[108] = 177;
		nightCodes[109] = 177;
		nightCodes[110] = 177;
		nightCodes[148] = 177;
		nightCodes[6] = 178;
		nightCodes[53] = 179;
		nightCodes[93] = 179;
		nightCodes[94] = 179;
		nightCodes[95] = 179;
		nightCodes[105] = 179;
		nightCodes[106] = 179;
		nightCodes[107] = 179;
		nightCodes[147] = 179;
		nightCodes[39] = 180;
		nightCodes[84] = 180;
		nightCodes[85] = 180;
		nightCodes[86] = 180;
		nightCodes[40] = 180;
		nightCodes[43] = 180;
		nightCodes[44] = 180;
		nightCodes[111] = 180;
		nightCodes[112] = 180;
		nightCodes[113] = 180;
		nightCodes[149] = 180;
		// Day codes with no entry, which still hold 0, come back unchanged. For example, 26 maps
		// to 70, while 5 has no entry and stays 5.
		return (nightCodes[dayTimeCondition] > 0) ? nightCodes[dayTimeCondition] : dayTimeCondition;
	}
	
	/**
	 * Checks if provided times represent day time.
	 */
	protected boolean isDayTime(long sunrise, long sunset, String gmtOffset) {
		// Starts as day and is cleared only by the sunrise and sunset checks below.
		boolean retVal = true;
		Date sunriseDate = DateTimeUtil.toGMT(new Date(sunrise));
		Date sunsetDate = DateTimeUtil.toGMT(new Date(sunset));
		int hours = (new Date(System.currentTimeMillis())).getHours();
		int minutes = (new Date(System.currentTimeMillis())).getMinutes();
		
		// Check hours and minutes
		int sunriseHours = sunriseDate.getHours();
		int sunriseMinutes = sunriseDate.getMinutes();
		int sunsetHours = sunsetDate.getHours();
		int sunsetMinutes = sunsetDate.getMinutes();
		
		// With a zone id, the current hour and minute are taken in that zone instead of the
		// device's local time.
		if (gmtOffset != null && gmtOffset.length() > 0) {
			Calendar cal = Calendar.getInstance(); 
			cal.setTimeZone(TimeZone.getTimeZone( gmtOffset )); 
			hours = cal.get(Calendar.HOUR_OF_DAY);
			minutes = cal.get(Calendar.MINUTE);
		}
		
		// The two checks run in sequence, so the sunset check can override the sunrise one. With
		// sunrise 6:30 and sunset 19:45, 6:40 stays day because 40 > 30, and 19:50 becomes night.
		if (hours <= sunriseHours) {
			retVal = false;
			if (hours == sunriseHours)
				if (minutes > sunriseMinutes) retVal = true;
		}
		if (hours >= sunsetHours) {
			retVal = false;
			if (hours == sunsetHours)
				if (minutes < sunsetMinutes) retVal = true;
		}
		return retVal;
	}
	
	public Weather parse() throws Exception {
		Weather output = new Weather();
		output.current = new WeatherDay();
		String errorMessage = "No node in feed.";
		
		// Source is set to 0 for every parse.
		output.source = 0;
		
		// Without the weather node, nothing is filled and the method falls through to the "No node
		// in feed." exception.
		if (mJson.has("weather")) {
			JSONObject weather = mJson.getJSONObject("weather");
			
			// Kept outside the block so the forecast error handling can check whether the location
			// is in the United States.
			JSONObject location = null;
			if (weather.has("LocationData")) {
				JSONObject locationData = weather.getJSONObject("LocationData");
				if (locationData != null) {
					try {
						if (locationData.has("location")) {
							location = locationData.getJSONObject("location");
							output.city = getString(location, "city");
							output.country = getString(location, "country");
							output.state = getString(location, "state");
							output.zip = getString(location, "zipCode");
							
							// This reads the same object again. A missing coordinate is stored as 0.
							JSONObject locationObj = locationData.getJSONObject("location");
							
							output.latitude = locationObj.optDouble("lat", 0);
							output.longitude = locationObj.optDouble("lon", 0);
						}
					}
					catch (JSONException e) {
						L.e("Problem getting location from WB JSON feed.");
						ExceptionLogger.log(e);
					}
				}
			}
			
			WUnderGroundTimeZone wuTimeZone = new WUnderGroundTimeZone();
			// Uses the coordinates given to the constructor. The result is used later by isDayTime
			// and by every WeatherHour.
			output.gmtOffset = wuTimeZone.getTimezoneId(mContext, String.valueOf(mLatitude), String.valueOf(mLongitude));
			
			// These stay 0 when ObsData or a time field is missing. The forecast's first-entry
			// night test checks for 0 before using them.
			long observationDateTime = 0;
			long sunriseDateTime = 0;
			long sunsetDateTime = 0;
			
			if (weather.has("ObsData")) {
				JSONObject obs = weather.getJSONObject("ObsData");
				
				output.station = getString(obs, "stationId");
				output.stationId = getString(obs, "stationName");
				output.current.temp = getFloat(obs, "temperature", WeatherDay.INVALID_TEMP);
				output.current.tempHigh = getFloat(obs, "temperatureHigh", WeatherDay.INVALID_TEMP);
				
				output.current.description = getString(obs, "desc");
				
				output.current.wbIcon = getIcon(obs, "icon");
				// Worked out from the icon just read. The condition code may be swapped for its
				// night variant further down, after the sunrise and sunset times are known.
				output.current.wbConditionCode = getConditionCode(output, output.current.wbIcon);
				output.current.windSpeed = getInt(obs, "windSpeed", WeatherDay.INVALID_SPEED);
				output.current.windDirection = getString(obs, "windDirection");
				output.current.humidity = getInt(obs, "humidity", WeatherDay.INVALID_PERCENT);
				output.current.dewPoint = getFloat(obs, "dewpoint", WeatherDay.INVALID_TEMP);
				output.current.pressure = getFloat(obs, "press", WeatherDay.INVALID_TEMP);
				output.current.feelsLike = getFloat(obs, "feelsLike", WeatherDay.INVALID_TEMP);
				// Taken from the description text for now; it can be replaced by the second
				// forecast day's hourly maximum.
				output.current.precipitationProbability = getChanceOfRain(output.current.description);
				
				try {
					// Each time is read in its own try, so one missing field leaves only that
					// value at 0 and its text unset.
					observationDateTime = obs.getLong("dateTime");
					output.current.observationTime = getDate(observationDateTime);
				}
				catch (Exception e) {
					ExceptionLogger.log(e);
				}
				
				try {
					sunriseDateTime = obs.getLong("sunriseDateTime");
					output.current.sunrise = getDate(sunriseDateTime);
				}
				catch (Exception e) {
					ExceptionLogger.log(e);
				}
				
				try {
					sunsetDateTime = obs.getLong("sunsetDateTime");
					output.current.sunset = getDate(sunsetDateTime);
				}
				catch (Exception e) {
					ExceptionLogger.log(e);
				}
				
				// Check what the condition should be for day time vs. night time
				// So we can overwrite the icon if it's night
				if (!isDayTime(sunriseDateTime, sunsetDateTime, output.gmtOffset))
					output.current.wbConditionCode = getWeatherBugNightCode(output.current.wbConditionCode);
				
				// Section 1 selects the summary page in getUrl.
				output.current.url = getUrl(output, 1);
			}
			
			if (weather.has("ForecastData")) {
				JSONObject forecastData = weather.getJSONObject("ForecastData");
				
				if (forecastData != null) {
					JSONArray forecast = null;
					
					if (forecastData.has("forecastList")) {
						try {
							// If forecastList exists but is not an array, the location decides the
							// outcome. No location, an isUs flag, a state plus zip, or the country
							// "United States" gives EmptyWeatherBugForecast, and otherwise the
							// JSONException is rethrown.
							forecast = forecastData.getJSONArray("forecastList");
						}
						catch (JSONException ex) {
							if (location == null || 
									(location != null && location.has("isUs") && location.getBoolean("isUs")) ||
									(location != null && location.has("state") && location.getString("state") != null && 
									location.has("zipCode") && location.getString("zipCode") != null) ||
									"United States".equals(output.country))
								throw new EmptyWeatherBugForecast();
							throw ex;
						}
						
						
						// An empty list is only an error for non-English requests; in English the
						// loop simply adds nothing.
						if (mLanguage != null && !mLanguage.equalsIgnoreCase("en")) {
							if (forecast != null && forecast.length() == 0) {
								throw new EmptyWeatherBugForecast();
							}
						}
						
						for (int i = 0; forecast != null && i < forecast.length(); i++) {
							WeatherDay day = new WeatherDay();
							JSONObject forecastDay = forecast.getJSONObject(i);
							
							if (forecastDay != null) {
								boolean subDay = true;
								long dateTime = forecastDay.getLong("dateTime");
								Date gmt = DateTimeUtil.toGMT(new Date(dateTime));
								String title = null;
								
								if (forecastDay.has("dayTitle")) {
									title = forecastDay.getString("dayTitle");
								}
								
								// When the first entry is dated before the observation, it is
								// named later by the i == 0 block, so its title is skipped here.
								if (i == 0 && dateTime < observationDateTime) {
									// Treat the first entry as night when the observation is outside the day part
									if (sunriseDateTime != 0 && sunsetDateTime != 0 && observationDateTime != 0) {
										// The day part is the daylight span cut into thirds. With
										// sunrise 6:00 and sunset 18:00 a third is 4 h, so an
										// observation after 14:00 or before 2:00 marks the entry
										// as night.
										long thirdOfDay = (sunsetDateTime - sunriseDateTime) / 3;
										if (observationDateTime + thirdOfDay > sunsetDateTime || observationDateTime < sunriseDateTime - thirdOfDay)
											subDay = false;
									}
									
								}
								else {
									if (title != null)
										day.dayOfWeek = title;
									else
										day.dayOfWeek = DateFormat.format("EEEE", gmt).toString();
								}
								
								// A title that WeatherUtil cannot turn into an index, giving a
								// negative value, falls back to the weekday of the entry's date.
								if (title != null)
									day.dayIndex = WeatherUtil.getIndexOfDayFromDayString(title);
								else
									day.dayIndex = gmt.getDay();
								if (day.dayIndex < 0)
									day.dayIndex = gmt.getDay();
	
								// Check if it's night or day
								if (i == 0) {
									// Runs after the time-based guess. Only nightPred present
									// means night, only dayPred present means day, and any other
									// mix keeps the earlier guess. The first entry is then always
									// named "today" or "tonight".
									if (getString(forecastDay, "dayPred") == null && getString(forecastDay, "nightPred") != null) {
										subDay = false;
									} 
									else if (getString(forecastDay, "dayPred") == null || getString(forecastDay, "nightPred") != null) {
										// Don't change
									}
									else {
										subDay = true;
									}
									if (subDay)
										day.dayOfWeek = "today";
									else
										day.dayOfWeek = "tonight";
								}
								
								if (subDay) {
									day.description = getString(forecastDay, "dayDesc");
									day.longDescription = getString(forecastDay, "dayPred");
									day.wbIcon = getIcon(forecastDay, "dayIcon");
									day.wbConditionCode = getConditionCode(output, day.wbIcon);
								}
								else {
									day.description = getString(forecastDay, "nightDesc");
									day.longDescription = getString(forecastDay, "nightPred");
									day.wbIcon = getIcon(forecastDay, "nightIcon");
									day.wbConditionCode = getConditionCode(output, day.wbIcon);
								}
								
								// Section 3 selects the detailed forecast page in getUrl.
								day.url = getUrl(output, 3);
								
								try {
									// High and low arrive as strings. A value that is not an
									// integer is logged and the field keeps its default.
									String high = getString(forecastDay, "high");
									if (high != null)
										day.tempHigh = Integer.parseInt(high);
								}
								catch (Exception e) {
									ExceptionLogger.log(e);
								}
								try {
									String low = getString(forecastDay, "low");
									if (low != null)
										day.tempLow = Integer.parseInt(low);
								}
								catch (Exception e) {
									ExceptionLogger.log(e);
								}
								
								if (output.forecast == null)
									output.forecast = new ArrayList<WeatherDay>();
								// Runs for each entry until one has been added to the forecast
								// list. The current conditions take that entry's long text, the
								// higher of the two highs and the lower of the two lows, ignoring
								// invalid temperatures.
								if (output.forecast.size() == 0 && output.current != null) {
									output.current.longDescription = day.longDescription;
									if (output.current.tempHigh == WeatherDay.INVALID_TEMP || (day.tempHigh != WeatherDay.INVALID_TEMP && day.tempHigh > output.current.tempHigh))
										output.current.tempHigh = day.tempHigh;
									if (output.current.tempLow == WeatherDay.INVALID_TEMP || (day.tempLow != WeatherDay.INVALID_TEMP && day.tempLow < output.current.tempLow))
										output.current.tempLow = day.tempLow;
								}
								
								// Entries for which DateTimeUtil.isDateBefore is true are dropped,
								// along with their hourly data.
								if (!DateTimeUtil.isDateBefore(gmt)) {
									output.forecast.add(day);
									
									// Hourly data is read only for the first two raw entries,
									// counting any that were dropped above.
									if (i < 2 && forecastDay.has("hourly") && !forecastDay.isNull("hourly")) {
										JSONArray hourly = forecastDay.getJSONArray("hourly");
										if (hourly != null) {
											int maxPrecipProb = 0;
											for (int j = 0; j < hourly.length(); j++) {
												JSONObject hourlyHour = hourly.getJSONObject(j);
												if (hourlyHour != null) {
													WeatherHour hourData = new WeatherHour(WeatherSource.WeatherBug, hourlyHour, output.gmtOffset);
													if (output.hourlyForecast == null)
														output.hourlyForecast = new ArrayList<WeatherHour>();
													
													// Highest chance of precipitation over the first 8 hours
													if (j < 8) {
														// optInt gives 0 for a missing chancePrecip, so
														// hours without it never raise the maximum.
														if (maxPrecipProb <= hourlyHour.optInt("chancePrecip"))
															maxPrecipProb = hourlyHour.optInt("chancePrecip");
													}
													
													// Section 4 selects the hourly page in getUrl.
													hourData.url = getUrl(output, 4);
													
													output.hourlyForecast.add(hourData);
												}
											}
											
											day.precipitationProbability = maxPrecipProb;
											
											// Use the second day's chance for the current conditions when it has any
											if (i == 1 && maxPrecipProb > 0)
												output.current.precipitationProbability = day.precipitationProbability;
										}
									}
								}
							}
						}
					}
				}
			}
			
			if (weather.has("AlertData")) {
				JSONObject json = weather.getJSONObject("AlertData");
				if (output.alert == null)
					output.alert = new WeatherAlert();
				
				// Default to now.
				output.alert.lastUpdated = new Date();
				
				// Alert data
				output.alert.supported = json.has("supportsAlerts") ? json.getBoolean("supportsAlerts") : false;
				// Both values fall back to false and 0 when their keys are absent.
				output.alert.count = json.has("alertCount") ? getInt(json, "alertCount", 0) : 0;
				
				// The mobile alert page, section 9, is used when a zip code exists. Otherwise the
				// station page is used, and with neither the alert URL stays unset.
				if (output.zip != null && !"".equals(output.zip)) {
					output.alert.url = "http://m.weatherbug.com/Location/SearchResults?sectionid=9&search_text=" + output.zip + "&cid=34";
				}
				else if (output.stationId != null) {
					output.alert.url = "http://weather.weatherbug.com/common/jump.aspx?stat=" + output.stationId + "&nav_section=43&Zcode=Z6825";
				}
			}
			
			return output;
		}
		
		throw new Exception(errorMessage);
	}
}
