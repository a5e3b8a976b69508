/*
 * Turns weather records into display text, icon resources and launch intents for widgets.
 * Condition codes are first normalized to one numeric code: source 0 goes through the Wb lookup
 * table, source 4 through the OW map, and any other source uses awConditionCode as is. That code
 * is then zero-padded and appended to drawable names looked up in the icon packages. Day names
 * resolve to a Sunday-first index 0..6, which drives both day labels and day colors. Value
 * formatters return "--" for WeatherDay sentinels and convert by unit preferences. The only state
 * kept between calls is the static Wb table.
 */
package dorrarix.weather;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.format.DateFormat;
import android.widget.RemoteViews;

import dorrarix.util.DateTimeUtil;
import dorrarix.util.ExceptionLogger;
import dorrarix.util.L;
import dorrarix.util.PrefsUtil;
import dorrarix.util.Util;
import dorrarix.weather.model.Weather;
import dorrarix.weather.model.WeatherDay;
import dorrarix.weather.model.WeatherLocation;

import java.io.File;
import java.text.DateFormatSymbols;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Every member is static, so callers use it without an instance.
 */
public class WeatherUtil {

	protected static int[] accuweatherResources;
	/**
	 * Wb table built by getWbToAccuweatherMap and stored here once built; the index is the Wb code
	 * and the value is the normalized condition code.
	 */
	protected static int[] wbToAccuweatherMap;

	/**
	 * Packages passed to Util.getDrawableResource together with a built resource name, so icon
	 * lookups are made against these packages.
	 */
	public static String ACCUWEATHER_ICON_PACKAGE = "dorrarix.hdwidgets";
	public static String CLIMACON_ICON_PACKAGE = "dorrarix.hdwidgets";
	public static String HIGHRES_ICON_PACKAGE = "dorrarix.hdextras.highres";

	/**
	 * Action of the intent built by the default forecast and weather intents; the serialized
	 * location goes with it under EXTRA_WEATHER_LOCATION.
	 */
	public static String SHOW_WEATHER_ACTIVITY = "dorrarix.hdwidget.weather.SHOW_WEATHER_ACTIVITY";
	
	/**
	 * Extra keys: one carries the location's serialize() string, the other a boolean marking an
	 * update for the default location.
	 */
	public static String EXTRA_WEATHER_LOCATION = "weatherLocation";
	public static String EXTRA_IS_DEFAULT_LOCATION = "isDefaultLocation";
	
	/**
	 * English three-letter day names, Sunday first, so an index here lines up with Date.getDay()
	 * (0 = Sunday) and with the index getDayIndex returns; used as the fallback when locale day
	 * names don't match.
	 */
	protected static final String[] $days = { "sun", "mon", "tue", "wed", "thu", "fri", "sat" };
	

	/**
	 * Broadcasts the weather-updated action through Util.announceIntent; with a null location the
	 * action goes out with no location extra.
	 */
	public static void announceWeatherUpdate(Context ctx, WeatherLocation location) {
		
		Intent intent = new Intent("dorrarix.hdwidgets.WEATHER_UPDATED");
		if (location != null) {
			L.d("location: %s", location.serialize());
			intent.putExtra(EXTRA_WEATHER_LOCATION, location.serialize());
		}
		Util.announceIntent(ctx, intent);
	}

	/**
	 * Same broadcast, but tagged with a boolean under EXTRA_IS_DEFAULT_LOCATION instead of a
	 * serialized location.
	 */
	public static void announceWeatherUpdate(Context ctx, boolean defaultLocation) {
		
		Intent intent = new Intent("dorrarix.hdwidgets.WEATHER_UPDATED");
		L.d("location - isDefault: %s", (Boolean) defaultLocation);
		intent.putExtra(EXTRA_IS_DEFAULT_LOCATION, defaultLocation);
		Util.announceIntent(ctx, intent);
	}

	/**
	 * Normalizes a day's condition code for icon lookup. For example, source 4 with owIcon "10n"
	 * gives 40 and source 0 with wbConditionCode 2 gives 35, while any other source keeps
	 * awConditionCode. After mapping, 30 becomes 1 for every source, and -1 throws, so callers get
	 * an exception instead of a bad drawable name.
	 */
	public static int getAccuCode(int source, WeatherDay day) throws Exception {

		int accuCode = day.awConditionCode;

		if (source == 0) {
			accuCode = getAccuweatherCodeFromWb(day.wbConditionCode);
		}
		else if (source == 4) {
			accuCode = getAccuweatherCodeFromOW(day.owIcon);
		}

		// Code 30 is shown with the icon for code 1.
		if (accuCode == 30) {
			accuCode = 1;
		}

		if (accuCode == -1) {
			throw new Exception("Code is invalid. Can't get Icon");
		}

		return accuCode;
	}

	/**
	 * Zero-pads to two digits so drawable names built from it always carry two digits: 7 becomes
	 * "07" and 12 stays "12".
	 */
	public static String getAccuCodeString(int source, WeatherDay day) throws Exception {

		int accuCode = getAccuCode(source, day);

		String result = String.valueOf(accuCode);

		if (accuCode < 10) {
			result = "0" + result;
		}

		return result;
	}

	/**
	 * Builds "ic_forecast_climacon_color_" plus the padded code, e.g.
	 * "ic_forecast_climacon_color_07", and resolves it in ACCUWEATHER_ICON_PACKAGE.
	 */
	protected static int getAccuweatherClimaconIcon(Context context, String code) {

		String resourceName = "ic_forecast_climacon_color_" + code;

		return Util.getDrawableResource(context, ACCUWEATHER_ICON_PACKAGE, resourceName);
	}

	/**
	 * Looks the OW icon string up in a freshly built map; an unmapped or null key yields 1 instead
	 * of failing.
	 */
	protected static int getAccuweatherCodeFromOW(String code) {

		Map<String, Integer> owToAccuWeatherCodes = getOWToAccuweatherMap();

		L.d("OW icon code:%s", code);

		if (owToAccuWeatherCodes.containsKey(code)) {
			return owToAccuWeatherCodes.get(code);
		}

		return 1;
	}

	/**
	 * Indexes the Wb table directly, and codes outside its bounds (0..180 for the built table)
	 * fall back to 1. Slots the table never assigns keep Java's default 0, so those codes return
	 * 0, not 1.
	 */
	protected static int getAccuweatherCodeFromWb(int wbCode) {

		int[] codeMatch = getWbToAccuweatherMap();

		int accuWeatherCode;

		if (wbCode < codeMatch.length && wbCode >= 0) {
			accuWeatherCode = codeMatch[wbCode];
		}
		else {
			accuWeatherCode = 1;
		}

		return accuWeatherCode;
	}

	/**
	 * Maps a speed to a Beaufort number by fixed ranges (callers in this class pass mph). For
	 * example, 20 falls in 18..24 and gives 5. Zero and negative values give 0, and anything from
	 * 74 up gives 12.
	 */
	public static int getBeaufortUnit(int value) {
		
		int beaufort = 0;

		if (value >= 1 && value <= 3) {
			beaufort = 1;
		} else if (value >= 4 && value <= 7) {
			beaufort = 2;
		} else if (value >= 8 && value <= 12) {
			beaufort = 3;
		} else if (value >= 13 && value <= 17) {
			beaufort = 4;
		} else if (value >= 18 && value <= 24) {
			beaufort = 5;
		} else if (value >= 25 && value <= 30) {
			beaufort = 6;
		} else if (value >= 31 && value <= 38) {
			beaufort = 7;
		} else if (value >= 39 && value <= 46) {
			beaufort = 8;
		} else if (value >= 47 && value <= 54) {
			beaufort = 9;
		} else if (value >= 55 && value <= 63) {
			beaufort = 10;
		} else if (value >= 64 && value <= 73) {
			beaufort = 11;
		} else if (value >= 74) {
			beaufort = 12;
		}
		
		return beaufort;
	}

	/**
	 * Returns "--" for the INVALID_FCODE sentinel, otherwise the value truncated toward zero in
	 * feet: 1234.7 gives "1234 ft".
	 */
	public static String getCeilingString(Context context, float value) {

		String result;

		if (value == WeatherDay.INVALID_FCODE) {
			result = "--";
		}
		else {
			result = String.format("%d ft", (int) value);
		}

		return result;
	}

	/**
	 * With GPS off, uses the last manual city and can append the country: "Paris" and "France"
	 * give "Paris, France". With GPS on, uses gpsCity and drops everything from the character just
	 * before the first "(": "Paris (FR)" gives "Paris".
	 */
	public static String getCity(Context ctx, String gpsCity, boolean includeCountry) {
		
		String sCity;
		WeatherModelManager mgr = new WeatherModelManager();
		
		// if using GPS use GPS city
		if (!WeatherPrefsUtil.getWeatherEnableGPS()) {
			sCity = mgr.getLastManualCity();
			String sCountry = mgr.getLastManualCountry();


			if (includeCountry) {
				sCity = sCity + ", " + sCountry;
			}
		} else {
			sCity = gpsCity;
			if (sCity != null  && sCity.contains("(")) {
				sCity = sCity.subSequence(0, sCity.indexOf("(") - 1).toString();
			}
		}

		return sCity;
	}

	/**
	 * Resolves "ic_climacon_" plus the padded code in CLIMACON_ICON_PACKAGE and returns an
	 * android.resource URI of the form package/resourceId, which names the drawable by its numeric
	 * id rather than by its name.
	 */
	public static Uri getClimaconUriForWeather(Context context, int source, WeatherDay day) throws Exception {

		String accuCodeStr = getAccuCodeString(source, day);

		int resId = Util.getDrawableResource(context, CLIMACON_ICON_PACKAGE, "ic_climacon_" + accuCodeStr);

		return Uri.parse("android.resource://" + CLIMACON_ICON_PACKAGE + "/" + resId);
	}

	/**
	 * Uses the weather's own source together with its current-conditions day.
	 */
	public static int getCurrentWeatherAccuCode(Weather weather) throws Exception {

		return getAccuCode(weather.source, weather.current);
	}
	
	/**
	 * Chooses a color resource. "tonight" is checked first, then getDayIndex 6 for Saturday and 0
	 * for Sunday; any other day stays white. The "today" branch checks the device's current day
	 * with Date.getDay(), where 0 is Sunday.
	 */
	public static int getDayColor(WeatherDay weatherDay) {	
		int color = R.color.white;

		int dayIndex  = getDayIndex(weatherDay);

		if (weatherDay.dayOfWeek.equalsIgnoreCase("tonight")) {
			color = R.color.tonight;
		} else if (dayIndex == 6) {
			color = R.color.saturday;
		} else if (dayIndex == 0) {
			color = R.color.sunday;
		} else if (weatherDay.dayOfWeek.equalsIgnoreCase("today")) {
			Date date = new Date();
			if (date.getDay() == 0) {
				color = R.color.sunday;
			} else if (dayIndex == 6) {
				color = R.color.saturday;
			}
		}
		
		return color;
	}

	/**
	 * Returns the Sunday-first index 0..6 of a forecast day, or -1 when nothing matches. A preset
	 * dayIndex in 0..6 wins. Otherwise the dayOfWeek text is matched against locale weekday names
	 * cut to a common prefix length, then against $days, and "today" means the device's current
	 * day.
	 */
	protected static int getDayIndex(WeatherDay weatherDay) {
		
		int found = -1;
		
		if (weatherDay.dayIndex > -1 && weatherDay.dayIndex < 7) {
			found = weatherDay.dayIndex;
		} else {	

			// getWeekdays() puts Sunday at index 1 and leaves index 0 empty, so firstDay becomes 1
			// for an eight-entry array, shortDays[0] holds Sunday, and the empty slot is skipped
			// when measuring lengths.
			DateFormatSymbols symbols = new DateFormatSymbols(Locale.getDefault());
			// minLength ends as the smaller of 3 and the shortest locale day name, so every prefix
			// cut below stays in bounds; for English it stays 3, giving "Sun".."Sat".
			int minLength = 3;

			
			String [] fullDays = symbols.getWeekdays();
			String [] shortDays = new String[7];

			int firstDay = 0;
			if (fullDays.length > 7) {
				firstDay = 1;
			}
			for (int i = firstDay; i < fullDays.length; i++) {
				if (fullDays[i].length() < minLength) {
					minLength = fullDays[i].length();
				}
			}

			for (int i = firstDay; i < fullDays.length; i++) {
				shortDays[i - firstDay] = fullDays[i].substring(0, minLength);
			}

			try {
				if (!weatherDay.dayOfWeek.equalsIgnoreCase("today")) {

					int dayOfWeekLen = weatherDay.dayOfWeek.length();
					// The forecast text is cut to at most minLength characters: "Wednesday" gives
					// "Wed", which matches shortDays[3]. A shorter text such as "W" is matched as
					// a prefix of each short name, so it takes the first day that starts with it.
					String dayOfWeekShort = weatherDay.dayOfWeek.substring(0, (dayOfWeekLen < minLength ? dayOfWeekLen : minLength));

					//look for a match with locale specific days
					for (int i = 0; i < shortDays.length; i++) {
						
						// match if forecast day is the first part of full week day
						if (dayOfWeekLen < minLength) {
							if (dayOfWeekShort.equalsIgnoreCase(shortDays[i].substring(0, dayOfWeekLen))) {
								found = i;
								break;
							}
						} else {
							// match if forecast day is the first minLength chars of full week day
							if (dayOfWeekShort.equalsIgnoreCase(shortDays[i])) {
								found = i;
								break;
							}
						}
					}

					// if not found look for a match with English days
					if (found == -1) {
						// The English fallback compares the cut text with $days, so "Thu" still
						// resolves to 4 when the locale's names differ.
						for (int i = 0; i < $days.length; i++) {
							if (dayOfWeekShort.equalsIgnoreCase($days[i])) {
								found = i;
								break;
							}
						}
					}
				} else {
					Date d = new Date();
					// Date.getDay() already counts 0 as Sunday, matching the indices above.
					found = d.getDay();
				}

			} catch (Exception e) {
				// A null dayOfWeek ends up here: the error is logged and -1 is returned.
				ExceptionLogger.log(e);
				found = -1;
			}
		}		
		return found;
	}
	
	/**
	 * Builds the label for a forecast day. "tonight" uses the tonight or night string with only
	 * its first letter upper-case. Other days start from a fallback made from dayOfWeek itself,
	 * which the locale's full or short weekday name replaces when getDayIndex finds the day. Null
	 * input gives "-".
	 */
	public static String getDayOfWeek(Context ctx, WeatherDay weatherDay, boolean full) {

		String result = "-";
		if (weatherDay != null && weatherDay.dayOfWeek != null) {
			
			if (weatherDay.dayOfWeek.equalsIgnoreCase("tonight")) {
				if (full) {
					result = ctx.getString(R.string.tonight);
				} else {
					result = ctx.getString(R.string.night);
				}
				result = result.substring(0, 1).toUpperCase() + result.substring(1, result.length()).toLowerCase();	
			}

			else {
				
				DateFormatSymbols symbols = new DateFormatSymbols(Locale.getDefault());
				String [] fullDays = symbols.getWeekdays();
				int minLength = 3;
				
				// Same minimum prefix length as in getDayIndex, here used to cut the fallback
				// abbreviation.
				int firstDay = (fullDays.length > 7) ? 1 : 0;
				for (int i = firstDay; i < fullDays.length; i++) {
					if (fullDays[i].length() < minLength) {
						minLength = fullDays[i].length();
					}
				}

				// Fallback used when no index is found: "WEDNESDAY" gives "Wednesday" when full
				// and "Wed" when short; texts of one or two characters are kept as given.
				if (weatherDay.dayOfWeek.length() > 2) {
					result = (full ? weatherDay.dayOfWeek.substring(0, 1).toUpperCase() + weatherDay.dayOfWeek.substring(1, weatherDay.dayOfWeek.length()).toLowerCase() : 
						weatherDay.dayOfWeek.substring(0, 1).toUpperCase() + weatherDay.dayOfWeek.substring(1, minLength).toLowerCase());
				} else {
					result = weatherDay.dayOfWeek;
				}

				try {
					String[] days = null;
					if (full) {
						days = symbols.getWeekdays();
					} else {
						days = symbols.getShortWeekdays();
					}
					
					int dayIndex = getDayIndex(weatherDay);
					// This early return hands back the fallback without the final re-casing step
					// below.
					if (dayIndex < 0 || dayIndex >= days.length) return result;

					// An eight-entry array has its empty slot at 0, so Sunday (index 0) reads
					// days[1]; a seven-entry array is indexed directly, and any other length gives
					// "-".
					if (days.length == 8) {
						result = days[dayIndex + 1];
					} else if (days.length == 7) {
						result = days[dayIndex];
					} else {
						result = "-";
					}

				} catch (Exception e) {
					// The default language is logged with the exception, and result keeps whatever
					// value it held when the failure happened.
					String lang = Locale.getDefault().getLanguage();
					ExceptionLogger.log("language", lang);
					ExceptionLogger.log(e);
				}

				// Only full names are re-cased to a capital first letter and lower-case rest;
				// short names stay as the locale gives them, e.g. "Wed" in English.
				result = (full ? result.substring(0, 1).toUpperCase() + result.substring(1, result.length()).toLowerCase() : result);
			}
		}
		return result;
	}
	
	/**
	 * Short form: the locale abbreviation such as "Wed", or the fallback cut to minLength
	 * characters.
	 */
	public static String getDayOfWeekAbbrev(Context ctx, WeatherDay weatherDay) {
		return WeatherUtil.getDayOfWeek(ctx, weatherDay, false);	
	}
	
	public static String getDayOfWeekFull(Context ctx, WeatherDay weatherDay) {

		return WeatherUtil.getDayOfWeek(ctx, weatherDay, true);	
	}

	/**
	 * Uses the given location, or the model's default location when null; when neither exists, the
	 * intent carries no location extra.
	 */
	private static Intent getDefaultForecastIntent(Context ctx, WeatherLocation weatherLocation) {
		
		Intent intent = new Intent(SHOW_WEATHER_ACTIVITY);
		
		WeatherLocation theLocation;
		if (weatherLocation == null) {
			WeatherModelManager wmm = new WeatherModelManager();
			theLocation = wmm.getDefaultLocation();
		} else {
			theLocation = weatherLocation;
		}
		
		if (theLocation != null) {
			intent.putExtra(EXTRA_WEATHER_LOCATION, theLocation.serialize());
		}
		
		return intent;
	}
	
	/**
	 * Builds the same intent as getDefaultForecastIntent: SHOW_WEATHER_ACTIVITY plus the
	 * serialized location, with the default location used when none is passed.
	 */
	private static Intent getDefaultWeatherIntent(Context ctx, WeatherLocation weatherLocation) {
		
		Intent intent = new Intent(SHOW_WEATHER_ACTIVITY);

		WeatherLocation theLocation;
		if (weatherLocation == null) {
			WeatherModelManager wmm = new WeatherModelManager();
			theLocation = wmm.getDefaultLocation();
		} else {
			theLocation = weatherLocation;
		}

		if (theLocation != null) {
			intent.putExtra(EXTRA_WEATHER_LOCATION, theLocation.serialize());
		}
		
		return intent;
	}

	/**
	 * Formats the day that lies forecastDay - offset days from now in zone tz; forecastDay 3 with
	 * offset 1 gives the day after tomorrow. Year, month and day are read in tz and then set on a
	 * local Date, so the printed day is the calendar day in tz even when the device zone differs.
	 */
	public static String getForecastDate(Context ctx, int forecastDay, int offset, TimeZone tz) {

		String dateFormat = DateTimeUtil.getDaySlashMonthFormat(ctx);
		Calendar calendar = Calendar.getInstance(tz);
		calendar.add(Calendar.DAY_OF_YEAR, (forecastDay - offset));

		// Date.setYear takes the year minus 1900, and Calendar months count from zero just as
		// Date.setMonth expects.
		int year = calendar.get(Calendar.YEAR) - 1900;
		int month = calendar.get(Calendar.MONTH);
		int day = calendar.get(Calendar.DAY_OF_MONTH);

		// setYear, setMonth and setDate are applied to a Date built from now, one after another,
		// in the default zone. Today's time of day is kept, and the day is set to 1 first so
		// setting the year and month cannot roll over into another month.
		Date d = new Date();
		d.setDate(1);
		d.setYear(year);
		d.setMonth(month);
		d.setDate(day);

		String date = DateFormat.format(dateFormat, d).toString();			
		return date;
	}
	
	/**
	 * Formats an existing Date with the same day/month pattern, in the device zone.
	 */
	public static String getForecastDate(Context ctx, Date forecastDate) {
		String date = DateFormat.format(DateTimeUtil.getDaySlashMonthFormat(ctx), forecastDate).toString();						
		return date;
	}

	/**
	 * Chooses what tapping the forecast area opens. The placeholder and default branches always
	 * build an intent, and the custom-app branch falls back to the default, so the result is never
	 * null.
	 */
	public static Intent getForecastIntent(Context ctx, WeatherLocation weatherLocation) {

		Intent intent = null;
		// When the hotspot is disabled, the intent action is "dorrarix.dead" instead of a null
		// intent, so callers can always build a PendingIntent.
		if (!PrefsUtil.getHotspotEnableForecast(ctx)) {
			intent = new Intent("dorrarix.dead");
			
		} else if (PrefsUtil.isHotspotForecastDefaultVal(ctx)) {
			intent = getDefaultForecastIntent(ctx, weatherLocation);
			
		} else {
			PackageManager pm = ctx.getPackageManager();

			String hotspotApp = PrefsUtil.getHotspotForecast(ctx);
			if (hotspotApp != null) {
				// getLaunchIntentForPackage returns null for a package that has no launcher entry
				// or isn't installed, and the check below then falls back to the default intent.
				intent = pm.getLaunchIntentForPackage(hotspotApp);
			}

			if (intent == null) {
				intent = getDefaultForecastIntent(ctx, weatherLocation);
			}
		}
		
		return intent;
	}
	
	/**
	 * The request code is the hash of the serialized location, so each location gets its own
	 * PendingIntent; extras don't count when the system compares intents, so without it two
	 * locations would share one. FLAG_UPDATE_CURRENT refreshes the extras of an existing match.
	 * Intents without a location extra all use request code 0.
	 */
	public static PendingIntent getForecastPendingIntent(Context ctx, WeatherLocation weatherLocation) {
		
		Intent intent = getForecastIntent(ctx, weatherLocation);
		String customData = intent.getStringExtra(EXTRA_WEATHER_LOCATION);
		
		PendingIntent pendingIntent = PendingIntent.getActivity(ctx, customData != null ? customData.hashCode() : 0,
				intent, PendingIntent.FLAG_UPDATE_CURRENT);		

		return pendingIntent;
	}

	public static String getHighLowTempString(Context context, WeatherDay weatherDay) {
		return getHighLowTempString(context, weatherDay, true);
	}
	
	/**
	 * Joins high and low, each prefixed by its arrow string and formatted by getTempString, e.g.
	 * the high_arrow string then "75°", a newline, the low_arrow string then "60°"; with multiline
	 * false a space separates them.
	 */
	public static String getHighLowTempString(Context context, WeatherDay weatherDay, boolean multiline) {

		String tempString = context.getString(R.string.high_arrow) + getTempString(context, weatherDay.tempHigh);
		tempString += multiline ? "\n" : " ";
		tempString += context.getString(R.string.low_arrow) + getTempString(context, weatherDay.tempLow);

		return tempString;
	}

	/**
	 * Resolves the colored climacon drawable for a day's code; getIconDrawableResourceForWeather
	 * builds the same name and so returns the same id.
	 */
	public static int getIconDrawableResourceForForecast(Context context, int source, WeatherDay weatherDay) throws Exception {

		int icon;

		String accuCodeStr = getAccuCodeString(source, weatherDay);
		icon = WeatherUtil.getAccuweatherClimaconIcon(context, accuCodeStr);

		return icon;
	}

	/**
	 * Uses the current conditions and the name without "_color", e.g. "ic_forecast_climacon_07".
	 */
	public static int getIconDrawableResourceForNotification(Context context, Weather weather) throws Exception {

		String resourceName = "ic_forecast_climacon_" + WeatherUtil.getAccuCodeString(weather.source, weather.current);
		int resId = Util.getDrawableResource(context, ACCUWEATHER_ICON_PACKAGE, resourceName);

		return resId;
	}

	public static int getIconDrawableResourceForWeather(Context context, int source, WeatherDay weatherDay) throws Exception {

		int icon;

		String accuCodeStr = getAccuCodeString(source, weatherDay);
		icon = WeatherUtil.getAccuweatherClimaconIcon(context, accuCodeStr);

		return icon;
	}

	/**
	 * Unlike getAccuCode, only source 0 is remapped: owIcon is not consulted, code 30 is kept, and
	 * the check is against WeatherDay.INVALID_CODE.
	 */
	public static int getImageIndexForWeather(int source, WeatherDay weatherDay) throws Exception {

		int imageIndex = weatherDay.awConditionCode;

		if (source == 0) {
			imageIndex = getAccuweatherCodeFromWb(weatherDay.wbConditionCode);
		}

		if (imageIndex == WeatherDay.INVALID_CODE) {
			throw new Exception("Code is invalid. Can't get Icon");
		}

		return imageIndex;
	}

	/**
	 * Case-insensitive lookup in $days: "TUE" gives 2, and anything else, null included, gives -1.
	 */
	public static int getIndexOfDayFromDayShortString(String day) {
		
		int result = -1;
		for (int i = 0; i < $days.length; i++) {
			if ($days[i].equalsIgnoreCase(day)) {
				result = i;
				break;
			}
		}
		return result;
	}

	/**
	 * Takes the first three characters, so "Tuesday" gives "tue" and then 2. Null or text shorter
	 * than three characters throws inside the try; the error is logged and -1 is returned.
	 */
	public static int getIndexOfDayFromDayString(String day) {
		
		int result = -1;
		try {
			String dayAbbreviation = day.substring(0, 3).toLowerCase();
			result = getIndexOfDayFromDayShortString(dayAbbreviation);
		} catch (Exception e) {
			ExceptionLogger.log(e);
		}
		return result;
	}

	/**
	 * Builds a new map on each call. Keys are icon strings ending in "d" or "n", three-digit
	 * codes, and the same three-digit codes with "n" appended, which often map to different
	 * values. Keys missing from the map get 1 from the caller.
	 */
	protected static Map<String, Integer> getOWToAccuweatherMap() {
		
		Map<String, Integer> owToAccu = new HashMap<String, Integer>();
		owToAccu.put("01d", 1);
		owToAccu.put("01n", 33);
		owToAccu.put("02d", 3);
		owToAccu.put("02n", 34);
		owToAccu.put("03d", 7);
		owToAccu.put("03n", 35);
		owToAccu.put("04d", 8);
		owToAccu.put("04n", 38);
		owToAccu.put("09d", 12);
		owToAccu.put("09n", 40);
		owToAccu.put("10d", 13);
		owToAccu.put("10n", 40);
		owToAccu.put("11d", 15);
		owToAccu.put("11n", 41);
		owToAccu.put("13d", 19);
		owToAccu.put("13n", 44);
		owToAccu.put("50d", 21);
		owToAccu.put("50n", 43);

		owToAccu.put("800", 1);
		owToAccu.put("904", 1);
		owToAccu.put("951", 1);
		owToAccu.put("801", 2);
		owToAccu.put("802", 2);
		owToAccu.put("953", 2);
		owToAccu.put("721", 5);
		owToAccu.put("751", 5);
		owToAccu.put("701", 5);
		owToAccu.put("952", 5);
		owToAccu.put("804", 6);
		owToAccu.put("803", 7);
		owToAccu.put("762", 7);
		owToAccu.put("902", 7);
		owToAccu.put("731", 8);
		owToAccu.put("905", 8);
		owToAccu.put("960", 8);
		owToAccu.put("702", 11);
		owToAccu.put("741", 11);
		owToAccu.put("761", 11);
		owToAccu.put("500", 13);
		owToAccu.put("501", 14);
		owToAccu.put("520", 14);
		owToAccu.put("201", 15);
		owToAccu.put("202", 15);
		owToAccu.put("210", 15);
		owToAccu.put("212", 15);
		owToAccu.put("221", 15);
		owToAccu.put("232", 15);
		owToAccu.put("781", 15);
		owToAccu.put("900", 15);
		owToAccu.put("901", 15);
		owToAccu.put("211", 16);
		owToAccu.put("231", 16);
		owToAccu.put("771", 16);
		owToAccu.put("961", 16);
		owToAccu.put("200", 17);
		owToAccu.put("230", 17);
		owToAccu.put("502", 18);
		owToAccu.put("503", 18);
		owToAccu.put("504", 18);
		owToAccu.put("511", 18);
		owToAccu.put("521", 18);
		owToAccu.put("522", 18);
		owToAccu.put("531", 18);
		owToAccu.put("600", 19);
		owToAccu.put("601", 19);
		owToAccu.put("615", 19);
		owToAccu.put("903", 19);
		owToAccu.put("602", 22);
		owToAccu.put("612", 22);
		owToAccu.put("616", 22);
		owToAccu.put("620", 22);
		owToAccu.put("621", 22);
		owToAccu.put("622", 22);
		owToAccu.put("906", 24);
		owToAccu.put("955", 32);
		owToAccu.put("956", 32);
		owToAccu.put("957", 32);
		owToAccu.put("958", 32);
		owToAccu.put("959", 32);

		owToAccu.put("800n", 33);
		owToAccu.put("904n", 33);
		owToAccu.put("951n", 33);
		owToAccu.put("801n", 34);
		owToAccu.put("802n", 34);
		owToAccu.put("953n", 34);
		owToAccu.put("721n", 37);
		owToAccu.put("751n", 37);
		owToAccu.put("701n", 37);
		owToAccu.put("952n", 37);
		owToAccu.put("804n", 38);
		owToAccu.put("803n", 7);
		owToAccu.put("762n", 7);
		owToAccu.put("902n", 7);
		owToAccu.put("731n", 8);
		owToAccu.put("905n", 8);
		owToAccu.put("960n", 8);
		owToAccu.put("702n", 11);
		owToAccu.put("741n", 11);
		owToAccu.put("761n", 11);
		owToAccu.put("500n", 40);
		owToAccu.put("501n", 39);
		owToAccu.put("520n", 39);
		owToAccu.put("201n", 15);
		owToAccu.put("202n", 15);
		owToAccu.put("210n", 15);
		owToAccu.put("212n", 15);
		owToAccu.put("221n", 15);
		owToAccu.put("232n", 15);
		owToAccu.put("781n", 15);
		owToAccu.put("900n", 15);
		owToAccu.put("901n", 15);
		owToAccu.put("211n", 42);
		owToAccu.put("231n", 42);
		owToAccu.put("771n", 42);
		owToAccu.put("961n", 42);
		owToAccu.put("200n", 41);
		owToAccu.put("230n", 41);
		owToAccu.put("502n", 18);
		owToAccu.put("503n", 18);
		owToAccu.put("504n", 18);
		owToAccu.put("511n", 18);
		owToAccu.put("521n", 18);
		owToAccu.put("522n", 18);
		owToAccu.put("531n", 18);
		owToAccu.put("600n", 19);
		owToAccu.put("601n", 19);
		owToAccu.put("615n", 19);
		owToAccu.put("903n", 19);
		owToAccu.put("602n", 22);
		owToAccu.put("612n", 22);
		owToAccu.put("616n", 22);
		owToAccu.put("620n", 22);
		owToAccu.put("621n", 22);
		owToAccu.put("622n", 22);
		owToAccu.put("906n", 24);
		owToAccu.put("955n", 32);
		owToAccu.put("956n", 32);
		owToAccu.put("957n", 32);
		owToAccu.put("958n", 32);
		owToAccu.put("959n", 32);

		return owToAccu;
	}

	/**
	 * Returns "--" for INVALID_PERCENT, otherwise e.g. 45 as "45%".
	 */
	public static String getPercentString(int value) {

		String result;

		if (value == WeatherDay.INVALID_PERCENT) {
			result = "--";
		}
		else {
			result = value + "%";
		}

		return result;
	}

	/**
	 * The raw value is shown as inches when the Fahrenheit preference is on, otherwise multiplied
	 * by 2.54 and shown as centimetres. "#.#" keeps at most one decimal: 1.5 gives "1.5 in" or
	 * "3.8 cm", and whole numbers drop the point.
	 */
	public static String getPrecipitationString(Context context, float value) {

		String result;

		if (value == WeatherDay.INVALID_AMOUNT) {
			result = "--";
		}
		else {
			if (WeatherPrefsUtil.useFahrenheit()) {
				float precipitation = value;
				DecimalFormat df = new DecimalFormat("#.#");
				result = df.format(precipitation) + " in";
			}
			else {
				double precipitation = (value * 2.54);
				DecimalFormat df = new DecimalFormat("#.#");
				result = df.format(precipitation) + " cm";
			}
		}

		return result;
	}

	/**
	 * Converts a speed taken as mph into the preferred unit and returns only the number. Casting
	 * truncates, so 10 gives 16 for kph, 4 for ms, 8 for knots and 3 for Beaufort. An unrecognized
	 * unit leaves the mph value.
	 */
	public static String getShortWindspeedString(Context context, int windSpeed) {		String result;

		if (windSpeed == WeatherDay.INVALID_SPEED) {
			result = "--";
		}
		else {
			final String unit = WeatherPrefsUtil.getWindspeedUnit();

			if ("mph".equals(unit)) {
				// already in mph
			}
			else if ("ms".equals(unit)) {
				windSpeed = (int) (windSpeed * 0.44704);
			}
			else if ("kph".equals(unit)) {
				windSpeed = (int) (windSpeed * 1.609344);
			}
			else if ("knots".equals(unit)) {
				windSpeed = (int) (windSpeed * .868976);
			}
			else if ("beaufort".equals(unit)) {
				windSpeed = getBeaufortUnit(windSpeed);
			}
			
			result = windSpeed + "";
		}

		return result;
	}

	/**
	 * Rounds half up with Math.round: 72.5 gives 73 and -0.5 gives 0. No unit conversion happens
	 * here.
	 */
	public static int getTemp(Context context, float temp) {
		return Math.round(temp);
	}

	/**
	 * Example: 212 gives 100 and 32 gives 0.
	 */
	public static float getTempInCelsius(float f) {
		return (5.0f / 9.0f) * (f - 32);
	}

	/**
	 * Example: 100 gives 212 and -40 gives -40.
	 */
	public static float getTempInFahrenheit(float c) {
		return 1.8f * c + 32;
	}

	/**
	 * Values outside -200..200 count as invalid, as does INVALID_TEMP. Others are rounded and get
	 * only a degree sign, so 71.6 gives "72°".
	 */
	public static String getTempString(Context context, float tempF) {		if (tempF == WeatherDay.INVALID_TEMP || tempF < -200 || tempF > 200) {
			return "--";
		}
		else {
			return getTemp(context, tempF) + "\u00B0";
		}
	}

	/**
	 * Divides and truncates: 100 gives 62.
	 */
	public static int getUnitInMph(int kmph) {
		return (int) (kmph / 1.609344);
	}

	/**
	 * Two decimals in the default locale, so 10 gives "10.00 mi"; the INVALID_FCODE sentinel gives
	 * "--".
	 */
	public static String getVisibilityString(Context context, float miles) {
		return (miles == WeatherDay.INVALID_FCODE ? "--" : (String.format("%.2f mi", miles)));
	}

	/**
	 * Returns the Wb table: an array of 181 entries indexed by Wb code, built here and stored in
	 * wbToAccuweatherMap.
	 */
	protected static int[] getWbToAccuweatherMap() {
		
		int[] codeMatch;

		if (wbToAccuweatherMap != null && wbToAccuweatherMap.length == 177) {
			codeMatch = wbToAccuweatherMap;
		} else {
			// Slots never assigned below stay 0, among them 19, 61 and 117..119, so those Wb codes
			// map to 0.
			codeMatch = new int[181];

			codeMatch[0] = 1;
			codeMatch[1] = 7;
			codeMatch[2] = 35;
			codeMatch[3] = 3;
			codeMatch[4] = 4;
			codeMatch[5] = 18;
			codeMatch[6] = 16;
			codeMatch[7] = 1;
			codeMatch[8] = 22;
			codeMatch[9] = 19;
			codeMatch[10] = 1;
			codeMatch[11] = 22;
			codeMatch[12] = 22;
			codeMatch[13] = 7;
			codeMatch[14] = 18;
			codeMatch[15] = 18;
			codeMatch[16] = 35;
			codeMatch[17] = 33;
			codeMatch[18] = 15;
			codeMatch[20] = 18;
			codeMatch[21] = 25;
			codeMatch[22] = 15;
			codeMatch[23] = 5;
			codeMatch[24] = 6;
			codeMatch[25] = 25;
			codeMatch[26] = 2;
			codeMatch[27] = 19;
			codeMatch[28] = 25;
			codeMatch[29] = 22;
			codeMatch[30] = 15;
			codeMatch[31] = 33;
			codeMatch[32] = 19;
			codeMatch[33] = 37;
			codeMatch[34] = 38;
			codeMatch[35] = 36;
			codeMatch[36] = 25;
			codeMatch[37] = 1;
			codeMatch[38] = 14;
			codeMatch[39] = 20;
			codeMatch[40] = 23;
			codeMatch[41] = 13;
			codeMatch[42] = 13;
			codeMatch[43] = 23;
			codeMatch[44] = 23;
			codeMatch[45] = 12;
			codeMatch[46] = 26;
			codeMatch[47] = 26;
			codeMatch[48] = 26;
			codeMatch[49] = 26;
			codeMatch[50] = 32;
			codeMatch[51] = 11;
			codeMatch[52] = 14;
			codeMatch[53] = 17;
			codeMatch[54] = 19;
			codeMatch[55] = 19;
			codeMatch[56] = 29;
			codeMatch[57] = 29;
			codeMatch[58] = 12;
			codeMatch[59] = 12;
			codeMatch[60] = 26;
			codeMatch[62] = 22;
			codeMatch[63] = 18;
			codeMatch[64] = 30;
			codeMatch[65] = 30;
			codeMatch[66] = 4;
			codeMatch[67] = 2;
			codeMatch[68] = 6;
			codeMatch[69] = 31;
			codeMatch[70] = 34;
			codeMatch[71] = 36;
			codeMatch[72] = 34;
			codeMatch[73] = 38;
			codeMatch[74] = 31;
			codeMatch[75] = 30;
			codeMatch[76] = 1;
			codeMatch[77] = 1;
			codeMatch[78] = 22;
			codeMatch[79] = 22;
			codeMatch[80] = 22;
			codeMatch[81] = 18;
			codeMatch[82] = 18;
			codeMatch[83] = 18;
			codeMatch[84] = 20;
			codeMatch[85] = 20;
			codeMatch[86] = 20;
			codeMatch[87] = 18;
			codeMatch[88] = 18;
			codeMatch[89] = 18;
			codeMatch[90] = 25;
			codeMatch[91] = 25;
			codeMatch[92] = 25;
			codeMatch[93] = 17;
			codeMatch[94] = 17;
			codeMatch[95] = 17;
			codeMatch[96] = 19;
			codeMatch[97] = 19;
			codeMatch[98] = 19;
			codeMatch[99] = 25;
			codeMatch[100] = 25;
			codeMatch[101] = 25;
			codeMatch[102] = 22;
			codeMatch[103] = 22;
			codeMatch[104] = 22;
			codeMatch[105] = 17;
			codeMatch[106] = 17;
			codeMatch[107] = 17;
			codeMatch[108] = 14;
			codeMatch[109] = 14;
			codeMatch[110] = 14;
			codeMatch[111] = 23;
			codeMatch[112] = 23;
			codeMatch[113] = 23;
			codeMatch[114] = 12;
			codeMatch[115] = 12;
			codeMatch[116] = 12;
			codeMatch[120] = 26;
			codeMatch[121] = 26;
			codeMatch[122] = 26;
			codeMatch[123] = 26;
			codeMatch[124] = 26;
			codeMatch[125] = 26;
			codeMatch[126] = 19;
			codeMatch[127] = 19;
			codeMatch[128] = 19;
			codeMatch[129] = 29;
			codeMatch[130] = 29;
			codeMatch[131] = 29;
			codeMatch[132] = 12;
			codeMatch[133] = 12;
			codeMatch[134] = 12;
			codeMatch[135] = 26;
			codeMatch[136] = 26;
			codeMatch[137] = 26;
			codeMatch[138] = 22;
			codeMatch[139] = 18;
			codeMatch[140] = 19;
			codeMatch[141] = 18;
			codeMatch[142] = 25;
			codeMatch[143] = 13;
			codeMatch[147] = 17;
			codeMatch[148] = 14;
			codeMatch[149] = 23;
			codeMatch[150] = 12;
			codeMatch[151] = 22;
			codeMatch[152] = 26;
			codeMatch[153] = 26;
			codeMatch[154] = 19;
			codeMatch[155] = 29;
			codeMatch[156] = 12;
			codeMatch[158] = 32;
			codeMatch[159] = 11;
			codeMatch[160] = 19;
			codeMatch[161] = 12;
			codeMatch[162] = 40;
			codeMatch[163] = 18;
			codeMatch[164] = 29;
			codeMatch[165] = 12;
			codeMatch[166] = 26;
			codeMatch[167] = 12;
			codeMatch[168] = 26;
			codeMatch[169] = 29;
			codeMatch[170] = 12;
			codeMatch[171] = 26;
			codeMatch[172] = 29;
			codeMatch[174] = 12;
			codeMatch[174] = 26;
			codeMatch[175] = 29;
			codeMatch[176] = 19;
			codeMatch[177] = 39;
			codeMatch[178] = 42;
			codeMatch[179] = 41;
			codeMatch[180] = 43;

			wbToAccuweatherMap = codeMatch;
		}

		return codeMatch;
	}

	/**
	 * Same selection as getForecastIntent, but driven by the weather hotspot preferences; the
	 * result is likewise never null.
	 */
	public static Intent getWeatherIntent(Context ctx, WeatherLocation weatherLocation) {

		Intent intent = null;
		if (!PrefsUtil.getHotspotEnableWeather(ctx)) {
			
			intent = new Intent("dorrarix.dead");
			
		} else if (PrefsUtil.isHotspotWeatherDefaultVal(ctx)) {
			intent = getDefaultWeatherIntent(ctx, weatherLocation);
			
		} else {
			PackageManager pm = ctx.getPackageManager();

			String hotspotApp = PrefsUtil.getHotspotWeather(ctx);
			if (hotspotApp != null) {
				intent = pm.getLaunchIntentForPackage(hotspotApp);
			}

			if (intent == null) {
				intent = getDefaultWeatherIntent(ctx, weatherLocation);
			}
		}

		
		return intent;
	}
	
	/**
	 * Keyed the same way as getForecastPendingIntent: the hash of the serialized location, or 0
	 * when there is none.
	 */
	public static PendingIntent getWeatherPendingIntent(Context ctx, WeatherLocation weatherLocation) {
		
		Intent intent = getWeatherIntent(ctx, weatherLocation);
		String customData = intent.getStringExtra(EXTRA_WEATHER_LOCATION);
		
		PendingIntent pendingIntent = PendingIntent.getActivity(ctx, customData != null ? customData.hashCode() : 0,
				intent, PendingIntent.FLAG_UPDATE_CURRENT);		

		return pendingIntent;
	}
	
	/**
	 * Same conversions as getShortWindspeedString, plus the unit's localized label: 10 with kph
	 * gives "16" followed by the kmh string.
	 */
	public static String getWindspeedString(Context context, int windSpeed) {		String result;

		if (windSpeed == WeatherDay.INVALID_SPEED) {
			result = "--";
		}
		else {
			final String unit = WeatherPrefsUtil.getWindspeedUnit();

			String unitString = null;
			if ("mph".equals(unit)) {
				unitString = context.getString(R.string.mph);
			}
			else if ("ms".equals(unit)) {
				windSpeed = (int) (windSpeed * 0.44704);
				unitString = context.getString(R.string.ms);
			}
			else if ("kph".equals(unit)) {
				windSpeed = (int) (windSpeed * 1.609344);
				unitString = context.getString(R.string.kmh);
			}
			else if ("knots".equals(unit)) {
				windSpeed = (int) (windSpeed * .868976);
				unitString = context.getString(R.string.knots);
			}
			else if ("beaufort".equals(unit)) {
				windSpeed = getBeaufortUnit(windSpeed);
				unitString = context.getString(R.string.beaufort);
			}
			
			result = windSpeed + " " + unitString;
		}

		return result;
	}

	/**
	 * Points an image view inside the RemoteViews at a file by having its setImageURI method
	 * called with a file URI; the view changes only when the RemoteViews is applied.
	 */
	protected static void addExternalImage(RemoteViews view, File imageFile, int resId) {
		Uri uri = Uri.fromFile(imageFile);
		view.setUri(resId, "setImageURI", uri);
	}

}
