/*
 * Parses one XML weather document held as a string into a Weather object that holds the current
 * observation and a list of forecast days. parse() builds a tree of Android SAX elements in the NS
 * namespace, hangs listeners on them and runs a single parse, so every field is filled by
 * callbacks while Xml.parse is running. Start listeners read attribute values and end-text
 * listeners read element bodies; hour, minute and am-pm pieces wait in instance fields until their
 * parent element closes. The forecast callbacks read city, zip and the current day, so they depend
 * on the observation block coming before the forecasts block.
 */
package dorrarix.weather.weatherbug;

import android.content.Context;
import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Xml;

import dorrarix.weather.WeatherUtil;
import dorrarix.weather.model.Weather;
import dorrarix.weather.model.WeatherDay;

import java.util.ArrayList;

import org.xml.sax.Attributes;

public class WeatherBugCombinedParser {
	/**
	 * Every element in the tree is matched in this namespace, so elements in any other namespace
	 * reach no listener.
	 */
	public static final String NS = "http://www.aws.com/aws";
	
	private String mXml;
	/**
	 * Used only to look up a city name from the station when the document gives neither zip nor
	 * city.
	 */
	private Context cCtx;
	
	/**
	 * Time pieces come from attributes of separate child elements and are joined when the
	 * enclosing element ends; a piece that never appears is joined as the text "null".
	 */
	private String mObHour;
	private String mObMinute;
	private String mObAmPm;
	private String mSrHour;
	private String mSrMinute;
	private String mSrAmPm;
	private String mSsHour;
	private String mSsMinute;
	private String mSsAmPm;
	
	/**
	 * Stores its inputs only; nothing is parsed until parse() is called.
	 */
	public WeatherBugCombinedParser(Context ctx, String xml) {
		mXml = xml;
		cCtx = ctx;
	}
	
	/**
	 * Each call builds a fresh Weather and element tree, but the time-piece fields are shared and
	 * can carry values left over from an earlier call.
	 */
	public Weather parse() {
		final Weather weather = new Weather();
		final WeatherDay currWeatherDay = new WeatherDay();
		// The document's root must be "weather" in NS for any listener to fire.
		RootElement root = new RootElement(NS, "weather");
		
		Element ob = root.getChild(NS, "ob");
		Element sr = ob.getChild(NS, "sunrise");
		Element ss = ob.getChild(NS, "sunset");
		Element obdate = ob.getChild(NS, "ob-date");
		Element forecasts = root.getChild(NS, "forecasts");
		Element forecast = forecasts.getChild(NS, "forecast");

		weather.source = 0;
		
		// ob
		ob.setEndElementListener(new EndElementListener() {
			// weather.current stays null until the ob element closes; the link prefers a zip, then
			// a city, and otherwise a name that WeatherUtil derives from the station.
			public void end() {
				weather.current = currWeatherDay; 
				if (weather.zip != null && !"".equals(weather.zip))
					weather.current.url = "http://m.weatherbug.com/Location/SearchResults?sectionid=1&search_text=" + weather.zip + "&cid=34";
				else if (weather.city != null && !"".equals(weather.city))
					weather.current.url = "http://m.weatherbug.com/Location/SearchResults?sectionid=1&search_text=" + weather.city + "&cid=34";
				else
					weather.current.url = "http://m.weatherbug.com/Location/SearchResults?sectionid=1&search_text=" + WeatherUtil.getCity(cCtx, weather.station, true) + "&cid=34";
			}
		});
		
		// ob, city-state
		Element cityState = ob.getChild(NS, "city-state");
		cityState.setStartElementListener(new StartElementListener() {
			public void start(Attributes attributes) {
				// getValue gives null for a missing attribute, and an empty zip is also turned
				// into null, so later checks treat both cases the same way.
				weather.zip = attributes.getValue("zip");
				if ("".equals(weather.zip)) {
					weather.zip = null;
				}
			}
		});
		cityState.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				weather.city = body;
			}
		});
		
		// ob, station-id
		ob.getChild(NS, "station-id").setEndTextElementListener(new EndTextElementListener() {			
			public void end(String body) {
				weather.stationId = body;
			}
		});
		
		// ob, station
		ob.getChild(NS, "station").setEndTextElementListener(new EndTextElementListener() {			
			public void end(String body) {
				weather.station = body;
			}
		});
		
		// ob, temp
		ob.getChild(NS, "temp").setEndTextElementListener(new EndTextElementListener() {			
			public void end(String body) {
				// Text that fails to parse is ignored, so the field keeps its default or earlier
				// value; the other numeric fields below do the same.
				try {
					currWeatherDay.temp = Float.parseFloat(body);
				} catch (Exception e) {
				}
			}
		});
				
		// ob, temp-high
		ob.getChild(NS, "temp-high").setEndTextElementListener(new EndTextElementListener() {			
			public void end(String body) {
				try {
					currWeatherDay.tempHigh = Float.parseFloat(body);
				} catch (Exception e) {
				}
			}
		});
						
		// ob, temp-low
		ob.getChild(NS, "temp-low").setEndTextElementListener(new EndTextElementListener() {			
			public void end(String body) {
				try {
					currWeatherDay.tempLow = Float.parseFloat(body);
				} catch (Exception e) {
				}
			}
		});
		
		// ob, short-title (description)
		ob.getChild(NS, "short-title").setEndTextElementListener(new EndTextElementListener() {			
			public void end(String body) {
				currWeatherDay.description = body;
			}
		});
		
		// ob, icon
		Element wbicon = ob.getChild(NS, "icon"); 
		wbicon.setStartElementListener(new StartElementListener() {
			public void start(Attributes attributes) {
				String iconUrl = attributes.getValue("icon");
				currWeatherDay.wbIcon = iconUrl;
				// The condition code is the text between the last "cond" and the last dot, e.g.
				// "x/cond007.gif" gives "007", then 7.
				int start = iconUrl.lastIndexOf("cond");
				int end = iconUrl.lastIndexOf(".");
				String code = iconUrl.substring(start + 4, end);
				// There is no try here: a missing icon attribute or non-numeric code throws, and
				// parse() rethrows it wrapped in RuntimeException.
				currWeatherDay.wbConditionCode = Integer.parseInt(code); 
			}
		});
		
		// ob, wind-speed
		ob.getChild(NS, "wind-speed").setEndTextElementListener(new EndTextElementListener() {			
			public void end(String body) {
				try {
					// Parsed as an int, so decimal text such as "5.5" fails and leaves the field
					// unchanged.
					currWeatherDay.windSpeed = Integer.parseInt(body);
				} catch (Exception e) {
				}
			}
		});
		
		// ob, wind-direction
		ob.getChild(NS, "wind-direction").setEndTextElementListener(new EndTextElementListener() {			
			public void end(String body) {
				currWeatherDay.windDirection = body;
			}
		});
		
		// ob, indoor-temp
		ob.getChild(NS, "indoor-temp").setEndTextElementListener(new EndTextElementListener() {			
			public void end(String body) {
				try {
					currWeatherDay.indoorTemp = Float.parseFloat(body);
				} catch (Exception e) {
				}
			}
		});
		
		// ob, humidity
		ob.getChild(NS, "humidity").setEndTextElementListener(new EndTextElementListener() {			
			public void end(String body) {
				try {
					currWeatherDay.humidity = Integer.parseInt(body);
				} catch (Exception e) {
				}
			}
		});
		
		// ob, dew-point
		ob.getChild(NS, "dew-point").setEndTextElementListener(new EndTextElementListener() {			
			public void end(String body) {
				try {
					currWeatherDay.dewPoint = Float.parseFloat(body);
				} catch (Exception e) {
				}
			}
		});
		
		// ob, pressure
		ob.getChild(NS, "pressure").setEndTextElementListener(new EndTextElementListener() {			
			public void end(String body) {
				try {
					currWeatherDay.pressure = Float.parseFloat(body);
				} catch (Exception e) {
				}
			}
		});
		
		
		// ob, feels-like
		ob.getChild(NS, "feels-like").setEndTextElementListener(new EndTextElementListener() {			
			public void end(String body) {
				try {
					currWeatherDay.feelsLike = Float.parseFloat(body);
				} catch (Exception e) {
				}
			}
		});
		
		//observation time:
		//  ob
		//		ob-date
		//			hour
		//			minute
		//			am-pm
		Element hour = obdate.getChild(NS, "hour");
		hour.setStartElementListener(new StartElementListener() {
			public void start(Attributes attributes) {
				mObHour = attributes.getValue("number");
			}
		});
		Element minute = obdate.getChild(NS, "minute");
		minute.setStartElementListener(new StartElementListener() {
			public void start(Attributes attributes) {
				mObMinute = attributes.getValue("number");
			}
		});
		Element amPm = obdate.getChild(NS, "am-pm");
		amPm.setStartElementListener(new StartElementListener() {
			public void start(Attributes attributes) {
				mObAmPm = attributes.getValue("abbrv");
			}
		});
		obdate.setEndElementListener(new EndElementListener() {
			public void end() {
				// Pieces are joined as given, without padding; hour "3", minute "05" and abbrv
				// "PM" give "3:05 PM".
				currWeatherDay.observationTime = mObHour + ":" + mObMinute + " " + mObAmPm;
			}
		});
		//sunrise (sr)
		Element srhour = sr.getChild(NS, "hour");
		srhour.setStartElementListener(new StartElementListener() {
			public void start(Attributes attributes) {
				mSrHour = attributes.getValue("number");
			}
		});
		Element srminute = sr.getChild(NS, "minute");
		srminute.setStartElementListener(new StartElementListener() {
			public void start(Attributes attributes) {
				mSrMinute = attributes.getValue("number");
			}
		});
		Element sramPm = sr.getChild(NS, "am-pm");
		sramPm.setStartElementListener(new StartElementListener() {
			public void start(Attributes attributes) {
				mSrAmPm = attributes.getValue("abbrv");
			}
		});
		sr.setEndElementListener(new EndElementListener() {
			public void end() {
				// Built the same way as the observation time, from the pieces stored by the
				// sunrise child listeners.
				currWeatherDay.sunrise = mSrHour + ":" + mSrMinute + " " + mSrAmPm;
			}
		});
		//sunset (ss)
		Element sshour = ss.getChild(NS, "hour");
		sshour.setStartElementListener(new StartElementListener() {
			public void start(Attributes attributes) {
				mSsHour = attributes.getValue("number");
			}
		});
		Element ssminute = ss.getChild(NS, "minute");
		ssminute.setStartElementListener(new StartElementListener() {
			public void start(Attributes attributes) {
				mSsMinute = attributes.getValue("number");
			}
		});
		Element ssamPm = ss.getChild(NS, "am-pm");
		ssamPm.setStartElementListener(new StartElementListener() {
			public void start(Attributes attributes) {
				mSsAmPm = attributes.getValue("abbrv");
			}
		});
		ss.setEndElementListener(new EndElementListener() {
			public void end() {
				// Built the same way from the sunset pieces.
				currWeatherDay.sunset = mSsHour + ":" + mSsMinute + " " + mSsAmPm;
			}
		});
		
		// forecast
		forecasts.setStartElementListener(new StartElementListener() {
			public void start(Attributes attributes) {
				// The list is created when the forecasts element opens; the forecast listeners
				// below add to it and read from it, so a forecast element outside forecasts would
				// find no list.
				weather.forecast = new ArrayList<WeatherDay>();
			}
		});
		
		forecast.setStartElementListener(new StartElementListener() {
			public void start(Attributes attributes) {
				// Each forecast element appends a new day, and its children always write to the
				// last day in the list, which is the one still open; its link uses section 3,
				// while the current day's link uses section 1.
				weather.forecast.add(new WeatherDay());
				WeatherDay wd = weather.forecast.get(weather.forecast.size() - 1);
				if (weather.zip != null && !"".equals(weather.zip))
					wd.url = "http://m.weatherbug.com/Location/SearchResults?sectionid=3&search_text=" + weather.zip + "&cid=34";
				else if (weather.city != null && !"".equals(weather.city))
					wd.url = "http://m.weatherbug.com/Location/SearchResults?sectionid=3&search_text=" + weather.city + "&cid=34";
				else
					wd.url = "http://m.weatherbug.com/Location/SearchResults?sectionid=3&search_text=" + WeatherUtil.getCity(cCtx, weather.station, true) + "&cid=34";
			}
		});
		
		forecast.getChild(NS, "title").setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				WeatherDay wd = weather.forecast.get(weather.forecast.size() - 1);
				wd.dayOfWeek = body;
			}
		});
		
		forecast.getChild(NS, "short-title").setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				WeatherDay wd = weather.forecast.get(weather.forecast.size() - 1);
				wd.description = body;
			}
		});
		
		forecast.getChild(NS, "prediction").setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				WeatherDay wd = weather.forecast.get(weather.forecast.size() - 1);
				wd.longDescription = body;
				// Only the first forecast day's prediction is copied to the current day, and this
				// relies on the ob element having already closed so that weather.current is set.
				if (weather.forecast.size() == 1) {
					weather.current.longDescription = wd.longDescription;
				}
			}
		});
		
		forecast.getChild(NS, "hi").setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				WeatherDay wd = weather.forecast.get(weather.forecast.size() - 1);
				// "--" stands for a missing value, and the day takes the current high instead.
				if (body.equals("--")) {
					wd.tempHigh = currWeatherDay.tempHigh;
				} else {
					try {
						wd.tempHigh = Float.parseFloat(body);
						// currWeatherDay is the same object as weather.current, so the first day
						// can raise today's high; e.g. a current high of 70 and a forecast of 74
						// give 74.
						if (weather.forecast.size() == 1 && wd.tempHigh > currWeatherDay.tempHigh)
							currWeatherDay.tempHigh = wd.tempHigh;
					} catch (Exception e) {}
				}
			}
		});
		
		forecast.getChild(NS, "lo").setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				WeatherDay wd = weather.forecast.get(weather.forecast.size() - 1);
				// Same rule as for the high, but the first day can only lower today's low, e.g. 55
				// and 52 give 52.
				if (body.equals("--")) {
					wd.tempLow = currWeatherDay.tempLow;  
				} else {
					try {
						wd.tempLow = Float.parseFloat(body);
						if (weather.forecast.size() == 1 && wd.tempLow < currWeatherDay.tempLow)
							currWeatherDay.tempLow = wd.tempLow;
					} catch (Exception e) {}
				}
			}
		});
		
		forecast.getChild(NS, "icon").setStartElementListener(new StartElementListener() {
			public void start(Attributes attributes) {
				// Uses the same code extraction as the observation icon; a bad value throws and
				// ends the parse.
				WeatherDay wd = weather.forecast.get(weather.forecast.size() - 1);
				String iconUrl = attributes.getValue("icon");
				wd.wbIcon = iconUrl;
				int start = iconUrl.lastIndexOf("cond");
				int end = iconUrl.lastIndexOf(".");
				String code = iconUrl.substring(start + 4, end);
				wd.wbConditionCode = Integer.parseInt(code);
			}
		});
		
		try {
		    // The listeners run synchronously inside this call, so weather is fully populated when
		    // it returns.
		    Xml.parse(mXml, root.getContentHandler());
		} catch (Exception e) {
		    // Parse errors and exceptions from the listeners both reach the caller unchecked,
		    // wrapped in RuntimeException.
		    throw new RuntimeException(e);
		}
		return weather;		
	}

}
