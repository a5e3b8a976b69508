/*
 * Holds one hour of forecast data and fills it either from a provider feed or from its own
 * serialized JSON. The feed constructor branches on the WeatherSource. WUnderground values are
 * read from nested english/metric objects, with the unit chosen by key. AccuWeather and
 * OpenWeather give an epoch that a Calendar breaks into local date fields in the caller's time
 * zone, and their temperatures and speeds are converted in code. Each field starts at a sentinel
 * such as INVALID_TEMP or -1. toJSON and the JSONObject constructor make a round trip that must
 * use the same key names, and the String constructor reads toString output back through that path.
 */
package dorrarix.weather.model;

import android.text.Html;

import dorrarix.util.ExceptionLogger;
import dorrarix.util.Util;
import dorrarix.weather.WeatherUtil;
import dorrarix.weather.constant.WeatherSource;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Model for an hour of hourly weather forecast
 *
 */
public class WeatherHour {

    /**
     * INVALID_TEMP is 1000 so it lies outside any real temperature; the WUnderground branch
     * compares temp against it before converting, and the INVALID_* constants are also used as
     * field defaults for unset speeds, codes and amounts.
     */
    public static final float INVALID_TEMP = 1000;
    public static final int INVALID_SPEED = 1000;
    public static final int INVALID_PERCENT = 1000;
    public static final float INVALID_FCODE = -1;
    public static final int INVALID_CODE = -1;
    
    /**
     * Local calendar fields default to -1; the Calendar-based branches add 1 to Calendar.MONTH, so
     * month runs from 1 to 12 there, and yday is the day of the year.
     */
    public int hour = -1;
    public int min = -1;
    public int sec = -1;
    public int dayOfMonth = -1;
    public int month = -1;
    public int year = -1;
    public int yday = -1;
    
    public String monthName;
    public String monthNameAbbrv;
    public String dayOfWeek;

    /**
     * Date/Time of the data, in Epoch time (seconds)
     */
    public long dateTime = -1;

    /**
     * Temperature in degrees Farenheit/Celsius
     */
    public float temp = INVALID_TEMP;

    /**
     * Feels Like temperature in degrees Farenheit/Celsius
     */
    public float feelsLike = INVALID_TEMP;

     /**
     * Dewpoint in degrees Farenheit/Celsius
     */
    public float dewPoint = INVALID_TEMP;

    /**
     * Humidity in %
     */
    public int humidity = INVALID_SPEED;

    /**
     * Human-readable weather descriptor
     */
    public String condition;
    
    /**
     * Weather Icon descriptor
     */
    public String icon;
    
    /**
     * fcttext code
     */
    public int fctCode = INVALID_CODE;
    
    /**
     * Sky Cover in Percentage
     */
    public int skyCover = INVALID_CODE;
    
    /**
     * Wind Speed in MPH/KPH
     */
    public int windSpeed = INVALID_SPEED;
    
    /**
     * Wind direction
     */
    public String windDirection;
    
    /**
     * Wind degrees 0-360
     */
    public int windDegrees = INVALID_CODE;

    /**
     * Wheather descriptor
     */
    public String wx;

    /**
     * UV Index
     */
    public int uvi = INVALID_CODE;
    
    /**
     * Wind Chill
     */
    public int windChill = INVALID_CODE;
    
    /**
     * Heat Index
     */
    public int heatIndex = INVALID_CODE;
    
    /**
     * Liquid amount forecast for hour
     */
    public float qpf = INVALID_FCODE;
    
    /**
     * snow amount 
     */
    public float snow = INVALID_FCODE;    
    
    /**
     * Probability of precipitation
     */
    public int precipitationProbability = -1;
    
    /**
     * Mean Sea Level Pressure
     */
    public float mslp = INVALID_TEMP;
    
    /**
     * No feed branch sets this label; it is filled only from serialized JSON, so a freshly parsed
     * feed leaves it null.
     */
    public String feelsLikeLabel;
    
    /**
     * wet bulb temp
     */
    public float wetBulbTemperature = INVALID_TEMP;
    
    /**
     * Visibility and ceiling come only from the AccuWeather branch or serialized data, so
     * INVALID_FCODE (-1) remains for the other sources.
     */
    public float visibility = INVALID_FCODE;
    public float ceiling = INVALID_FCODE;
    
    /**
     * Only the AccuWeather branch and serialized data set these probabilities; -1 means the value
     * was never supplied.
     */
    public int snowProbability = -1;
    public int iceProbability = -1;
    
    /**
     * totalLiquid is read only from AccuWeather, while rain is also taken from OpenWeather's "3h"
     * amount and ice is read in both the AccuWeather and OpenWeather branches.
     */
    public float totalLiquid = INVALID_FCODE;
    public float rain = INVALID_FCODE;
    public float ice = INVALID_FCODE;
     
    /**
     * Set from AccuWeather's UVIndexText; the other feeds leave it null.
     */
    public String uvIndexText;
    
    /**
     * Only the serialized-JSON constructor sets url.
     */
    public String url;
    
    /**
     * Subtracted from OpenWeather's main.temp, so a reading of 300.15 becomes 27.0 before any
     * Fahrenheit conversion.
     */
    protected float mKelvin = 273.15f;
   
    /**
     * Creates an empty WeatherHour.
     */
    public WeatherHour() {}
	
    /**
     * Creates a WeatherHour from JSONObject found in the weather feed specified
     * @param source
     * @param jsonObject
     * @throws JSONException
     */
    public WeatherHour(WeatherSource source, JSONObject jsonObject, String timeZoneId) throws JSONException {
    	
    	// Delegates with imperialUnits false, so every branch takes its non-imperial path.
    	this(source, jsonObject, timeZoneId, false);
    	
    }

    /**
     * Creates a WeatherHour from JSONObject found in the weather feed specified
     * @param source
     * @param jsonObject
     * @param imperialUnits
     * @throws JSONException
     */
    public WeatherHour(WeatherSource source, JSONObject jsonObject, String timeZoneId, boolean imperialUnits) throws JSONException {
	    
    	// A source matched by none of the three branches leaves every field at its default.
    	// JSONException is thrown when a key confirmed by has() holds the wrong type, for example
    	// a "temp" that is not an object.
    	if(WeatherSource.WUnderground.equals(source)) {
	    	
	    	if (jsonObject.has("FCTTIME")) {
	    		JSONObject fctTime = jsonObject.getJSONObject("FCTTIME");
				// optInt returns 0 for a missing key, so once FCTTIME exists any absent time part
				// becomes 0 rather than -1.
				this.hour = fctTime.optInt("hour");
				this.min = fctTime.optInt("min");
				this.sec = fctTime.optInt("sec");
				this.dayOfMonth = fctTime.optInt("mday");
				this.month = fctTime.optInt("month");
				this.year = fctTime.optInt("year");
				this.yday = fctTime.optInt("yday");
				
				this.monthName = fctTime.optString("month_name");
				this.monthNameAbbrv = fctTime.optString("month_name_abbrev");
				this.dayOfWeek = fctTime.optString("weekday_name");
				
				// Strip any HTML markup or entities from the weekday name
				if (this.dayOfWeek != null){
					this.dayOfWeek=Html.fromHtml(this.dayOfWeek).toString();
				}
				
				// The epoch seconds are stored as sent; the local fields above also come straight
				// from the feed and are not recomputed from this value.
				this.dateTime = fctTime.optLong("epoch");
			}
			
	        if (jsonObject.has("temp")) {
	        	// The english reading is always parsed first, with the current INVALID_TEMP passed
	        	// as the second argument; the check below skips conversion when that sentinel
	        	// comes back, so 1000 is never turned into a Celsius value.
	        	this.temp = (float) Util.parseDoubleSafe(jsonObject.getJSONObject("temp").getString("english"), temp);
	        	if (this.temp != WeatherHour.INVALID_TEMP)
					this.temp = imperialUnits ? this.temp : WeatherUtil.getTempInCelsius(this.temp);
	        }
	
	        if (jsonObject.has("dewpoint")) {
	        	JSONObject dewPoint = jsonObject.getJSONObject("dewpoint");
	        	// optInt truncates a decimal reading and returns 0 when the key is missing; the
	        	// unit is picked by key, with no conversion, and the int widens into the float
	        	// field.
	        	this.dewPoint = imperialUnits ? dewPoint.optInt("english") : dewPoint.optInt("metric");
	        }
	        
	        this.condition = jsonObject.optString("condition");        
	        this.icon = jsonObject.optString("icon");
	        // These single-argument optInt/optString reads yield 0 or an empty string when absent,
	        // replacing the INVALID_CODE and null defaults.
	        this.fctCode = jsonObject.optInt("fctcode");
	        this.skyCover = jsonObject.optInt("sky");
	        
	        if (jsonObject.has("wspd")) {
	        	JSONObject wspd = jsonObject.getJSONObject("wspd");
	        	this.windSpeed = imperialUnits ? wspd.optInt("english") : wspd.optInt("metric");
	        }
	        
	        if (jsonObject.has("wdir")) {
	        	JSONObject wdir = jsonObject.getJSONObject("wdir");
	        	this.windDirection = wdir.optString("dir");
	        	this.windDegrees = wdir.optInt("degrees");
	        }
	        
	        this.wx = jsonObject.optString("wx");
	        
	        this.uvi = jsonObject.optInt("uvi");
	        
	        this.humidity = jsonObject.optInt("humidity");
	        
	        if (jsonObject.has("windchill")) {
	        	JSONObject windchill = jsonObject.getJSONObject("windchill");
	        	this.windChill = imperialUnits ? windchill.optInt("english") : windchill.optInt("metric");
	        }
	        
	        if (jsonObject.has("heatindex")) {
	        	JSONObject heatindex = jsonObject.getJSONObject("heatindex");
	        	this.heatIndex = imperialUnits ? heatindex.optInt("english") : heatindex.optInt("metric");
	        }
	        
	        if (jsonObject.has("feelslike")) {
	        	JSONObject feelslike = jsonObject.getJSONObject("feelslike");
	        	this.feelsLike = imperialUnits ? feelslike.optInt("english") : feelslike.optInt("metric");
	        }
	        
	        if (jsonObject.has("qpf")) {
	        	JSONObject qpf = jsonObject.getJSONObject("qpf");
	        	// Precipitation, snow and pressure are parsed from strings with the field's
	        	// current sentinel passed as the second argument. The unit is chosen by reading
	        	// the english or metric key, and getString throws if that key is absent.
	        	this.qpf = (float) Util.parseDoubleSafe(imperialUnits ? qpf.getString("english") : qpf.getString("metric"), this.qpf);
	        }
	        
	        if (jsonObject.has("snow")) {
	        	JSONObject snow = jsonObject.getJSONObject("snow");
	        	this.snow = (float) Util.parseDoubleSafe(imperialUnits ? snow.getString("english") : snow.getString("metric"), this.snow);
	        }
	        
	        this.precipitationProbability = jsonObject.optInt("pop");
	        
	        if (jsonObject.has("mslp")) {
	        	JSONObject mslp = jsonObject.getJSONObject("mslp");
	        	this.mslp = (float) Util.parseDoubleSafe(imperialUnits ? mslp.getString("english") : mslp.getString("metric"), this.mslp);
	        }
        }
	    else if(WeatherSource.AccuWeather.equals(source)) {
	
	    	// EpochDateTime is in seconds; it is stored unchanged and also drives the local date
	    	// fields below.
	    	this.dateTime = jsonObject.optLong("EpochDateTime");
			
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(this.dateTime * 1000);  // Needs milliseconds
			// setTimeZone keeps the same instant and only changes how fields are computed, so the
			// reads below give local time at the location; an unknown zone id makes
			// TimeZone.getTimeZone fall back to GMT.
			cal.setTimeZone(TimeZone.getTimeZone(timeZoneId));
			
			this.hour = cal.get(Calendar.HOUR_OF_DAY);
			this.min = cal.get(Calendar.MINUTE);
			this.sec = cal.get(Calendar.SECOND);
			this.dayOfMonth = cal.get(Calendar.DAY_OF_MONTH);
			// Calendar.MONTH is 0-based, so January (0) is stored as 1.
			this.month = cal.get(Calendar.MONTH) + 1;
			this.year = cal.get(Calendar.YEAR);
			this.yday = cal.get(Calendar.DAY_OF_YEAR);
			
			// Month and weekday names use the device's default locale, not the location's.
			this.monthName = cal.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault());
			this.monthNameAbbrv = cal.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault());
			this.dayOfWeek = cal.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault());		
	    	
	    	if (jsonObject.has("Temperature")) {
				JSONObject tempObj = jsonObject.getJSONObject("Temperature");
				// The Value goes through WeatherUtil.getTempInCelsius only for metric output;
				// optDouble returns NaN when Value is missing, and that NaN is not replaced by
				// INVALID_TEMP.
				temp = (float) tempObj.optDouble("Value");
				temp = imperialUnits ? temp : WeatherUtil.getTempInCelsius(temp);
			}
			
			if (jsonObject.has("RealFeelTemperature")) {
				JSONObject feelsLikeObj = jsonObject.getJSONObject("RealFeelTemperature");
				feelsLike = (float) feelsLikeObj.optDouble("Value");
				feelsLike = imperialUnits ? feelsLike : WeatherUtil.getTempInCelsius(feelsLike);
			}
			
			if (jsonObject.has("WetBulbTemperature")) {
				JSONObject wetBulbObj = jsonObject.getJSONObject("WetBulbTemperature");
				// Unlike the other temperatures, the wet-bulb Value is parsed from its string
				// form, with INVALID_TEMP passed as the second argument, before the unit
				// conversion is applied.
				wetBulbTemperature = (float) Util.parseDoubleSafe(wetBulbObj.optString("Value"), wetBulbTemperature);
				wetBulbTemperature = imperialUnits ? wetBulbTemperature : WeatherUtil.getTempInCelsius(wetBulbTemperature);
			}
			
			if (jsonObject.has("DewPoint")) {
				JSONObject dewPointObj = jsonObject.getJSONObject("DewPoint");
				dewPoint = (float) dewPointObj.optDouble("Value");
				dewPoint = imperialUnits ? dewPoint : WeatherUtil.getTempInCelsius(dewPoint);
			}
			
			if (jsonObject.has("Wind")) {
				JSONObject windObj = jsonObject.getJSONObject("Wind");
				// Speed and Direction must both exist inside Wind or getJSONObject throws; the
				// speed Value is used as sent, with no switch on imperialUnits.
				windSpeed = windObj.getJSONObject("Speed").optInt("Value");
				JSONObject windDirObj = windObj.getJSONObject("Direction");
				windDegrees = windDirObj.optInt("Degrees");
				windDirection = windDirObj.optString("Localized");
			}
	    	
			this.uvi = jsonObject.optInt("UVIndex");
			this.humidity = jsonObject.optInt("RelativeHumidity");
			this.precipitationProbability = jsonObject.optInt("PrecipitationProbability");
			this.skyCover = jsonObject.optInt("CloudCover");
	
			// In this branch icon takes the IconPhrase text.
			this.icon = jsonObject.optString("IconPhrase");	        
			
			if (jsonObject.has("Visibility")) {
				JSONObject visObj = jsonObject.getJSONObject("Visibility");
				visibility = (float) Util.parseDoubleSafe(visObj.getString("Value"), visibility);
			}
			
			if (jsonObject.has("Ceiling")) {
				JSONObject cielingObj = jsonObject.getJSONObject("Ceiling");
				ceiling = (float) Util.parseDoubleSafe(cielingObj.getString("Value"), ceiling);
			}
			
			this.uvIndexText = jsonObject.optString("UVIndexText");
			// The two-argument optInt keeps -1 when the key is missing, unlike the single-argument
			// reads above, which fall back to 0.
			this.snowProbability = jsonObject.optInt("SnowProbability", snowProbability);
			this.iceProbability = jsonObject.optInt("IceProbability", iceProbability);
			
			// Each amount object must hold a Value key, read as a string, or getString throws; the
			// field's sentinel is passed as the parse's second argument.
			if (jsonObject.has("TotalLiquid")) {
				JSONObject lq = jsonObject.getJSONObject("TotalLiquid");
				totalLiquid = (float) Util.parseDoubleSafe(lq.getString("Value"), totalLiquid);
			}
			
			if (jsonObject.has("Rain")) {
				JSONObject lq = jsonObject.getJSONObject("Rain");
				rain = (float) Util.parseDoubleSafe(lq.getString("Value"), rain);
			}
			
			if (jsonObject.has("Snow")) {
				JSONObject lq = jsonObject.getJSONObject("Snow");
				snow = (float) Util.parseDoubleSafe(lq.getString("Value"), snow);
			}
			
			if (jsonObject.has("Ice")) {
				JSONObject lq = jsonObject.getJSONObject("Ice");
				ice = (float) Util.parseDoubleSafe(lq.getString("Value"), ice);
			}
	    }
	    else if(WeatherSource.OpenWeather.equals(source)) {
	
	    	// The "dt" epoch is stored as given; the local fields are derived from it in the
	    	// location's time zone.
	    	this.dateTime = jsonObject.optLong("dt");
			
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(this.dateTime * 1000);  // Needs milliseconds
			cal.setTimeZone(TimeZone.getTimeZone(timeZoneId));
			
			this.hour = cal.get(Calendar.HOUR_OF_DAY);
			this.min = cal.get(Calendar.MINUTE);
			this.sec = cal.get(Calendar.SECOND);
			this.dayOfMonth = cal.get(Calendar.DAY_OF_MONTH);
			this.month = cal.get(Calendar.MONTH) + 1;
			this.year = cal.get(Calendar.YEAR);
			this.yday = cal.get(Calendar.DAY_OF_YEAR);
			
			this.monthName = cal.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault());
			this.monthNameAbbrv = cal.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault());
			this.dayOfWeek = cal.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault());
			
			if (jsonObject.has("main")) { 
				JSONObject main = jsonObject.getJSONObject("main");
				
				// main.temp is taken as kelvin and reduced to Celsius first, so 283.15 gives 10.0,
				// which is then passed to getTempInFahrenheit only for imperial output.
				temp = (float) main.optDouble("temp") - mKelvin; 
				temp = imperialUnits ? WeatherUtil.getTempInFahrenheit(temp) : temp;
	
				humidity = main.optInt("humidity");
			}

			// The conversion uses 2.237 for mph and 3.6 for kph: for example, 5 m/s becomes
			// Math.round(18.0) = 18 kph, or Math.round(11.185) = 11 mph.
			if (jsonObject.has("wind")) {
				JSONObject wind = jsonObject.getJSONObject("wind");
	
				// The feed gives metres per second; like the temperature, the speed is kept in
				// mph for imperial output and in kph otherwise.
				windSpeed = (int) Math.round(wind.optDouble("speed") * (imperialUnits ? 2.237 : 3.6)); 
	            windDegrees = wind.optInt("deg");
			}
	
			if (jsonObject.has("clouds")) { 
				JSONObject clouds = jsonObject.getJSONObject("clouds");
				
				skyCover = clouds.optInt("all"); 
			}
			
			if (jsonObject.has("weather")) { 
				JSONArray weatherArr = jsonObject.getJSONArray("weather");
				// Only the first entry of the weather array is used; an empty array makes
				// getJSONObject(0) throw JSONException.
				JSONObject weatherData = weatherArr.getJSONObject(0);
				
				icon = weatherData.optString("icon");
			}
	
			if (jsonObject.has("rain")) { 
				JSONObject rain = jsonObject.getJSONObject("rain");
				
				// The "3h" amount from rain and snow is stored in the rain and snow amount fields.
				this.rain = (float) rain.optDouble("3h", this.rain);
			}
			
			if (jsonObject.has("snow")) { 
				JSONObject snow = jsonObject.getJSONObject("snow");
				
				// The two-argument optDouble keeps INVALID_FCODE (-1) when the object has no "3h"
				// amount.
				this.snow = (float) snow.optDouble("3h", this.snow);
			}
			
			// Reads a capitalised "Ice" object with a string Value, the same shape the AccuWeather
			// branch uses.
			if (jsonObject.has("Ice")) {
				JSONObject lq = jsonObject.getJSONObject("Ice");
				ice = (float) Util.parseDoubleSafe(lq.getString("Value"), ice);
			}
	    }
	}

    /**
     * Creates a forecast from a previously json-serialized version.
     * @param jsonStr
     */
    public WeatherHour(String jsonStr){
    	// A this(...) call must be the first statement and cannot sit inside a try, so parsing is
    	// done in the static helper; invalid text gives an empty object and therefore a
    	// WeatherHour holding only defaults.
    	this(parseJson(jsonStr));
    }

    /**
     * Parses the serialized string; an empty object is returned if it is not valid JSON.
     */
    private static JSONObject parseJson(String jsonStr) {
    	try {
    		return new JSONObject(jsonStr);
    	} catch (JSONException e) {
    		// The flag and the offending text are logged with the exception before falling back to
    		// an empty object.
    		ExceptionLogger.log("json-issue", "true");
    		ExceptionLogger.log("weatherStr", jsonStr);
    		ExceptionLogger.log(e);
    		return new JSONObject();
    	}
    }

    /**
     * Creates a forecast from a previously json-serialized version.
     * @param json
     */
    public WeatherHour(JSONObject json) {
        // One catch wraps all the reads. The first key whose value has the wrong type, such as a
        // non-numeric "hour", throws. Fields read before it stay set and every later field keeps
        // its default.
        try {
            // Each key is read only when present, so a field missing from the data keeps its
            // declared sentinel or null.
            hour = json.has("hour") ? json.getInt("hour") : hour;
            min = json.has("min") ? json.getInt("min") : min;
            sec = json.has("sec") ? json.getInt("sec") : sec;
            dayOfMonth = json.has("dayOfMonth") ? json.getInt("dayOfMonth") : dayOfMonth;
            month = json.has("month") ? json.getInt("month") : month;
            year = json.has("year") ? json.getInt("year") : year;
            yday = json.has("yday") ? json.getInt("yday") : yday;
            monthName = json.has("monthName") ? json.getString("monthName") : monthName;
            monthNameAbbrv = json.has("monthNameAbbrv") ? json.getString("monthNameAbbrv") : monthNameAbbrv;
            dayOfWeek = json.has("dayOfWeek") ? json.getString("dayOfWeek") : dayOfWeek;        
            
            dateTime = json.has("dateTime") ? json.getLong("dateTime") : dateTime;
            temp = json.has("temp") ? (float) json.getDouble("temp") : temp;
            wetBulbTemperature = json.has("wetBulbTemperature") ? (float) json.getDouble("wetBulbTemperature") : wetBulbTemperature;
            // Keys read here must match those written by toJSON, including the case of
            // "dewPoint", "fctCode", "windChill" and "heatIndex".
            dewPoint = json.has("dewPoint") ? (float) json.getDouble("dewPoint") : dewPoint;
            condition = json.has("condition") ? json.getString("condition") : condition;
            icon = json.has("icon") ? json.getString("icon") : icon;
            fctCode = json.has("fctCode") ? json.getInt("fctCode") : fctCode;
            skyCover = json.has("skyCover") ? json.getInt("skyCover") : skyCover;
            windSpeed = json.has("windSpeed") ? json.getInt("windSpeed") : windSpeed;
            windDirection = json.has("windDirection") ? json.getString("windDirection") : windDirection;
            windDegrees = json.has("windDegrees") ? json.getInt("windDegrees") : windDegrees;
            wx = json.has("wx") ? json.getString("wx") : wx;
            uvi = json.has("uvi") ? json.getInt("uvi") : uvi;
            humidity = json.has("humidity") ? json.getInt("humidity") : humidity;
            windChill = json.has("windChill") ? json.getInt("windChill") : windChill;
            heatIndex = json.has("heatIndex") ? json.getInt("heatIndex") : heatIndex;
            // The key "feelslike" is all lower-case in both directions, unlike the field name
            // feelsLike.
            feelsLike = json.has("feelslike") ? (float) json.getDouble("feelslike") : feelsLike;
            qpf = json.has("qpf") ? (float) json.getDouble("qpf") : qpf;
            snow = json.has("snow") ? (float) json.getDouble("snow") : snow;
            precipitationProbability = json.has("precipitationProbability") ? json.getInt("precipitationProbability") : precipitationProbability;
            mslp = json.has("mslp") ? (float) json.getDouble("mslp") : mslp;		
            feelsLikeLabel = json.has("feelsLikeLabel") ? json.getString("feelsLikeLabel") : feelsLikeLabel;
            visibility = json.has("visibility") ? (float) json.getDouble("visibility") : visibility;
            ceiling = json.has("ceiling") ? (float) json.getDouble("ceiling") : ceiling;
            uvIndexText = json.has("uvIndexText") ? json.getString("uvIndexText") : uvIndexText;
            snowProbability = json.has("snowProbability") ? json.getInt("snowProbability") : snowProbability;
            iceProbability = json.has("iceProbability") ? json.getInt("iceProbability") : iceProbability;
            totalLiquid = json.has("totalLiquid") ? (float) json.getDouble("totalLiquid") : totalLiquid;
            rain = json.has("rain") ? (float) json.getDouble("rain") : rain;
            ice = json.has("ice") ? (float) json.getDouble("ice") : ice;
            url = json.has("url") ? json.getString("url") : url;
            
            
        } catch (Exception e) {
            ExceptionLogger.log("parse-issue", "true");
            ExceptionLogger.log(e);
        }
    }


    /**
     * Creates a JSON-serialized version of this object
     * @return this WeatherHour in JSON form.
     */
    public JSONObject toJSON() {
        // Every field is written, sentinels included, so passing the result to the JSONObject
        // constructor restores the same values.
        JSONObject json = new JSONObject();
        
        try {
            json.put("hour", hour);
            json.put("min", min);
            json.put("sec", sec);
            json.put("dayOfMonth", dayOfMonth);
            json.put("month", month);
            json.put("year", year);
            json.put("yday", yday);
            // org.json's put with a null value removes the key, so unset strings are absent from
            // the output and read back as null.
            json.put("monthName", monthName);
            json.put("monthNameAbbrv", monthNameAbbrv);
            json.put("dayOfWeek", dayOfWeek);
            
            json.put("dateTime", dateTime);
            // On Android's org.json a NaN or infinite number makes put throw JSONException; the
            // catch then returns an object holding only the keys written before it.
            json.put("temp", temp);
            json.put("wetBulbTemperature", wetBulbTemperature);
            json.put("dewPoint", dewPoint);
            json.put("condition", condition);
            json.put("icon", icon);
            json.put("fctCode", fctCode);
            json.put("skyCover", skyCover);
            json.put("windSpeed", windSpeed);
            json.put("windDirection", windDirection);
            json.put("windDegrees", windDegrees);
            json.put("wx", wx);
            json.put("uvi", uvi);
            json.put("humidity", humidity);
            json.put("windChill", windChill);
            json.put("heatIndex", heatIndex);
            json.put("feelslike", feelsLike);
            json.put("qpf", qpf);
            json.put("snow", snow);
            json.put("precipitationProbability", precipitationProbability);
            json.put("mslp", mslp);
            json.put("feelsLikeLabel", feelsLikeLabel);
            json.put("visibility", visibility);
            json.put("ceiling", ceiling);
            json.put("uvIndexText", uvIndexText);
            json.put("snowProbability", snowProbability);
            json.put("iceProbability", iceProbability);
            json.put("totalLiquid", totalLiquid);
            json.put("rain", rain);
            json.put("ice", ice);
            
            json.put("url", url);
        } catch (JSONException e) {
            ExceptionLogger.log("parse-issue", "true");
            ExceptionLogger.log(e);
        }
        
        return json;
    }
    
    @Override
	public String toString() {
        // Produces the text that the String constructor parses back into an equal set of fields.
        return toJSON().toString();
    }
    
   
}
