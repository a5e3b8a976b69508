/*
 * Reads a combined current-conditions and forecast JSON response into a Weather model, and merges
 * separate hourly and alert responses into an existing Weather. The constructor parses the body
 * and records the Fahrenheit preference once. parse then fills the location and a GMT offset
 * string, which every date helper below relies on, before reading current conditions, up to seven
 * daily forecasts and any embedded hourly forecasts. Temperatures pass through getTempInProperUnit
 * and links through getUrl. Each section catches and logs its own JSONException, so a bad section
 * leaves partial data rather than failing the whole parse.
 */
package dorrarix.weather.accuweather;

import android.content.Context;
import android.text.TextUtils;

import dorrarix.util.CompatibilityUtil;
import dorrarix.util.DateTimeUtil;
import dorrarix.util.ExceptionLogger;
import dorrarix.util.L;
import dorrarix.weather.WeatherPrefsUtil;
import dorrarix.weather.WeatherUtil;
import dorrarix.weather.constant.WeatherSource;
import dorrarix.weather.model.Weather;
import dorrarix.weather.model.WeatherAlert;
import dorrarix.weather.model.WeatherDay;
import dorrarix.weather.model.WeatherHour;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewAccuWeatherWeatherDataParser {
	private JSONObject mJson;
	protected Context mCtx;
	/**
	 * Read once in the constructor, so a preference change after construction does not affect this
	 * instance.
	 */
	private boolean mUseFahrenheit = true;
	private Weather mWeather;
	/**
	 * Equals 126000. getHourlyForecast compares it against the difference between two WeatherHour
	 * dateTime values.
	 */
	public static final long MILLIS_35_HOUR = 35 * 60 * 60L;

	public NewAccuWeatherWeatherDataParser(Context ctx, String responseString) throws JSONException {
		mCtx = ctx;
		mUseFahrenheit = WeatherPrefsUtil.useFahrenheit();
		try {
			mJson = new JSONObject(responseString);
		} catch (Exception e) {
			// A malformed body is logged and reported to the caller as a JSONException.
			ExceptionLogger.log("AW Wrong jsong object -", responseString);
			throw new JSONException("AW Wrong json object");
		}

	}

	/**
	 * Returns the value under key only when the entry's Name matches typeName, ignoring case. A
	 * null entry, a different name or a missing key yields null, so entries out of the expected
	 * order leave those fields null.
	 */
	private String getAirAndPollenValue(JSONObject air, String typeName, String key) {
		if (air != null && air.has("Name") && typeName.equalsIgnoreCase(air.optString("Name")) && air.has(key)) {
			return air.optString(key);
		}

		return null;
	}

	/**
	 * Calendar.DAY_OF_WEEK counts Sunday as 1, so subtracting one gives Sunday 0 through Saturday
	 * 6. The zone is set after the instant, and the fields are computed in that zone. An ID that
	 * TimeZone does not recognise falls back to GMT.
	 */
	private int getDayIndex(long dateSeconds, String gmtOffset) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(dateSeconds);
		c.setTimeZone(TimeZone.getTimeZone(gmtOffset));
		return c.get(Calendar.DAY_OF_WEEK) - 1;
	}

	private int getDayOfMonth(long dateSeconds, String gmtOffset) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(dateSeconds);
		c.setTimeZone(TimeZone.getTimeZone(gmtOffset));
		return c.get(Calendar.DAY_OF_MONTH);
	}

	/**
	 * Returns short English names such as "Mon", regardless of the device locale.
	 */
	private String getDayOfWeek(long dateSeconds, String gmtOffset) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(dateSeconds);
		c.setTimeZone(TimeZone.getTimeZone(gmtOffset));
		return c.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.ENGLISH);
	}

	/**
	 * Converts epoch milliseconds to the local hour and minute in the given zone and formats them
	 * with getDate.
	 */
	private String getSunriseSunsetTime(long dateSeconds, String gmtOffset) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(dateSeconds);
		c.setTimeZone(TimeZone.getTimeZone(gmtOffset));
		return getDate(c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
	}

	/**
	 * Treats the incoming value as Fahrenheit and converts it only when the user prefers Celsius.
	 */
	private float getTempInProperUnit(float temp) {
		if (!mUseFahrenheit) {
			temp = WeatherUtil.getTempInCelsius(temp);
		}
		return temp;
	}

	private String getUrl(Context context, String link) {
		if (!TextUtils.isEmpty(link)) {
			if (CompatibilityUtil.isTablet(context)) {
				link = link.replaceFirst("http://m.", "http://www.");
			}
			if (link.contains("?")) {
				link = link + "&partner=dorrarix";
			} else {
				link = link + "?partner=dorrarix";
			}
		}
		return link;
	}

	/**
	 * Formats a 24-hour time as 12-hour text. For example, 14:05 gives "2:05 PM" and 9:07 gives
	 * "9:07 AM". 12:30 gives "12:30 PM", because 12 is not reduced and counts as PM.
	 */
	protected String getDate(int hour, int minute) {
		boolean isAM = (hour < 12);
		if (hour > 12) {
			hour -= 12;
		}
		String time;
		if (minute < 10) {
			time = hour + ":0" + minute;
		} else {
			time = hour + ":" + minute;
		}
		if (isAM) {
			time = time + " AM";
		} else {
			time = time + " PM";
		}
		return time;
	}

	public Weather getHourlyForecast(String responseString, Weather weather) throws JSONException {
		JSONArray jsonArray = new JSONArray(responseString);
		return getHourlyForecast(jsonArray, weather);
	}

	/**
	 * Appends each hour to weather.hourlyForecast, creating the list on first use. It needs
	 * weather.gmtOffset already set, since WeatherHour receives it. The first hour's dateTime is
	 * the reference, and once a later hour is MILLIS_35_HOUR or more past it, the loop stops after
	 * adding that hour.
	 */
	public Weather getHourlyForecast(JSONArray jsonArray, Weather weather) throws JSONException {
		long timeMils = 0;
		if (jsonArray != null) {
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject hObject = jsonArray.getJSONObject(i);
				if (hObject != null) {
					WeatherHour hr = new WeatherHour(WeatherSource.AccuWeather, hObject, weather.gmtOffset, mUseFahrenheit);
					if (weather.hourlyForecast == null) {
						weather.hourlyForecast = new ArrayList<WeatherHour>();
					}
					hr.url = getUrl(mCtx, hObject.optString("MobileLink"));
					weather.hourlyForecast.add(hr);

					// A zero dateTime on the first entry leaves the reference unset, so the next
					// entry becomes the reference instead.
					if (timeMils == 0) {
						timeMils = hr.dateTime;
					} else {
						long diff = hr.dateTime - timeMils;
						if (diff >= MILLIS_35_HOUR) {
							break;
						}
					}

				}
			}
		}
		return weather;
	}

	/**
	 * An empty array leaves weather untouched. Otherwise the alert count is the array length, and
	 * the link comes from the first alert only.
	 */
	public Weather getWeatherAlert(String responseString, Weather weather) throws JSONException {
		JSONArray jsonArray = new JSONArray(responseString);
		if (jsonArray.length() > 0) {
			JSONObject jsonObject0 = jsonArray.getJSONObject(0);
			if (weather.alert == null) {
				weather.alert = new WeatherAlert();
			}
			weather.alert.supported = true;
			weather.alert.lastUpdated = new Date();
			weather.alert.count = jsonArray.length();
			String link = jsonObject0.optString("MobileLink");
			weather.alert.url = getUrl(mCtx, link);
		}
		return weather;
	}

	/**
	 * The sections run in this order because the Location block sets gmtOffset, which the
	 * current-condition and forecast date helpers read. Forecasts are read only inside the
	 * CurrentConditions block, so a response without CurrentConditions yields no forecast.
	 */
	public Weather parse() {
		mWeather = new Weather();

		mWeather.current = new WeatherDay();
		mWeather.source = 1;

		if (mJson.has("Location")) {
			try {
				JSONObject location = mJson.getJSONObject("Location");
				if (location.has("LocalizedName")) {
					mWeather.city = location.optString("LocalizedName");
				}
				// Falls back to EnglishName when LocalizedName is absent or empty.
				if (TextUtils.isEmpty(mWeather.city)) {
					if (location.has("EnglishName")) {
						mWeather.city = location.optString("EnglishName");
					}
				}
				// getJSONObject throws if Country, TimeZone or GeoPosition is missing. That skips
				// the rest of this block, including gmtOffset and the coordinates.
				JSONObject country = location.getJSONObject("Country");
				mWeather.country = country.optString("LocalizedName");

				JSONObject time_zone = location.getJSONObject("TimeZone");
				// Normalises an offset like "-3.5" into "GMT-3:30", "5.75" into "GMT+5:45" and "5"
				// into "GMT+5:00".
				String offSet = time_zone.optString("GmtOffset");
				String min = ":00";

				if (offSet.contains(".")) {
					// Only the fractional digits are kept and read back as a fraction of an hour,
					// then rounded to whole minutes and zero-padded. For example, ".25" becomes 15
					// minutes, and ".1" becomes 6, giving ":06".
					min = offSet.substring(offSet.indexOf(".") + 1);
					if (min != null && min.length() > 0) {
						int minutes = Math.round(Float.parseFloat("0." + min) * 60);
						min = (minutes < 10 ? ":0" : ":") + minutes;
					}

				}

				// The first run of digits is the whole-hour part, whatever sign comes before it.
				Matcher matcher = Pattern.compile("(\\d+)").matcher(offSet);
				matcher.find();
				int hour = Integer.parseInt(matcher.group(1));
				char offSign = offSet.charAt(0);

				// A positive offset may arrive without a sign, so a leading digit gets an explicit
				// plus; otherwise the original sign character is kept.
				boolean isNumeric = (offSign >= '0' && offSign <= '9');
				if (isNumeric) {
					offSet = "+" + hour + min;
				} else {
					offSet = offSign + "" + hour + min;
				}
				mWeather.gmtOffset = "GMT" + offSet;

				JSONObject geoPos = location.getJSONObject("GeoPosition");
				mWeather.latitude = geoPos.optDouble("Latitude");
				mWeather.longitude = geoPos.optDouble("Longitude");
			} catch (JSONException e) {
				ExceptionLogger.log(e);
			}
		}

		if (mJson.has("CurrentConditions")) {
			try {
				JSONObject jsonObj;

				jsonObj = mJson.getJSONObject("CurrentConditions");
				mWeather.current.description = jsonObj.optString("WeatherText");
				mWeather.current.awConditionCode = jsonObj.optInt("WeatherIcon");
				String link = jsonObj.optString("MobileLink");
				mWeather.current.url = getUrl(mCtx, link);
				mWeather.current.observationTime = jsonObj.optString("LocalObservationDateTime");

				// EpochTime is in seconds, so it is multiplied by 1000 before reaching the
				// Calendar helpers.
				long dateSeconds = jsonObj.optLong("EpochTime");
				mWeather.current.dayOfMonth = getDayOfMonth((dateSeconds * 1000), mWeather.gmtOffset);
				mWeather.current.dayIndex = getDayIndex((dateSeconds * 1000), mWeather.gmtOffset);
				mWeather.current.dayOfWeek = getDayOfWeek((dateSeconds * 1000), mWeather.gmtOffset);

				if (jsonObj.has("Temperature")) {
					JSONObject temperature = jsonObj.getJSONObject("Temperature");
					mWeather.current.temp = getTempInProperUnit((float) temperature.getDouble("Value"));
				}
				if (jsonObj.has("RealFeelTemperature")) {
					JSONObject realfeel = jsonObj.getJSONObject("RealFeelTemperature");
					mWeather.current.realfeel = getTempInProperUnit((float) realfeel.getDouble("Value"));
				}
				mWeather.current.humidity = jsonObj.optInt("RelativeHumidity");

				if (jsonObj.has("DewPoint")) {
					JSONObject dewPoint = jsonObj.getJSONObject("DewPoint");
					mWeather.current.dewPoint = getTempInProperUnit((float) dewPoint.getDouble("Value"));
				}

				if (jsonObj.has("Wind")) {
					JSONObject wind = jsonObj.getJSONObject("Wind");
					if (wind.has("Direction")) {
						JSONObject direction = wind.getJSONObject("Direction");
						// Passing the current field as the default keeps its prior value when the
						// reading is absent or not numeric. The speed readings below are truncated
						// to int.
						mWeather.current.windDegrees = direction.optInt("Degrees", mWeather.current.windDegrees);
						mWeather.current.windDirection = direction.optString("English");
					}
					if (wind.has("Speed")) {
						JSONObject speed4 = wind.getJSONObject("Speed");
						mWeather.current.windSpeed = (int) (speed4.optDouble("Value", mWeather.current.windSpeed));
					}
				}
				JSONObject windGust;

				if (jsonObj.has("WindGust")) {
					windGust = jsonObj.getJSONObject("WindGust");
					if (windGust.has("Speed")) {
						JSONObject speed5 = windGust.getJSONObject("Speed");
						mWeather.current.windGusts = (int) (speed5.optDouble("Value", mWeather.current.windGusts));
					}
				}
				
				mWeather.current.uvIndex = jsonObj.optString("UVIndexText");
				
				if(jsonObj.has("Visibility")){
					JSONObject visibility=jsonObj.getJSONObject("Visibility");
					mWeather.current.visibility=(float)visibility.optDouble("Value", mWeather.current.visibility);
				}
				
				
				mWeather.current.obstructionsToVisibility=jsonObj.optString("ObstructionsToVisibility");
				
				mWeather.current.cloudCover=jsonObj.optInt("CloudCover",mWeather.current.cloudCover);
				
				if(jsonObj.has("Ceiling")){
					JSONObject ceiling=jsonObj.getJSONObject("Ceiling");
					mWeather.current.ceiling=(float) ceiling.optDouble("Value", mWeather.current.ceiling);
				}
				
				if(jsonObj.has("Pressure")){
					JSONObject pressure=jsonObj.getJSONObject("Pressure");
					mWeather.current.pressure=(float)pressure.optDouble("Value", mWeather.current.pressure);
				}
				
				if(jsonObj.has("WindChillTemperature")){
					JSONObject windchillTemp=jsonObj.getJSONObject("WindChillTemperature");
					mWeather.current.windChillTemperature=getTempInProperUnit((float)windchillTemp.optDouble("Value",mWeather.current.windChillTemperature));
				}
				
				if(jsonObj.has("PrecipitationSummary")){
					JSONObject pSummary=jsonObj.getJSONObject("PrecipitationSummary");	
					if(pSummary.has("Precipitation")){
						JSONObject precipitation=pSummary.getJSONObject("Precipitation");
						mWeather.current.precipitation=(float)precipitation.optDouble("Value",mWeather.current.precipitation);
					}	
				}
				
			
				// EpochTime is in seconds
				mWeather.lastUpdated = DateTimeUtil.toGMT(new Date(jsonObj.optLong("EpochTime") * 1000));

				if (mJson.has("ForecastSummary")) {
					JSONObject forecastSummary = mJson.getJSONObject("ForecastSummary");
					if (forecastSummary.has("DailyForecasts")) {
						JSONArray forecastArray = forecastSummary.getJSONArray("DailyForecasts");
						mWeather.forecast = new ArrayList<WeatherDay>();
						L.d("Daily forecast days : %d", forecastArray.length());
						// Stops once seven days are stored. Days dropped as past do not count
						// toward that limit.
						for (int i = 0; i < forecastArray.length()
								&& mWeather.forecast.size() != 7; i++) {
							JSONObject dObject = forecastArray.getJSONObject(i);
							WeatherDay d = new WeatherDay();
							long dateSeconds1 = dObject.optLong("EpochDate");
							d.dayOfMonth = getDayOfMonth((dateSeconds1 * 1000), mWeather.gmtOffset);
							d.dayIndex = getDayIndex((dateSeconds1 * 1000), mWeather.gmtOffset);
							d.dayOfWeek = getDayOfWeek((dateSeconds1 * 1000), mWeather.gmtOffset);
							// The full epoch instant serves both as the day's timestamp and for
							// the past-date check below.
							Date dateWithTime = new Date(dateSeconds1 * 1000);
							d.timestamp = dateWithTime.getTime();
							if (dObject.has("Sun")) {
								JSONObject dSun = dObject.getJSONObject("Sun");
								d.sunrise = getSunriseSunsetTime((dSun.optLong("EpochRise") * 1000), mWeather.gmtOffset);
								d.sunset = getSunriseSunsetTime((dSun.optLong("EpochSet") * 1000), mWeather.gmtOffset);
							}
							if (dObject.has("Temperature")) {
								JSONObject dTemperature = dObject.getJSONObject("Temperature");
								if (dTemperature.has("Maximum")) {
									d.tempHigh = getTempInProperUnit((float) (dTemperature.getJSONObject("Maximum")
											.optDouble("Value", d.tempHigh)));

								}
								if (dTemperature.has("Minimum")) {
									d.tempLow = getTempInProperUnit((float) (dTemperature.getJSONObject("Minimum")
											.optDouble("Value", d.tempLow)));
								}
							}
							if (dObject.has("RealFeelTemperature")) {
								JSONObject dRealFeelTemperature = dObject.getJSONObject("RealFeelTemperature");
								if (dRealFeelTemperature.has("Maximum")) {
									d.realfeelHigh = getTempInProperUnit((float) (dRealFeelTemperature.getJSONObject(
											"Maximum").optDouble("Value", d.realfeelHigh)));

								}
								if (dRealFeelTemperature.has("Minimum")) {
									d.realfeelLow = getTempInProperUnit((float) dRealFeelTemperature.getJSONObject(
											"Minimum").optDouble("Value", d.realfeelLow));
								}
							}

							// Entries are read by position: 0 is air quality, then grass, mold,
							// ragweed, tree and UV index, each only if the array is long enough to
							// reach it.
							if (dObject.has("AirAndPollen") && !dObject.isNull("AirAndPollen")) {
								JSONArray airArray = dObject.getJSONArray("AirAndPollen");
								if (airArray != null && airArray.length() > 0) {
									JSONObject air = airArray.optJSONObject(0);
									d.airQuality = getAirAndPollenValue(air, "AirQuality", "Category");
									d.airQualityType = getAirAndPollenValue(air, "AirQuality", "Type");
									if (1 < airArray.length()) {
										JSONObject grass = airArray.optJSONObject(1);
										d.grass = getAirAndPollenValue(grass, "Grass", "Category");
									}
									if (2 < airArray.length()) {
										JSONObject mold = airArray.optJSONObject(2);
										d.mold = getAirAndPollenValue(mold, "Mold", "Category");
									}
									if (3 < airArray.length()) {
										JSONObject ragweed = airArray.optJSONObject(3);
										d.ragweed = getAirAndPollenValue(ragweed, "Ragweed", "Category");
									}
									if (4 < airArray.length()) {
										JSONObject tree = airArray.optJSONObject(4);
										d.tree = getAirAndPollenValue(tree, "Tree", "Category");
									}
									if (5 < airArray.length()) {
										JSONObject uvIndex = airArray.optJSONObject(5);
										d.uvIndex = getAirAndPollenValue(uvIndex, "UVIndex", "Category");
									}

								}
							}
							if (dObject.has("Day")) {
								JSONObject day = dObject.getJSONObject("Day");
								d.awConditionCode = day.optInt("Icon");
								d.description = day.optString("LongPhrase");
								d.precipitationProbability = day.optInt("PrecipitationProbability",
										d.precipitationProbability);
								if (day.has("Wind")) {
									JSONObject windNew = day.getJSONObject("Wind");
									if (windNew.has("Direction")) {
										JSONObject direction = windNew.getJSONObject("Direction");
										d.windDegrees = direction.optInt("Degrees", d.windDegrees);
										d.windDirection = direction.optString("English");
									}
									if (windNew.has("Speed")) {
										JSONObject speed6 = windNew.getJSONObject("Speed");
										d.windSpeed = (int) speed6.optDouble("Value", d.windSpeed);
									}
								}
								JSONObject windGust2;
								if (day.has("WindGust")) {
									windGust2 = day.getJSONObject("WindGust");
									if (windGust2.has("Speed")) {
										JSONObject speed7 = windGust2.getJSONObject("Speed");
										d.windGusts = (int) speed7.optDouble("Value", d.windGusts);
									}
								}
							}
							if (dObject.has("Night")) {
								JSONObject night = dObject.getJSONObject("Night");
								d.nightAwConditionCode = night.optInt("Icon");
								d.nightDescription = night.optString("LongPhrase");
								// When present, the night value replaces the day's precipitation
								// probability, because the day value is passed only as the
								// fallback default.
								d.precipitationProbability = night.optInt("PrecipitationProbability",
										d.precipitationProbability);
							}

							String linkDay = dObject.optString("MobileLink");
							d.url = getUrl(mCtx, linkDay);

							// Today's summary values are copied into current while forecast is
							// still empty. This runs before the past-date check, so each day
							// skipped as past overwrites current until one day is actually added.
							if (mWeather.forecast.size() == 0 && mWeather.current != null) {
								mWeather.current.sunrise = d.sunrise;
								mWeather.current.sunset = d.sunset;
								mWeather.current.tempHigh = d.tempHigh;
								mWeather.current.tempLow = d.tempLow;
								mWeather.current.realfeelHigh = d.realfeelHigh;
								mWeather.current.realfeelLow = d.realfeelLow;
								mWeather.current.precipitationProbability = d.precipitationProbability;

								mWeather.current.airQuality = d.airQuality;
								mWeather.current.airQualityType = d.airQualityType;
								mWeather.current.grass = d.grass;
								mWeather.current.mold = d.mold;
								mWeather.current.ragweed = d.ragweed;
								mWeather.current.tree = d.tree;
							}

							// Days that DateTimeUtil reports as already past are not stored.
							if (!DateTimeUtil.isDateBefore(dateWithTime)) {
								mWeather.forecast.add(d);
							}

						}
					}
					if (forecastSummary.has("HourlyForecasts")) {
						JSONArray array = forecastSummary.getJSONArray("HourlyForecasts");
						// Hourly forecasts are merged into mWeather here, after gmtOffset has been
						// set by the Location block.
						getHourlyForecast(array, mWeather);
					}

				}
			} catch (JSONException e) {
				ExceptionLogger.log(e);
			}
		}
		return mWeather;
	}

}
