/*
 * Turns one Weather Underground JSON response into a Weather model. The constructor parses the
 * text once and reads the unit preference. parse() then walks the location, moon_phase, alerts,
 * current_observation, forecast and hourly_forecast nodes in that order. Sunrise, sunset and local
 * time read early decide the day or night variant of the current icon. The hour-based mIsDay flag
 * picks the first forecast label and the text forecast entry. The gmtOffset set from the current
 * observation is passed into every hourly entry, so that step must run first. A missing location
 * node aborts the parse.
 */
package dorrarix.weather.wunderground;

import android.content.Context;
import android.text.Html;

import dorrarix.DorrarixAppImpl;
import dorrarix.util.CompatibilityUtil;
import dorrarix.util.DateTimeUtil;
import dorrarix.util.L;
import dorrarix.weather.R;
import dorrarix.weather.WeatherPrefsUtil;
import dorrarix.weather.WeatherUtil;
import dorrarix.weather.constant.WeatherSource;
import dorrarix.weather.model.Weather;
import dorrarix.weather.model.WeatherAlert;
import dorrarix.weather.model.WeatherDay;
import dorrarix.weather.model.WeatherHour;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WUnderGroundJSONParser {
    private String TAG = "WUndergroundJSONParser";
    /**
     * Read from WeatherPrefsUtil in the constructor; it decides whether feed temperatures are
     * converted and which text forecast field is read.
     */
    private boolean mUseFahrenheit = true;
    /**
     * Hours on a 24-hour clock; a local hour from 15 through 23 inclusive marks the parse as
     * night, see parse().
     */
    public static int DAY_SWITCH_OVER_HOUR = 23;    //11 PM
    public static int NIGHT_SWITCH_OVER_HOUR = 15;  //3 PM
    /**
     * Starts true and is only ever set false in parse(); it drives the first forecast entry's icon
     * and label and which text forecast entry is read.
     */
    private boolean mIsDay = true;
    private JSONObject mJson;

    /**
     * Malformed text throws JSONException here, so a parser only exists for valid JSON; the
     * context is not used.
     */
    public WUnderGroundJSONParser(Context context, String jsonResponse) throws JSONException {
        mUseFahrenheit = WeatherPrefsUtil.useFahrenheit();
        mJson = new JSONObject(jsonResponse);
    }

    /**
     * Feed temperatures are always read as Fahrenheit; they pass through unchanged when the
     * preference asks for Fahrenheit, else WeatherUtil converts them.
     */
    private float getTempInProperUnit(float originalTemp) {
        return (mUseFahrenheit) ? originalTemp : WeatherUtil.getTempInCelsius(originalTemp);
    }

    /**
     * Formats a 24-hour time as 12-hour text with a zero-padded minute: 13 and 5 give "1:05 PM",
     * 12 and 30 give "12:30 PM" since noon is not reduced but counts as PM, and 9 and 45 give
     * "9:45 AM".
     */
    protected String getDate(int h, int m) {
        boolean am = true;

        if (h < 12) {
            am = true;
        } else {
            am = false;
        }

        if (h > 12) {
            h = h - 12;
        }

        String date;

        if (m < 10) {
            date = h + ":" + "0" + m;
        } else {
            date = h + ":" + m;
        }

        return am ? (date + " " + "AM") : (date + " " + "PM");
    }

    /**
     * Builds the web page address for a place from its latitude and longitude. Link 3 (hourly
     * entries) jumps to the forecast table with no brand flag. Other values add the Android brand
     * flag on non-tablets and jump to conditions for 1 (current) or to the forecast otherwise (2
     * for daily entries).
     */
    public String getUrl(Weather weather, int link) {
        String url = "http://www.wunderground.com/cgi-bin/findweather/getForecast?apiref=YOUR_API_REF&query=" + weather.latitude + "," + weather.longitude;
        if (link == 3) {
            url += "#forecast-table";
        } else {
            if (!CompatibilityUtil.isTablet(DorrarixAppImpl.getAppContext())) {
                url += "&brand=android";
            }
            if (link == 1) {
                url += "#conditions";
            } else {
                url += "#forecast";
            }
        }
        return url;

    }

    /**
     * Night is before or at sunrise and at or after sunset, compared by hour then minute. With
     * sunrise 6:30 and sunset 19:45, 6:30 is night, 6:31 is day, 19:44 is day and 19:45 is night.
     * Both checks run in turn, so the sunset check has the last word when both match.
     */
    public boolean isDay(int sunriseHr, int sunsetHr, int sunriseMinute, int sunsetMinute, int currentHR, int currentMin) {
        boolean isDay = true;
        if (currentHR <= sunriseHr) {
            if (currentHR == sunriseHr) {
                if (currentMin > sunriseMinute) {
                    isDay = true;
                } else {
                    isDay = false;
                }
            } else {
                isDay = false;
            }
        }

        if (currentHR >= sunsetHr) {
            if (currentHR == sunsetHr) {
                if (currentMin < sunsetMinute) {
                    isDay = true;
                } else {
                    isDay = false;
                }
            } else {
                isDay = false;
            }
        }

        return isDay;
    }

    public boolean isUseFahrenheit() {
        return mUseFahrenheit;
    }

    /**
     * The location, moon_phase, alerts and hourly sections are not wrapped in a try, so their JSON
     * and number errors propagate to the caller. The current observation, each daily entry's
     * fields and the text forecast catch their own errors.
     */
    public Weather parse(Context context) throws Exception {
    	L.d(TAG, " Underground Parser");
        Weather weather = new Weather();
        weather.current = new WeatherDay();
        weather.source = 3;

        // Location is the only required node; its coordinates are used later by getUrl for every
        // link.
        if (mJson.has("location")) {
            JSONObject locationNode = mJson.getJSONObject("location");
            weather.latitude = locationNode.optDouble("lat");
            weather.longitude = locationNode.optDouble("lon");
            weather.city = locationNode.optString("city");
            weather.state = locationNode.optString("state");
            weather.country = locationNode.optString("country");
            weather.zip = locationNode.optString("zip");
        } else {
            throw new Exception("No location node in feed.");
        }

        // All times default to 0 when moon_phase or its parts are missing, and these values then
        // feed isDay() and the hour check below.
        int currentHour = 0;
        int currentMinute = 0;

        int sunriseHr = 0;
        int sunrisMinute = 0;

        int sunsetHr = 0;
        int sunsetMinute = 0;

        if (mJson.has("moon_phase")) {
            JSONObject moonPhase = mJson.getJSONObject("moon_phase");
            if (moonPhase.has("sunrise")) {
                JSONObject sunrise = moonPhase.getJSONObject("sunrise");
                String strSunriseHour = sunrise.optString("hour");
                // optString gives an empty string when the key is absent, so a missing hour or
                // minute becomes 0; a non-numeric value makes parseInt throw out of parse().
                if (strSunriseHour.length() == 0) {
                    strSunriseHour = "0";
                }
                sunriseHr = Integer.parseInt(strSunriseHour);

                String strSunriseMin = sunrise.optString("minute");
                if (strSunriseMin.length() == 0) {
                    strSunriseMin = "0";
                }

                sunrisMinute = Integer.parseInt(strSunriseMin);
                weather.current.sunrise = getDate(sunriseHr, sunrisMinute);
            }

            if (moonPhase.has("sunset")) {
                JSONObject sunset = moonPhase.getJSONObject("sunset");
                String strSunsetHr = sunset.optString("hour");
                if (strSunsetHr.length() == 0) {
                    strSunsetHr = "0";
                }
                sunsetHr = Integer.parseInt(strSunsetHr);
                String strSunsetMin = sunset.optString("minute");
                if (strSunsetMin.length() == 0) {
                    strSunsetMin = "0";
                }
                sunsetMinute = Integer.parseInt(strSunsetMin);
                weather.current.sunset = getDate(sunsetHr, sunsetMinute);
            }

            if (moonPhase.has("current_time")) {
                JSONObject currentTime = moonPhase.getJSONObject("current_time");
                String strCurrentHr = currentTime.optString("hour");
                if (strCurrentHr.length() == 0) {
                    strCurrentHr = "0";
                }

                currentHour = Integer.parseInt(strCurrentHr);
                String strCurrentMinute = currentTime.optString("minute");
                if (strCurrentMinute.length() == 0) {
                    strCurrentMinute = "0";
                }

                currentMinute = Integer.parseInt(strCurrentMinute);
            }
        }

        if (mJson.has("alerts")){
            JSONArray alerts = mJson.getJSONArray("alerts");
            // Only the first alert is used. Count is the number of zones in that alert, and the
            // link is built from the first zone's state and zone code plus the country read from
            // the location node.
            if (alerts.length() > 0){   //display if there is at least 1 alert
                JSONObject finalAlert = alerts.getJSONObject(0);
                if (weather.alert == null){
                    weather.alert = new WeatherAlert();
                }
                weather.alert.supported = true;
                weather.alert.lastUpdated = new Date();
                if (finalAlert.has("ZONES")){
                    JSONArray zones = finalAlert.getJSONArray("ZONES");
                    weather.alert.count = zones.length();
                    if (weather.alert.count > 0){
                        JSONObject zone = zones.getJSONObject(0);
                        String state = zone.getString("state");
                        String zoneCode = zone.getString("ZONE");
                        weather.alert.url = "http://www.wunderground.com/" + weather.country + "/" + state + "/" + zoneCode + ".html";
                    }
                }

            }

        }

        // With the default bounds, hour 14 keeps mIsDay true and hour 15 sets it false. A missing
        // current_time leaves hour 0, which stays day.
        if (currentHour <= DAY_SWITCH_OVER_HOUR && currentHour >= NIGHT_SWITCH_OVER_HOUR) {
            mIsDay = false;
        }

        try {
            if (mJson.has("current_observation")) {
            	JSONObject currentObservation = mJson.getJSONObject("current_observation");

                weather.stationId = currentObservation.optString("station_id");

                long unixTime = currentObservation.optLong("local_epoch");
                // local_epoch is in seconds, so it is multiplied by 1000, like the forecast epoch
                // below.
                Date lastUpdatedTime = new Date(unixTime * 1000);
                lastUpdatedTime = DateTimeUtil.toGMT(lastUpdatedTime);
                weather.lastUpdated = lastUpdatedTime;

                // optInt drops any fraction from temp_f before conversion, and a missing value
                // reads as 0; feelsLike and dewPoint below follow the same rule.
                weather.current.temp = getTempInProperUnit(currentObservation.optInt("temp_f"));
                // Wind speed keeps its default when wind_mph is absent. getInt throws on a
                // non-numeric value, which jumps to the catch below and skips the remaining
                // current fields.
                if (currentObservation.has("wind_mph")) {
                    weather.current.windSpeed = currentObservation.getInt("wind_mph");
                }

                // Negative wind speed is replaced by a fixed marker value
                if (weather.current.windSpeed < 0) 
                	weather.current.windSpeed = WeatherDay.INVALID_SPEED;

                weather.current.windDirection = currentObservation.optString("wind_dir");
                weather.current.observationTime = currentObservation.optString("observation_time");

                weather.current.wbIcon = currentObservation.optString("icon_url");
                weather.current.feelsLike = getTempInProperUnit(currentObservation.optInt("feelslike_f"));
                weather.current.dewPoint = getTempInProperUnit(currentObservation.optInt("dewpoint_f"));
                // Falls back to the existing pressure value, so a missing pressure_in keeps the
                // WeatherDay default instead of NaN.
                weather.current.pressure = (float) currentObservation.optDouble("pressure_in", weather.current.pressure);
                String UV = currentObservation.optString("UV");
                int iUV = 0;

                try {
                    // UV may come as a decimal: "5.8" is truncated to 5 and maps to moderate. A
                    // negative value sets null. An empty or non-numeric string throws, is caught
                    // just below, and leaves uvIndex unchanged.
                    if (UV.contains(".")){
                        iUV = (int) Double.parseDouble(UV);
                    } else {
                        iUV = Integer.parseInt(UV);
                    }
                	if (iUV >= 0 && iUV <=2)
                		weather.current.uvIndex = context.getResources().getString(R.string.very_low);
                	else if (iUV >= 3 && iUV <= 4)
                		weather.current.uvIndex = context.getResources().getString(R.string.low);
                	else if (iUV >= 5 && iUV <= 6)
                		weather.current.uvIndex = context.getResources().getString(R.string.moderate);
                	else if (iUV >= 7 && iUV <= 9)
                		weather.current.uvIndex = context.getResources().getString(R.string.high);
                	else if (iUV >= 10)
                		weather.current.uvIndex = context.getResources().getString(R.string.very_high);
                	else
                		weather.current.uvIndex = null;
                }
                catch (Exception e){
                	e.printStackTrace();
                }

                weather.current.windGusts = currentObservation.optInt("wind_gust_mph");
                weather.current.windDirection = currentObservation.optString("wind_dir");

                weather.current.description = currentObservation.optString("weather");
                if (weather.current.description != null) {
                	// Html.fromHtml strips markup and decodes entities; concatenating with an
                	// empty string turns the returned Spanned into a plain String.
                	weather.current.description = "" + Html.fromHtml(weather.current.description);
                }

                weather.current.url = getUrl(weather, 1);
                // The offset text is appended as is, so "+0100" gives "GMT+0100"; hourly entries
                // read this value, so it must be set before the hourly section.
                weather.gmtOffset = "GMT" + currentObservation.optString("local_tz_offset");

                //Getting Icon Code
                String imgName = currentObservation.optString("icon");
                // Uses the sunrise, sunset and current time parsed above rather than mIsDay, so
                // the current icon follows the actual sun times.
                boolean isDay1 = isDay(sunriseHr, sunsetHr, sunrisMinute, sunsetMinute, currentHour, currentMinute);
                weather.current.awConditionCode = WUnderGroundIconMapper.getImageMapperFromDescription(imgName.toUpperCase()).getImageCode(isDay1);
            }
        } catch (Exception e) {
        // Any failure in the current observation is logged and parsing carries on with the
        // forecast; fields set before the failure stay on the result.
        L.d("Err in Current Observation "+TAG);
        e.printStackTrace();}

        // Extract Forecast Information
        if (mJson.has("forecast")) {
            JSONObject forecast = mJson.getJSONObject("forecast");
            if (forecast.has("simpleforecast")) {
                JSONObject simpleforecast = forecast.getJSONObject("simpleforecast");
                if (simpleforecast.has("forecastday")) {
                    JSONArray forecastDayArray = simpleforecast.getJSONArray("forecastday");
                    if (forecastDayArray != null) {
                        // Each entry's fields are read inside their own try, so a bad field drops
                        // just that day. getJSONObject on the array sits outside it, so a
                        // non-object element throws out of parse().
                        for (int counter = 0; counter < forecastDayArray.length(); counter++) {
                            WeatherDay dayInformation = new WeatherDay();

                            JSONObject day = forecastDayArray.getJSONObject(counter);
                            if (day != null) {
                                try {
                                    // INVALID_TEMP is the fallback for a missing value and is kept
                                    // as is, so the marker is never run through unit conversion.
                                    dayInformation.tempHigh = (float)day.getJSONObject("high").optDouble("fahrenheit", WeatherDay.INVALID_TEMP);
                                    if (dayInformation.tempHigh != WeatherDay.INVALID_TEMP) {
                                        dayInformation.tempHigh = getTempInProperUnit(dayInformation.tempHigh);
                                    }
                                    dayInformation.tempLow = (float)day.getJSONObject("low").optDouble("fahrenheit", WeatherDay.INVALID_TEMP);
                                    if (dayInformation.tempLow != WeatherDay.INVALID_TEMP) {
                                        dayInformation.tempLow = getTempInProperUnit(dayInformation.tempLow);
                                    }
                                    // getJSONObject throws when high, low, maxwind or date is
                                    // missing, which skips the whole day.
                                    dayInformation.windSpeed = day.getJSONObject("maxwind").optInt("mph");
                                    dayInformation.wbIcon = day.optString("icon");
                                    dayInformation.humidity = day.optInt("avehumidity");
                                    dayInformation.url = getUrl(weather, 2);
                                    JSONObject date = day.getJSONObject("date");
                                    // The epoch is in seconds; timestamp holds milliseconds.
                                    long epoch = Long.parseLong(date.optString("epoch"));
                                    Date currd = new Date(epoch * 1000);
                                    dayInformation.timestamp = currd.getTime();
                                    int day1 = date.optInt("day");
                                    int month = date.optInt("month");
                                    int year = date.optInt("year");
                                    dayInformation.dayOfMonth = day1;
                                    String dateString = year + "-" + month + "-" + day1;
                                    // The parsed date serves only to get the weekday index from
                                    // Date.getDay, 0 for Sunday through 6 for Saturday.
                                    Date d = new SimpleDateFormat("yyyy-MM-dd").parse(dateString);
                                    dayInformation.dayOfWeek = date.optString("weekday");
                                    dayInformation.dayIndex = d.getDay();
        							
                                    String imgName = day.optString("icon");
                                    // Later days always use the day variant of the icon; the first
                                    // entry overrides this below.
                                    dayInformation.awConditionCode = WUnderGroundIconMapper.getImageMapperFromDescription(imgName.toUpperCase()).getDayImageCode();

                                    dayInformation.humidity = day.optInt("avehumidity");
                                    dayInformation.description = day.optString("conditions");
                                    if (dayInformation.description != null) {
                                    	dayInformation.description = "" + Html.fromHtml(dayInformation.description);
                                    }
                                    dayInformation.precipitationProbability = day.optInt("pop");

                                    if (weather.forecast == null) {
                                        weather.forecast = new ArrayList<WeatherDay>();
                                    }

                                    // The first entry to get here while the list is still empty
                                    // copies its high, low, humidity and precipitation chance to
                                    // current. It is relabelled today or tonight, with an icon
                                    // chosen by mIsDay. If that entry is then dropped as past, the
                                    // next entry also sees an empty list and does the same.
                                    if ((weather.forecast.size() == 0) && (weather.current != null)) {
                                        weather.current.tempHigh = dayInformation.tempHigh;
                                        weather.current.tempLow = dayInformation.tempLow;
                                        weather.current.humidity = dayInformation.humidity;
                                        dayInformation.awConditionCode = WUnderGroundIconMapper.getImageMapperFromDescription(imgName.toUpperCase()).getImageCode(mIsDay);
                                        if (mIsDay) {
                                            dayInformation.dayOfWeek = "today";
                                        } else {
                                            dayInformation.dayOfWeek = "tonight";
                                        }
                                        weather.current.precipitationProbability = dayInformation.precipitationProbability;
                                    }

                                    // Only entries for which DateTimeUtil.isDateBefore returns
                                    // false are kept; forecast stays null if no entry gets this
                                    // far.
                                    if (!DateTimeUtil.isDateBefore(currd)) {
                                        weather.forecast.add(dayInformation);
                                    }
                                }catch(Exception e){L.d("Err in Forecast "+TAG);L.e();}
                            }
                        }
                    }
                }
            }

            if (forecast.has("txt_forecast")) {
                JSONObject txt_forecast = forecast.getJSONObject("txt_forecast");
                if (txt_forecast.has("forecastday")) {
                    JSONArray textforecastDayArray = txt_forecast.getJSONArray("forecastday");
                    try{
                        
                        // Text forecast entries are read by index, 0 by day and 1 by night. An
                        // array too short for the index throws and is caught below, leaving
                        // longDescription unset.
                        int index = mIsDay ? 0 : 1;
                        if (textforecastDayArray != null) {
                            JSONObject day = textforecastDayArray.getJSONObject(index); // mIsDay? 0: 1
                            if (day != null) {
                                // The text field follows the unit preference: fcttext for
                                // Fahrenheit, fcttext_metric otherwise.
                                if (mUseFahrenheit) {
                                    weather.current.longDescription = day.optString("fcttext");
                                } else {
                                    weather.current.longDescription = day.optString("fcttext_metric");
                                }
                                if (weather.current.longDescription != null) {
                                	weather.current.longDescription = "" + Html.fromHtml(weather.current.longDescription);
                                }
                            }
                        }
                    }
                    catch(Exception e){
                    	L.d("Err in Forecast Description "+TAG);
                        e.printStackTrace();
                	}
                }
            }
        }
        
        //get hourly forecast
        if (mJson.has("hourly_forecast")){
        	JSONArray hourlyForecastArray = mJson.getJSONArray("hourly_forecast");
        	if (hourlyForecastArray != null){
        		for (int counter = 0; counter < hourlyForecastArray.length(); counter++){
        			JSONObject hour = hourlyForecastArray.getJSONObject(counter);
                    if (hour != null) {
                    	// WeatherHour builds each entry from its raw JSON with the GMT offset from
                    	// the current observation and the unit flag. The list is created only on
                    	// the first entry, so hourlyForecast stays null when there are none.
                    	WeatherHour h = new WeatherHour(WeatherSource.WUnderground, hour, weather.gmtOffset, mUseFahrenheit);
                    	h.url = getUrl(weather, 3);
                    	
                    	if (weather.hourlyForecast == null){
                			weather.hourlyForecast = new ArrayList<WeatherHour>();
                		}
                		weather.hourlyForecast.add(h);
                    }//end if (hour != null)
        			
        		}//end for counter
        	}//end if (hourlyForecastArray != null)
        }//end if (mJson.has("hourly_forecast"))
        
        return weather;
    }
}
