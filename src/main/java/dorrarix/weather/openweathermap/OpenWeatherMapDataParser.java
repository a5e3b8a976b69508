/*
 * Turns OpenWeatherMap JSON responses into the app's Weather model. parseWeather fills current
 * conditions and sets gmtOffset, parseForecast adds daily entries, parseHour builds an hourly list
 * and fills each gap with two interpolated hours, and parseLocation picks a matching city from a
 * search result. Temperatures arrive in Kelvin and go through convertTemperature into Celsius or
 * Fahrenheit, chosen by the preference read at construction. parseForecast and parseHour read
 * weather.gmtOffset for their calendars, so they expect a Weather already filled by parseWeather.
 * parseWeather and parseForecast log and swallow any failure and return what they filled before
 * it, while parseHour lets JSONException propagate.
 */
package dorrarix.weather.openweathermap;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;

import dorrarix.util.CompatibilityUtil;
import dorrarix.util.DateTimeUtil;
import dorrarix.util.ExceptionLogger;
import dorrarix.util.Util;
import dorrarix.weather.WeatherPrefsUtil;
import dorrarix.weather.WeatherUtil;
import dorrarix.weather.constant.WeatherSource;
import dorrarix.weather.model.Weather;
import dorrarix.weather.model.WeatherDay;
import dorrarix.weather.model.WeatherHour;
import dorrarix.weather.model.WeatherLocation;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OpenWeatherMapDataParser {

  /**
   * Offset subtracted from a Kelvin reading to get Celsius, e.g. 293.15 K becomes 20.0.
   */
  public static final float KELVIN = 273.15f;
  // 35 hours, in seconds
  public static final long MILLIS_35_HOUR = 126000L;

  protected WeatherLocation mLocation;
  protected Context mCtx;
  /**
   * Starts true, but the constructor always replaces it with the stored preference; it decides the
   * unit for every converted temperature and for each WeatherHour built in parseHour.
   */
  protected boolean mUseFahrenheit = true;

  public OpenWeatherMapDataParser(Context ctx, WeatherLocation location) throws JSONException {
    mCtx = ctx;
    mUseFahrenheit = WeatherPrefsUtil.useFahrenheit();
    mLocation = location;
  }

  public Weather parseWeather(String content) {
    Weather weather = new Weather();
    weather.current = new WeatherDay();
    weather.source = 4;
    try {
      // Set first so that isDayTime below uses the location's zone; when the location has no
      // offset, the device's default zone ID is used instead.
      weather.gmtOffset = getGmtOffset(mLocation);
      JSONObject json = new JSONObject(content);

      // Stays true when the response has no sys block, so the icon then gets no night suffix.
      boolean isDay = true;
      if (json.has("sys")) {
        JSONObject sysObj = json.getJSONObject("sys");
        // sunrise and sunset are Unix seconds; getCalendar multiplies them by 1000 and places them
        // in the location's zone.
        long sunriseUtc = sysObj.getLong("sunrise");
        weather.current.sunrise = DateTimeUtil.getTimeString(getCalendar(sunriseUtc, mLocation), true);
        long sunsetUtc = sysObj.getLong("sunset");
        weather.current.sunset = DateTimeUtil.getTimeString(getCalendar(sunsetUtc, mLocation), true);
        isDay = isDayTime(getCalendar(sunriseUtc, mLocation),
                          getCalendar(sunsetUtc, mLocation), weather.gmtOffset);
      }

      if (json.has("weather")) {
        JSONArray elArray = json.getJSONArray("weather");

        // Each element overwrites the same fields, so when several conditions are listed the last
        // one wins.
        for (int i = 0; i < elArray.length(); i++) {
          JSONObject jsonWeather = elArray.getJSONObject(i);
          weather.current.description = jsonWeather.getString("main");
          weather.current.longDescription = jsonWeather.getString("description");
          weather.current.owIcon = jsonWeather.getString("id");
          // At night the condition id gets an "n" suffix, e.g. "800" becomes "800n".
          weather.current.owIcon = isDay ? weather.current.owIcon : weather.current.owIcon + "n";
        }
      }

      if (json.has("main")) {
        JSONObject jsonMain = json.getJSONObject("main");
        // optDouble gives NaN for a missing key, so a missing reading becomes NaN after
        // conversion.
        weather.current.temp = convertTemperature((float)jsonMain.optDouble("temp"));
        weather.current.tempLow = convertTemperature((float)jsonMain.optDouble("temp_min"));
        weather.current.tempHigh = convertTemperature((float)jsonMain.optDouble("temp_max"));
        weather.current.humidity = jsonMain.optInt("humidity");
        weather.current.pressure = jsonMain.optInt("pressure");
      }

      // add wind speed and direction
      if (json.has("wind")) {
        JSONObject jsonWind = json.getJSONObject("wind");
        // Speed is scaled by 2.236 and rounded, e.g. 4.0 gives 8.944, stored as 9; gusts use the
        // same factor.
        weather.current.windSpeed = Math.round((float)(jsonWind.optDouble("speed") * 2.236));
        if (jsonWind.has("gust"))
        {
          weather.current.windGusts = Math.round((float)(jsonWind.optDouble("gust") * 2.236));
        }
        weather.current.windDegrees = jsonWind.optInt("deg");
        // A missing deg gives optInt's 0, so the direction text is then the one for 0 degrees.
        weather.current.windDirection = Util.getDirection(weather.current.windDegrees);
      }

      if (json.has("dt")) {
        // Kept in raw seconds here, unlike forecast days, which store milliseconds.
        weather.current.timestamp = json.optLong("dt");
      }

      if (json.has("id")) {
        weather.current.url = getUrl(mCtx, "http://m.openweathermap.org/city/" + json.getString("id"));
      }

      if (json.has("clouds"))
      {
        JSONObject jsonClouds = json.getJSONObject("clouds");
        weather.current.cloudCover = jsonClouds.optInt("all");
      }

    } catch (Exception ex) {
      // Any failure, including malformed JSON, ends parsing here; fields filled before it stay and
      // the Weather is still returned.
      ExceptionLogger.log(ex);
    }
    return weather;
  }

  @SuppressLint("InlinedApi")
  public Weather parseForecast(String content, Weather weather)
  {
    weather.source = 4;

    try {
      JSONArray elArray;
      JSONObject json = new JSONObject(content);

      // -1 marks an unknown city; day links are built only when a positive id was read.
      long cityId = -1;

      if (json.has("city")) {
        JSONObject weatherObj = json.getJSONObject("city");
        weather.city = weatherObj.getString("name");
        weather.country = weatherObj.getString("country");
        cityId = weatherObj.getLong("id");

        if (weatherObj.has("coord"))
        {
          JSONObject jsonCoord = weatherObj.getJSONObject("coord");
          weather.latitude = jsonCoord.getDouble("lat");
          weather.longitude = jsonCoord.getDouble("lon");
        }
      }

      if (json.has("list")) {
        elArray = json.getJSONArray("list");
        // A fresh list replaces any earlier forecast whenever the response has a "list" key.
        weather.forecast = new ArrayList<WeatherDay>();

        for (int i = 0; i < elArray.length(); i++) {
          JSONObject weatherObj = elArray.getJSONObject(i);

          WeatherDay weatherDay = new WeatherDay();

          Date forecastDate = null;
          if (weatherObj.has("dt")) {
            Calendar cal = Calendar.getInstance();
            // dt is Unix seconds; the day's timestamp is stored in milliseconds.
            forecastDate = new Date(weatherObj.getLong("dt") * 1000);
            weatherDay.timestamp = forecastDate.getTime();

            cal.setTimeInMillis(weatherObj.getLong("dt") * 1000);
            // The zone is set after the instant so the fields below are computed in the location's
            // zone; it reads weather.gmtOffset, which parseWeather fills, and TimeZone.getTimeZone
            // falls back to GMT for an unknown ID.
            cal.setTimeZone(TimeZone.getTimeZone(weather.gmtOffset));
            weatherDay.dayOfWeek = cal.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT,
                                                 Locale.getDefault());
            weatherDay.dayOfMonth = cal.get(Calendar.DAY_OF_MONTH);
            // Calendar.SUNDAY is 1, so Sunday maps to index 0 and Saturday to 6.
            weatherDay.dayIndex = cal.get(Calendar.DAY_OF_WEEK) - 1;
          }

          // Kelvin temperatures are converted to the preferred unit
          if (weatherObj.has("temp")) {
            JSONObject temperatureObj = weatherObj.getJSONObject("temp");
            // getDouble throws when a key is missing, which abandons the rest of the list through
            // the catch below.
            weatherDay.temp = convertTemperature((float)temperatureObj.getDouble("day"));
            weatherDay.tempHigh = convertTemperature((float)temperatureObj.getDouble("max"));
            weatherDay.tempLow = convertTemperature((float)temperatureObj.getDouble("min"));

          }

          // set pressure using "pressure" key
          if (weatherObj.has("pressure")) {
            weatherDay.pressure = weatherObj.getLong("pressure");
          }

          // set humidity using "humidity" key
          if (weatherObj.has("humidity")) {
            weatherDay.humidity = weatherObj.getInt("humidity");
          }

          // add wind speed and direction
          if (weatherObj.has("speed")) {
            // The fraction is kept through the scaling and the result is rounded: 4.9 becomes 11.
            weatherDay.windSpeed = (int)Math.round(weatherObj.getDouble("speed") * 2.237);
          }

          if (weatherObj.has("deg")) {
            weatherDay.windDegrees = weatherObj.getInt("deg");
          }

          // add cloud coverage
          if (weatherObj.has("clouds")) {
            weatherDay.cloudCover = weatherObj.getInt("clouds");
          }

          // add rain if present
          if (weatherObj.has("rain"))
          {
            weatherDay.precipitation = (float)weatherObj.getDouble("rain");
          }

          if (weatherObj.has("weather")) {
            JSONArray weatherArray = weatherObj.getJSONArray("weather");
            // Only the first condition is used here, and no night suffix is added.
            JSONObject jsonWeather = weatherArray.getJSONObject(0);
            weatherDay.description = jsonWeather.getString("description");
            weatherDay.owIcon = jsonWeather.getString("id");
          }

          if (cityId > 0) {
            weatherDay.url = "http://openweathermap.org/city/" + cityId + "#daily_chart";
          }

          // The day object is built in full first, then dropped if DateTimeUtil reports its date
          // as before.
          if (!DateTimeUtil.isDateBefore(forecastDate)) {
            weather.forecast.add(weatherDay);
          }
        }
      }
    } catch (Exception ex) {
      // Days added before the failure stay in weather.forecast.
      ExceptionLogger.log(ex);
    }
    return weather;
  }

  protected String getUrl(Context ctx, String value) {
    // An empty value is returned unchanged; on phones the URL is never altered.
    if (!TextUtils.isEmpty(value) && CompatibilityUtil.isTablet(ctx)) {
      value = value.replaceFirst("http://m.", "http://www.");
    }
    return value;
  }

  public String getGmtOffset(WeatherLocation location) {
    // The returned string is a zone ID for TimeZone.getTimeZone, not a numeric offset.
    if ((location != null) && (location.getGMTOffset() != null)) {
      return location.getGMTOffset();
    } else {
      return TimeZone.getDefault().getID();
    }
  }

  public Calendar getCalendar(long utcTime, WeatherLocation location) {
    Calendar cal = Calendar.getInstance();
    // utcTime is in Unix seconds.
    cal.setTime(new Date(utcTime * 1000));
    cal.setTimeZone(TimeZone.getTimeZone(getGmtOffset(location)));
    return cal;
  }

  public WeatherLocation parseLocation(Context ctx, String data, String state) throws JSONException {
    WeatherLocation location = null;
    JSONObject json = new JSONObject(data);

    // Returns the first entry whose name equals state ignoring case; a null or empty list, no
    // match, or an error inside the loop all give null, while malformed top-level JSON throws
    // JSONException.
    if (json.has("list")) {
      try {
        if (!json.isNull("list")) {
          JSONArray elArray = json.getJSONArray("list");
          for (int i = 0; i < elArray.length(); i++) {
            location = new WeatherLocation();
            JSONObject object = elArray.getJSONObject(i);
            // optString gives an empty string for a missing name, so the comparison below still
            // runs.
            location.name = object.optString("name");
            location.cityId = object.optString("id");

            if (object.has("sys")) {
              location.countryCode = object.getJSONObject("sys").optString("country");
            }

            if (object.has("coord")) {
              JSONObject coordObj = object.getJSONObject("coord");
              // Coordinates are stored as strings; a missing value becomes "NaN".
              location.latitude = "" + coordObj.optDouble("lat");
              location.longitude = "" + coordObj.optDouble("lon");
            }

            if (location.name.equalsIgnoreCase(state)) {
              return location;
            }
          }
        }
      } catch (Exception exp) {
        ExceptionLogger.log(exp);
      }
    }
    return null;
  }

  public Weather parseHour(String data, Weather weather) throws JSONException {
    JSONObject json = new JSONObject(data);
    // Zero means no hour seen yet; the first entry's dateTime then anchors the 35-hour window.
    long firstHourUtc = 0;

    if (json.has("list")) {
      JSONArray elArray = json.getJSONArray("list");

      for (int i = 0; i < elArray.length(); i++) {
        JSONObject weatherObj = elArray.getJSONObject(i);

        WeatherHour fc = new WeatherHour(WeatherSource.OpenWeather, weatherObj, weather.gmtOffset, mUseFahrenheit);

        // Created lazily; an existing hourly list is appended to, not replaced.
        if (weather.hourlyForecast == null) {
          weather.hourlyForecast = new ArrayList<WeatherHour>();
        }

        weather.hourlyForecast.add(fc);

        if (firstHourUtc == 0) {
          firstHourUtc = fc.dateTime;
        } else if (fc.dateTime - firstHourUtc >= MILLIS_35_HOUR) {
          break;
        }
        // Each entry needs the entry after it, so the last index gets no generated hours.
        if (i + 1 < elArray.length()) {
          // Fillers go in right after their entry, so the list stays in time order.
          weather = addTwoHoursData(fc, weather, elArray.getJSONObject(i + 1));
        }
      }
    }
    return weather;
  }

  /**
   * Calculates two data points in between open weather hourly data point
   * @param previousHour current hour object
   * @param weather weather object
   * @param nextHour next hour object
   * @return updated weather object
   */
  protected Weather addTwoHoursData(WeatherHour previousHour, Weather weather,
                                    JSONObject nextHour) throws JSONException
  {
    // Calculate rate per hour
    float rate = getTempDiffBetweenHour(nextHour, previousHour.temp);

    // Set first hour
    WeatherHour firstHour = setData(new WeatherHour(), previousHour, rate, weather.gmtOffset);
    // The second hour is built from the first, so each step adds one hour and subtracts one more
    // rate; e.g. 20 followed by 17 gives rate 1 and fillers of 19 and 18.
    weather.hourlyForecast.add(firstHour);

    // Second hour
    WeatherHour secondHour = setData(new WeatherHour(), firstHour, rate, weather.gmtOffset);
    weather.hourlyForecast.add(secondHour);

    return weather;
  }

  @SuppressLint("InlinedApi")
  protected WeatherHour setData(WeatherHour hour, WeatherHour firstHour, float rate,
                                String gmtOffset)
  {
    // dateTime is in seconds, so this moves exactly one hour past the given hour.
    hour.dateTime = firstHour.dateTime + 60 * 60;
    Calendar cal = Calendar.getInstance();
    cal.setTimeInMillis(hour.dateTime * 1000);
    cal.setTimeZone(TimeZone.getTimeZone(gmtOffset));

    hour.hour = cal.get(Calendar.HOUR_OF_DAY);
    hour.dayOfMonth = cal.get(Calendar.DAY_OF_MONTH);
    // Long day name here, where parseForecast uses the short one.
    hour.dayOfWeek = cal.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG,
                                        Locale.getDefault());
    // rate is positive when it is cooling, so subtracting moves toward the next reading.
    hour.temp = firstHour.temp - rate;
    return hour;
  }

  protected float convertTemperature(float temperature) {
    // Input is Kelvin; the Celsius value is passed on when Fahrenheit is chosen.
    return mUseFahrenheit ? WeatherUtil.getTempInFahrenheit(temperature-KELVIN)
                          : (temperature-KELVIN);
  }

  /**
   * Get difference between current hour temperature and incremental hour temperatues
   *
   * @param nextHour next hour object
   * @param startTemp start temp
   * @return diff temperature per hour
   */
  protected float getTempDiffBetweenHour(JSONObject nextHour, float startTemp)
                                                              throws JSONException
  {
    // Stays 0 when the next entry has no "main", so the rate becomes startTemp / 3.
    float currentTemp = 0;
    if (nextHour.has("main")) {
      JSONObject mainObj = nextHour.getJSONObject("main");
      // Same conversion as convertTemperature, so both temperatures are in the same unit.
      currentTemp = (float)mainObj.optDouble("temp")-KELVIN;
      if (mUseFahrenheit) {
        currentTemp = WeatherUtil.getTempInFahrenheit(currentTemp);
      }
    }
    // Divided by 3 because the gap is split into three one-hour steps.
    return (startTemp - currentTemp)/3f;
  }

  /**
   * Is day time. Take sunrise and sunset time,
   * Assume the place has same time zone, and check current local time
   *
   * @param sunrise sun rise time
   * @param sunset sun set time
   * @param gmtOffset GMT offset
   * @return true is day, false otherwise
   */
  protected boolean isDayTime(Calendar sunrise, Calendar sunset, String gmtOffset) {
    boolean isDay = true;
    int sunriseHour = sunrise.get(Calendar.HOUR_OF_DAY);
    int sunriseMinutes = sunrise.get(Calendar.MINUTE);
    int sunsetHour = sunset.get(Calendar.HOUR_OF_DAY);
    int sunsetMinutes = sunset.get(Calendar.MINUTE);
    // The device zone is used only when gmtOffset is null or empty.
    int currentHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
    int currentMinutes = Calendar.getInstance().get(Calendar.MINUTE);

    if ((gmtOffset != null) && (gmtOffset.length() > 0)) {
      Calendar currentTime = Calendar.getInstance();
      currentTime.setTimeZone(TimeZone.getTimeZone(gmtOffset));
      currentHour = currentTime.get(Calendar.HOUR_OF_DAY);
      currentMinutes = currentTime.get(Calendar.MINUTE);
    }

    // Only hour and minute are compared, not the date; with sunrise 6:30 and sunset 19:45, 6:40 is
    // day, 6:20 and 19:50 are night, and 12:00 stays day.
    if (currentHour <= sunriseHour) {
      isDay = currentHour == sunriseHour && currentMinutes > sunriseMinutes;
    }

    if (currentHour >= sunsetHour) {
      isDay = currentHour == sunsetHour && currentMinutes < sunsetMinutes;
    }
    return isDay;
  }

  protected String getDate(int hour, int minute) {
    // Formats a 12-hour time: 13:07 gives "1:07 PM", 12 stays "12:xx PM", and minutes under 10 are
    // zero-padded, as in "9:05 AM".
    boolean isAM = hour < 12;
    if (hour > 12) {
      hour -= 12;
    }

    String time = hour + ":";
    if (minute < 10) {
      time += "0" + minute;
    } else {
      time += minute;
    }

    if (isAM) {
      time += " AM";
    } else {
      time += " PM";
    }
    return time;
  }
}
