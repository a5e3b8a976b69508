/*
 * Holds one location's weather report, covering current conditions, daily and hourly forecasts, an
 * alert, the provider id and place details, and converts it to and from JSON. The string
 * constructor reads a JSON document and toJSON writes one using the same keys. Parse failures are
 * logged and leave any fields already set in place. The source field names the provider, and the
 * is* checks and getAbbreviatedServiceName read it.
 */
package dorrarix.weather.model;

import dorrarix.util.DateTimeUtil;
import dorrarix.util.ExceptionLogger;
import dorrarix.weather.constant.WeatherSource;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class Weather {

	/**
	 * Provider ids stored in source; the default of -1 matches none of them.
	 */
	public static final int WEATHERBUG = 0;
	public static final int ACCUWEATHER = 1;
	public static final int GOOGLE = 2;
	public static final int WEATHER_UNDERGROUND = 3;
	public static final int OPEN_WEATHER = 4;

	public WeatherDay current;
	public List<WeatherDay> forecast;
	public List<WeatherHour> hourlyForecast;
	public WeatherAlert alert;
	public int source = -1;
	public double latitude = 0.0;
	public double longitude = 0.0;
	public String city;
	public String station;
	public String stationId;
	public String zip;
	public boolean isDirty = false;
	public String gmtOffset;
	public Date lastUpdated;
	public String country;
	public String state;

	public Weather() {
	}

	/**
	 * A null string leaves every field at its default. A missing key keeps the default for
	 * current, alert, source and the coordinates, while the string fields become null.
	 */
	public Weather(String weatherJsonStr) {

		if (weatherJsonStr != null) {

			try {

				JSONObject weatherJson = new JSONObject(weatherJsonStr);

				current = weatherJson.has("current") ? new WeatherDay(
						weatherJson.getJSONObject("current")) : this.current;
				alert = weatherJson.has("alert") ? new WeatherAlert(
						weatherJson.getJSONObject("alert")) : this.alert;
				source = weatherJson.has("source") ? weatherJson
						.getInt("source") : this.source;
				latitude = weatherJson.has("latitude") ? weatherJson
						.getDouble("latitude") : this.latitude;
				longitude = weatherJson.has("longitude") ? weatherJson
						.getDouble("longitude") : this.longitude;
				city = weatherJson.has("city") ? weatherJson.getString("city")
						: null;
				station = weatherJson.has("station") ? weatherJson
						.getString("station") : null;
				stationId = weatherJson.has("stationId") ? weatherJson
						.getString("stationId") : null;
				zip = weatherJson.has("zip") ? weatherJson.getString("zip")
						: null;
				state = weatherJson.has("state") ? weatherJson
						.getString("state") : null;
				country = weatherJson.has("country") ? weatherJson
						.getString("country") : null;
				// optString and optBoolean return defaults instead of throwing when the key is
				// absent.
				gmtOffset = weatherJson.optString("gmtOffset");
				isDirty = weatherJson.optBoolean("isDirty");
				// lastUpdated has its own try, so a bad date is logged without stopping the rest
				// of the parse.
				try {

					if (weatherJson.has("lastUpdated")) {
						Object lastUpdatedObj = weatherJson.get("lastUpdated");
						// Accepts either a date string, parsed by DateTimeUtil, or a number of
						// epoch milliseconds, which is the form toJSON writes.
						if (lastUpdatedObj instanceof String) {
							lastUpdated = DateTimeUtil
									.parseDateString((String) lastUpdatedObj);
						} else {
							long lastUpdatedLong = weatherJson
									.getLong("lastUpdated");
							lastUpdated = new Date(lastUpdatedLong);
						}
					}
				} catch (Exception e) {
					ExceptionLogger.log("parse-issue", "true");
					ExceptionLogger.log(e);
				}

				// "forecast" is required. If it is missing, getJSONArray throws and the outer
				// catch logs it, leaving forecast and hourlyForecast null while the fields above
				// keep their parsed values.
				JSONArray forecastJson = weatherJson.getJSONArray("forecast");
				this.forecast = new ArrayList<WeatherDay>();

				for (int i = 0; i < forecastJson.length(); i++) {
					WeatherDay d = new WeatherDay(
							forecastJson.getJSONObject(i));
					forecast.add(d);
				}

				// hourlyForecast is optional and stays null when the key is absent.
				if (weatherJson.has("hourlyForecast")) {
					forecastJson = weatherJson.getJSONArray("hourlyForecast");
					this.hourlyForecast = new ArrayList<WeatherHour>();

					for (int i = 0; i < forecastJson.length(); i++) {
						WeatherHour d = new WeatherHour(
								forecastJson.getJSONObject(i));
						hourlyForecast.add(d);
					}
				}

			} catch (Exception e) {
				ExceptionLogger.log("parse-issue", "true");
				ExceptionLogger.log(e);
			}
		}
	}

	/**
	 * Returns an empty string for sources without a code, such as Google.
	 */
	public String getAbbreviatedServiceName() {
		String ret = "";
		// With source still at -1, or set to GOOGLE, no branch matches.
		if (this.isWeatherBug()) {
			ret = WeatherSource.WeatherBug.getCode();
		} else if (this.isAccuweather()) {
			ret = WeatherSource.AccuWeather.getCode();
		} else if (this.isWunderGround()) {
			ret = WeatherSource.WUnderground.getCode();
		} else if (this.isOpenWeather()) {
			ret = WeatherSource.OpenWeather.getCode();
		}
		return ret;
	}

	public WeatherLocation getDefaultLocation() {
		WeatherLocation loc = new WeatherLocation();
		loc.name = this.city;
		loc.state = this.state;
		loc.country = this.country;
		// Plain concatenation is kept as the fallback if the formatting below throws.
		loc.latitude = this.latitude + "";
		loc.longitude = this.longitude + "";
		try {
			// Rounds to three decimals with Locale.ENGLISH so the separator is a dot; 40.71284
			// becomes "40.713". replaceAll also turns any comma into a dot.
			loc.latitude = String.format(Locale.ENGLISH, "%.3f", this.latitude)
					.replaceAll(",", ".");
			loc.longitude = String.format(Locale.ENGLISH, "%.3f", this.longitude)
					.replaceAll(",", ".");
		} catch (Exception e) {
			ExceptionLogger.log(e);
		}
		loc.isDefault = true;
		return loc;
	}

	public boolean isAccuweather() {
		return (this.source == ACCUWEATHER);
	}

	public boolean isGoogle() {
		return (this.source == GOOGLE);
	}

	public boolean isOpenWeather() {
		return (this.source == OPEN_WEATHER);
	}

	public boolean isWeatherBug() {
		return (this.source == WEATHERBUG);
	}

	public boolean isWunderGround() {
		return (this.source == WEATHER_UNDERGROUND);
	}

	public JSONObject toJSON() {
		JSONObject json = new JSONObject();

		try {
			if (current != null) {
				json.put("current", current.toJSON());
			}

			if (alert != null) {
				json.put("alert", alert.toJSON());
			}

			// org.json drops a key whose value is null rather than storing it, so null string
			// fields are left out and read back as null.
			json.put("source", source);
			json.put("latitude", latitude);
			json.put("longitude", longitude);
			json.put("city", city);
			json.put("station", station);
			json.put("stationId", stationId);
			json.put("zip", zip);
			json.put("state", state);
			json.put("country", country);
			// Written as epoch milliseconds, which matches the numeric branch of the constructor.
			json.put("lastUpdated", lastUpdated != null ? lastUpdated.getTime()
					: "");
			json.put("gmtOffset", gmtOffset);
			json.put("isDirty", isDirty);

			// forecast is always written, as an empty array when the list is null, so the key the
			// constructor requires is present.
			JSONArray forecastArr = new JSONArray();
			if (this.forecast != null) {
				for (WeatherDay wd : this.forecast) {
					forecastArr.put(wd.toJSON());
				}
			}

			json.put("forecast", forecastArr);

			JSONArray hourlyForecastArr = new JSONArray();
			if (this.hourlyForecast != null) {
				for (WeatherHour wh : this.hourlyForecast) {
					hourlyForecastArr.put(wh.toJSON());
				}
			}

			json.put("hourlyForecast", hourlyForecastArr);

		} catch (Exception e) {
			ExceptionLogger.log("parse-issue", "true");
			ExceptionLogger.log(e);
		}

		return json;
	}

	@Override
	public String toString() {
		// Gives the JSON text produced by toJSON.
		JSONObject json = this.toJSON();
		return (json != null ? json.toString() : null);
	}
}
