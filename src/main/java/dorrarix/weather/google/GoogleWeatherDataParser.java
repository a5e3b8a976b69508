/*
 * Turns the Google weather XML into a Weather object with current conditions and a list of
 * forecast days. Listeners registered on an android.sax element tree fill mWeather as each element
 * starts, reading values from the "data" attribute. The forecast feed's unit is not labelled, so
 * each forecast high is compared with the current Fahrenheit and Celsius readings to guess its
 * unit. Values are then converted to the preferred unit, and that state carries across callbacks
 * in document order. Each callback logs its own exception, so one bad element leaves only that
 * field unset.
 */
package dorrarix.weather.google;

import android.sax.Element;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Xml;

import dorrarix.util.ExceptionLogger;
import dorrarix.util.L;
import dorrarix.weather.WeatherUtil;
import dorrarix.weather.model.Weather;
import dorrarix.weather.model.WeatherDay;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xml.sax.Attributes;

public class GoogleWeatherDataParser {

	private Weather   mWeather;
	private String    mXml;
	private Boolean   mUseFahrenheit = Boolean.TRUE; //default to fahrenheit
	private Boolean   mIsDay         = Boolean.TRUE; //default to day
	/**
	 * Current temperature in each unit, used as reference points by isForecastInFarenheit.
	 */
	float currentF;
	float currentC;
	/**
	 * Reset by every forecast high, so a low read before its day's high is converted using the
	 * unit found from the preceding high; before any high it is false.
	 */
	boolean valueIsInFarenheit;
	
	public GoogleWeatherDataParser(String xml, Boolean useFahrenheit, Boolean isDay) {
		mXml = xml;
		mUseFahrenheit = useFahrenheit;
		mIsDay = isDay;
	}
	
	/**
	 * Converts only when the guessed source unit differs from the preferred one; otherwise the
	 * value passes through unchanged.
	 */
	private float getTempInProperUnit(final float temp ) {
		float retTemp = temp;
		
		if((valueIsInFarenheit == false) && (mUseFahrenheit == true)) {
			retTemp = WeatherUtil.getTempInFahrenheit(temp);
		} else if((valueIsInFarenheit == true) && (mUseFahrenheit == false)) {
			retTemp = WeatherUtil.getTempInCelsius(temp);
		}
		
		return retTemp;
	}

	/**
	 * Picks whichever current reading the forecast value is closer to. For example, with currentF
	 * 68, currentC 20 and high 72, 4 < 52 gives Fahrenheit.
	 */
	boolean isForecastInFarenheit(final float currentF, final float currentC, final float forecastTemp) {
		return (Math.abs(currentF - forecastTemp)) < (Math.abs(currentC - forecastTemp));
	}
	
	public Weather parse() {
		
		mWeather = new Weather();
		mWeather.source = 2;
		mWeather.current = new WeatherDay();
		
		// Mirrors the expected nesting xml_api_reply/weather/{forecast_information,
		// current_conditions, forecast_conditions}; elements outside these paths are ignored.
		RootElement xml_api_reply = new RootElement("xml_api_reply");
		Element weather = xml_api_reply.getChild("weather");
		Element forecast_information = weather.getChild("forecast_information");
		Element current_conditions = weather.getChild("current_conditions");
		Element forecast_conditions = weather.getChild("forecast_conditions");
		
		// Parse Google xml data		
		// Forecast information
		forecast_information.getChild("city").setStartElementListener(new StartElementListener() {
			public void start(Attributes attrs) {
				mWeather.city = attrs.getValue("data");
			}
		});
		
		// Current conditions
		current_conditions.getChild("condition").setStartElementListener(new StartElementListener() {
			public void start(Attributes attrs) {
				mWeather.current.description = attrs.getValue("data");
			}
		});
		current_conditions.getChild("icon").setStartElementListener(new StartElementListener() {
			@Override
			public void start(Attributes attrs) {
				try {
					String iconSource = attrs.getValue("data");
					// Takes the icon file name between the last "/" and the first "." and turns
					// underscores into spaces, so ".../mostly_sunny.gif" becomes "mostly sunny".
					// If the first "." comes before the last "/", substring throws and only the
					// log records it.
					String description = iconSource.substring(iconSource.lastIndexOf("/") + 1, iconSource.indexOf(".")).replaceAll("_", " ");
					mWeather.current.awConditionCode = GoogleWeatherImageMapper.getImageMapperFromDescription(description.trim()).getImageCode(mIsDay);
				}catch(Exception e) {
					ExceptionLogger.log(e);
				}
			}			
		});
		current_conditions.getChild("temp_f").setStartElementListener(new StartElementListener() {
			public void start(Attributes attrs) {
				try{
					// Sets current.temp in Fahrenheit regardless of preference; temp_c overrides
					// it only when that element is handled after this one.
					mWeather.current.temp = Float.valueOf(attrs.getValue("data"));
					currentF = mWeather.current.temp;
				}catch(Exception e){
					ExceptionLogger.log(e);
				}
				
			}
		});
		current_conditions.getChild("temp_c").setStartElementListener(new StartElementListener() {
			public void start(Attributes attrs) {
				try {
					currentC = Float.valueOf(attrs.getValue("data"));
					if (mUseFahrenheit == false){
						mWeather.current.temp = Float.valueOf(attrs.getValue("data"));
					}
				} catch (Exception e) {
					ExceptionLogger.log(e);
				}
			}
		});
		current_conditions.getChild("humidity").setStartElementListener(new StartElementListener() {
			@Override
			public void start(Attributes attrs) {
				try{
					String humidity = attrs.getValue("data");
					// Keeps the first run of digits, so "Humidity: 45%" yields 45.
					Pattern p = Pattern.compile("\\d+"); 
					Matcher m = p.matcher(humidity);
					if(m.find()){
						 mWeather.current.humidity = Integer.parseInt(m.group());
					}
				}catch(Exception e){
					ExceptionLogger.log(e);
				}
			}
		});
		current_conditions.getChild("wind_condition").setStartElementListener(new StartElementListener() {
			@Override
			public void start(Attributes attrs) {
				try{
					String windString = attrs.getValue("data");
					// Drops everything up to the first ":"; the first token is the direction and
					// the first digit run is the speed, so "Wind: N at 9 mph" gives "N" and 9.
					windString = windString.substring(windString.indexOf(":")+1).trim();
					String[] windArray = windString.split(" ");
					mWeather.current.windDirection = windArray[0];
					
					Pattern p = Pattern.compile("\\d+"); 
					Matcher m = p.matcher(windString);
					if(m.find()){
						int windSpeed = Integer.parseInt(m.group());
						if(!Locale.getDefault().getLanguage().equalsIgnoreCase("en")){
							 // For any non-English locale the number is treated as another unit
							 // and converted to mph.
							 windSpeed = WeatherUtil.getUnitInMph(windSpeed);
						}
						 mWeather.current.windSpeed = windSpeed;
					}
				}catch(Exception e){
					ExceptionLogger.log(e);
				}
			}
		});
		
		// Forecast conditions
		mWeather.forecast = new ArrayList<WeatherDay>();
		// Each forecast_conditions start appends a new day, and the child callbacks below always
		// write to the last entry, so they depend on this element starting first.
		forecast_conditions.setStartElementListener(new StartElementListener() {
			public void start(Attributes attrs) {
				mWeather.forecast.add(new WeatherDay());
			}
		});
		forecast_conditions.getChild("day_of_week").setStartElementListener(new StartElementListener() {
			public void start(Attributes attrs) {
				try{
					WeatherDay current = mWeather.forecast.get(mWeather.forecast.size()-1);
					// Only the first day is relabelled, and only at night; dayIndex is then
					// derived from the "tonight" string instead of the feed's day name.
					if((mWeather.forecast.size() == 1) && !mIsDay ) {//Replace today with tonight, if it is night time
						current.dayOfWeek = "tonight";
					} else {
						current.dayOfWeek = attrs.getValue("data");
					}					
					current.dayIndex = WeatherUtil.getIndexOfDayFromDayShortString(current.dayOfWeek);
				} catch(Exception e){
					ExceptionLogger.log(e);
				}
			}
		});
		forecast_conditions.getChild("low").setStartElementListener(new StartElementListener() {
			public void start(Attributes attrs) {
				try{
					WeatherDay current = mWeather.forecast.get(mWeather.forecast.size()-1);
					// The first day's low is stored raw because its unit is unknown until that
					// day's high is read, and it is mirrored into current.
					if(mWeather.forecast.size() == 1) {
						current.tempLow = Float.parseFloat(attrs.getValue("data"));
						mWeather.current.tempLow = current.tempLow;
					} else {
						current.tempLow = getTempInProperUnit(Float.parseFloat(attrs.getValue("data")));
					}
				} catch(Exception e){
					ExceptionLogger.log(e);
				}
			}
		});
		forecast_conditions.getChild("high").setStartElementListener(new StartElementListener() {
			public void start(Attributes attrs) {
				try {
					valueIsInFarenheit = isForecastInFarenheit(currentF, currentC, Float.parseFloat(attrs.getValue("data")));					
					WeatherDay current = mWeather.forecast.get(mWeather.forecast.size()-1);					
					current.tempHigh = getTempInProperUnit(Float.parseFloat(attrs.getValue("data")));
					if(mWeather.forecast.size() == 1) {
						mWeather.current.tempHigh = current.tempHigh;
						// The unit is only known once the high is read, so convert the stored low now
						current.tempLow = getTempInProperUnit(current.tempLow); 
						mWeather.current.tempLow = current.tempLow;
					}
				} catch (Exception e) {
					ExceptionLogger.log(e);
				}
			}
		});
		forecast_conditions.getChild("icon").setStartElementListener(new StartElementListener() {
			public void start(Attributes attrs) {
				try{
					WeatherDay current = mWeather.forecast.get(mWeather.forecast.size()-1);
					String iconSource = attrs.getValue("data").toString();
					// Image description is the image filename
					String description = iconSource.substring(iconSource.lastIndexOf("/") + 1, iconSource.indexOf(".")).replaceAll("_", " ");
					// Only the first day follows the day/night flag; later days always use the day
					// image.
					if(mWeather.forecast.size() == 1) {
						current.awConditionCode = GoogleWeatherImageMapper.getImageMapperFromDescription(description).getImageCode(mIsDay);
					} else {
						current.awConditionCode = GoogleWeatherImageMapper.getImageMapperFromDescription(description).getDayImageCode();
					}					
				}catch(Exception e){
					ExceptionLogger.log(e);
				}
			}
		});
		
		// Parse the XML from Google
		try {
			// A parse failure is logged and the partly filled mWeather is still returned.
			Xml.parse(new ByteArrayInputStream(mXml.getBytes()), Xml.Encoding.UTF_8, xml_api_reply.getContentHandler());
		} catch (Exception e) {
			L.e("Error in parser: %s", e.getMessage());
			ExceptionLogger.log(e);
		}		
		return mWeather;
	}

}
