/*
 * Holds the parts of one forecast time, such as clock fields, calendar fields, epoch and display
 * names, read from a JSONObject and written back by toJSON under the same keys. It has no
 * sentinels, so unset fields keep Java defaults.
 */
package dorrarix.weather.model;

import dorrarix.util.ExceptionLogger;

import org.json.JSONException;
import org.json.JSONObject;

public class WeatherFCTTime {
	public int hour;
	/**
	 * Padded fields are stored as ints, so a text value such as "07" read through getInt becomes 7
	 * and toJSON writes it back without the leading zero.
	 */
	public int hour_padded;
	public int min;
	public int sec;
	public int year;
	public int mon;
	public int mon_padded;
	public String mon_abbrev;
	public int mday;
	public int mday_padded;
	public int yday;
	public int isdst;
	public long epoch;
	public String pretty;
	public String civil;
	public String month_name;
	public String month_name_abbrev;
	public String weekday_name;
	public String weekday_name_night;
	public String weekday_name_abbrev;
	public String weekday_name_unlang;
	public String weekday_name_night_unlang;
	public String ampm;
	public String tz;
	public String age; 
	public int min_unpadded;
	
	/* Constructors */
	public WeatherFCTTime() {}

	/**
	 * A missing numeric key leaves the Java default 0 and a missing string key gives null, so an
	 * hour or min of 0 cannot be told apart from an absent one.
	 */
	public WeatherFCTTime(JSONObject json) {
		// One try covers every read, so a failing getter or a null json is logged and all later
		// fields keep their defaults instead of an exception escaping the constructor.
		try {
			hour = json.has("hour") ? json.getInt("hour") : hour;
			hour_padded = json.has("hour_padded") ? json.getInt("hour_padded") : hour_padded;
			min = json.has("min") ? json.getInt("min") : min;
			sec = json.has("sec") ? json.getInt("sec") : sec;
			year = json.has("year") ? json.getInt("year") : year;
			mon = json.has("mon") ? json.getInt("mon") : mon;
			mon_padded = json.has("mon_padded") ? json.getInt("mon_padded") : mon_padded;
			mon_abbrev = json.has("mon_abbrev") ? json.getString("mon_abbrev") : null;
			mday = json.has("mday") ? json.getInt("mday") : mday;
			mday_padded = json.has("mday_padded") ? json.getInt("mday_padded") : mday_padded;
			yday = json.has("yday") ? json.getInt("yday") : yday;
			isdst = json.has("isdst") ? json.getInt("isdst") : isdst;
			// Read with getLong so epoch values beyond the int range are kept whole.
			epoch = json.has("epoch") ? json.getLong("epoch") : epoch;
			pretty = json.has("pretty") ? json.getString("pretty") : null;
			civil = json.has("civil") ? json.getString("civil") : null;
			month_name = json.has("month_name") ? json.getString("month_name") : null;
			month_name_abbrev = json.has("month_name_abbrev") ? json.getString("month_name_abbrev") : null;
			weekday_name = json.has("weekday_name") ? json.getString("weekday_name") : null;
			weekday_name_night = json.has("weekday_name_night") ? json.getString("weekday_name_night") : null;
			weekday_name_abbrev = json.has("weekday_name_abbrev") ? json.getString("weekday_name_abbrev") : null;
			weekday_name_unlang = json.has("weekday_name_unlang") ? json.getString("weekday_name_unlang") : null;
			weekday_name_night_unlang = json.has("weekday_name_night_unlang") ? json.getString("weekday_name_night_unlang") : null;
			ampm = json.has("ampm") ? json.getString("ampm") : null;
			tz = json.has("tz") ? json.getString("tz") : null;
			age = json.has("age") ? json.getString("age") : null;
			min_unpadded = json.has("min_unpadded") ? json.getInt("min_unpadded") : min_unpadded;
		} catch (Exception e) {
			ExceptionLogger.log("parse-issue", "true");
			ExceptionLogger.log(e);
		}
	}

	/**
	 * Convert a WeatherFCTTime into a JSONObject. Can omit null entries
	 */
	public JSONObject toJSON() {
		JSONObject json = new JSONObject();
		// Keys match the constructor's, so new WeatherFCTTime(t.toJSON()) rebuilds the same
		// values; null strings are left out of the output and come back as null.
		try {
			json.put("hour", hour);
			json.put("hour_padded", hour_padded);
			json.put("min", min);
			json.put("sec", sec);
			json.put("year", year);
			json.put("mon", mon);
			json.put("mon_padded", mon_padded);
			json.put("mon_abbrev", mon_abbrev);
			json.put("mday", mday);
			json.put("mday_padded", mday_padded);
			json.put("yday", yday);
			json.put("isdst", isdst);
			json.put("epoch", epoch);
			json.put("pretty", pretty);
			json.put("civil", civil);
			json.put("month_name", month_name);
			json.put("month_name_abbrev", month_name_abbrev);
			json.put("weekday_name", weekday_name);
			json.put("weekday_name_night", weekday_name_night);
			json.put("weekday_name_abbrev", weekday_name_abbrev);
			json.put("weekday_name_unlang", weekday_name_unlang);
			json.put("weekday_name_night_unlang", weekday_name_night_unlang);
			json.put("ampm", ampm);
			json.put("tz", tz);
			json.put("age", age);
			json.put("min_unpadded", min_unpadded);
		} catch (JSONException e) {
			ExceptionLogger.log("parse-issue", "true");
			ExceptionLogger.log(e);
		}
		return json;
	}
}
