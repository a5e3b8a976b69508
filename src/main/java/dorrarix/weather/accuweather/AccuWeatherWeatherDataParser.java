/*
 * Turns an AccuWeather-style XML weather document into a Weather object holding current
 * conditions, an optional alert summary and a list of forecast days. The constructor only stores
 * the text. parse() registers android.sax listeners on a tree of expected element paths, then runs
 * one SAX pass in which each listener writes straight into the shared mWeather field. Forecast
 * listeners always write into the last WeatherDay in the list, so they depend on the forecast
 * start listener creating the list and on each day start listener appending an entry first. Values
 * from the first forecast day are also copied into the current conditions.
 */
package dorrarix.weather.accuweather;

import android.net.Uri;
import android.sax.Element;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Xml;

import dorrarix.util.ExceptionLogger;
import dorrarix.util.L;
import dorrarix.weather.model.Weather;
import dorrarix.weather.model.WeatherAlert;
import dorrarix.weather.model.WeatherDay;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xml.sax.Attributes;

public class AccuWeatherWeatherDataParser {

	/**
	 * Document text after the namespace strip; only parse() reads it.
	 */
	private String mXml;
	/**
	 * Result being built during parse(); it is reset at the start of each call and shared by all
	 * the listeners.
	 */
	private Weather mWeather;

	public AccuWeatherWeatherDataParser(String xml) {
		// Strip the default namespace so the elements can be matched by their plain names
		mXml = xml.replace("xmlns=\"http://www.accuweather.com\"", "");
	}

	/**
	 * Runs a single synchronous parse and returns the filled Weather. A bad number in a single
	 * field is logged and leaves that field at its earlier value. A failure in the SAX parse
	 * itself, including any exception a listener does not catch, comes out as a RuntimeException.
	 */
	public Weather parse() {

		mWeather = new Weather();
		// current is created up front, unlike forecast, because the current-conditions listeners
		// write into it without a null check.
		mWeather.current = new WeatherDay();

		RootElement rootElement = new RootElement("adc_database");
		Element cityElement = rootElement.getChild("local");
		Element watchesElement = rootElement.getChild("watchWarningAdvisory");
		Element currentConditionsElement = rootElement.getChild("currentconditions");
		// getChild matches only direct children, so each listener below fires only at its exact
		// path, for example temperature under currentconditions but not temperature inside a
		// forecast day.
		Element forecastElement = rootElement.getChild("forecast");

		// Only day elements directly inside forecast start an entry; the daytime and nighttime
		// details attach to that entry.
		Element dayElement = forecastElement.getChild("day");
		Element dayDetailsElement = dayElement.getChild("daytime");
		Element nightDetailsElement = dayElement.getChild("nighttime");

		mWeather.source = 1;

		cityElement.getChild("city").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				mWeather.city = body;
			}
		});

		cityElement.getChild("country").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				mWeather.country = body;
			}
		});

		// Convert the gmt offset to a "GMT" prefixed offset string
		cityElement.getChild("currentGmtOffset").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				// Worked cases: "-3.5" gives ":30" from 0.5*60 and sign '-', so "GMT-3:30"; "5.75"
				// gives ":45" and, having no sign, "GMT+5:45"; "10" keeps ":00" and gives
				// "GMT+10:00".
				try {
					// Handle the decimal and minute part
					String decimalPart = ":00"; // default
					if (body.contains(".")) {
						decimalPart = body.substring(body.indexOf(".") + 1);
						// Convert the fraction of an hour to minutes, so a 5 is a half hour
						if (decimalPart != null && decimalPart.length() > 0) {
							// The result is rounded to whole minutes and padded to two digits, so
							// "0.1" hours gives 6 and ":06".
							int minutes = Math.round(Float.parseFloat("0." + decimalPart) * 60);
							decimalPart = (minutes < 10 ? ":0" : ":") + minutes;
						}
					}

					// Adjust hour part
					Pattern p = Pattern.compile("(\\d+)");
					Matcher m = p.matcher(body);
					// find() returns the first run of digits, which is the hour whether or not a
					// sign comes first; an empty or digit-free body makes group() or charAt()
					// throw, the catch logs it, and gmtOffset stays unset.
					m.find();
					int hourPart = Integer.parseInt(m.group(1));
					
					// Only the first character is treated as the sign, so a leading '+' or '-' is
					// copied as is.
					char sign = body.charAt(0);
					boolean signIsDigit = false;
					if (sign >= '0' && sign <= '9') {
						signIsDigit = true;
					}
					
					// No leading sign means a positive offset
					String offsetStr = "";
					if (signIsDigit) {
						offsetStr = "+" + hourPart + decimalPart;
					} else {
						offsetStr = "" + sign + hourPart + decimalPart;
					}
					
					mWeather.gmtOffset = "GMT" + offsetStr;
				} catch (Exception e) {
					L.e("e.getMessage(): %s", e.getMessage());
					ExceptionLogger.log(e);
				}
			}
		});

		// 		WATCHES
		watchesElement.setStartElementListener(new StartElementListener() {
			public void start(Attributes attributes) {
				// If numActive is missing or not a number, parseInt throws; this listener has no
				// catch, so the exception ends the whole parse.
				int count = Integer.parseInt(attributes.getValue("numActive"));
				// Both watch listeners create the alert when it is absent, so whichever runs first
				// sets it up.
				if (mWeather.alert == null) {
					mWeather.alert = new WeatherAlert();
				}
				// lastUpdated records when this document was parsed, not a time read from the XML.
				mWeather.alert.lastUpdated = new Date();
				mWeather.alert.supported = true;
				mWeather.alert.count = count;
			}
		});

		watchesElement.getChild("mobileLink").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				if (mWeather.alert == null) {
					mWeather.alert = new WeatherAlert();
				}
				// Characters in the allowed set stay as they are, so the link keeps its scheme,
				// path and query structure; others, such as spaces, are percent-encoded.
				mWeather.alert.url = Uri.encode(body, ":/-.?&=");
			}
		});

		// 		CURRENT CONDITIONS

		currentConditionsElement.getChild("mobileLink").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				mWeather.current.url = Uri.encode(body, ":/-.?&=");
			}
		});

		currentConditionsElement.getChild("observationtime").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				mWeather.current.observationTime = body;
			}
		});

		currentConditionsElement.getChild("temperature").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				try {
					mWeather.current.temp = Float.parseFloat(body);
				} catch (Exception e) {
					ExceptionLogger.log(e);
				}
			}
		});

		currentConditionsElement.getChild("realfeel").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				try {
					mWeather.current.realfeel = Float.parseFloat(body);
				} catch (Exception e) {
					ExceptionLogger.log(e);
				}
			}
		});

		currentConditionsElement.getChild("weathertext").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				mWeather.current.description = body;
			}
		});

		currentConditionsElement.getChild("weathericon").setEndTextElementListener(new EndTextElementListener() {

			@Override
			public void end(String body) {
				try {
					// The current awConditionCode comes only from this element; the daytime
					// weathericon listener never touches current.
					mWeather.current.awConditionCode = Integer.parseInt(body);
				} catch (Exception e) {
					ExceptionLogger.log(e);
				}
			}
		});

		currentConditionsElement.getChild("windspeed").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				try {
					mWeather.current.windSpeed = Integer.parseInt(body);
				} catch (Exception e) {
					ExceptionLogger.log(e);
				}
			}
		});

		currentConditionsElement.getChild("windgusts").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				try {
					mWeather.current.windGusts = Integer.parseInt(body);
				} catch (Exception e) {
					ExceptionLogger.log(e);
				}
			}
		});

		currentConditionsElement.getChild("winddirection").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				mWeather.current.windDirection = body;
			}
		});

		currentConditionsElement.getChild("uvindex").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				mWeather.current.uvIndex = body;
			}
		});

		currentConditionsElement.getChild("precip").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				try {
					mWeather.current.precipitation = Float.parseFloat(body);
				} catch (Exception e) {
					ExceptionLogger.log(e);
				}
			}
		});

		// 		FORECAST 

		forecastElement.setStartElementListener(new StartElementListener() {
			public void start(Attributes attributes) {
				// The list is created only when forecast starts, so a document without a forecast
				// element leaves forecast null.
				mWeather.forecast = new ArrayList<WeatherDay>();
			}
		});

		// Each day element starts a new forecast entry
		dayElement.setStartElementListener(new StartElementListener() {
			public void start(Attributes attributes) {
				// Appending here is what makes size() - 1 in the child listeners point at the day
				// now being read.
				mWeather.forecast.add(new WeatherDay());
			}
		});

		dayElement.getChild("mobileLink").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				WeatherDay weatherDay = mWeather.forecast.get(mWeather.forecast.size() - 1);
				weatherDay.url = Uri.encode(body, ":/-.?&=");
			}
		});

		dayElement.getChild("daycode").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				WeatherDay weatherDay = mWeather.forecast.get(mWeather.forecast.size() - 1);
				// Only the first daycode within a day is kept; later ones in the same day are
				// ignored.
				if (weatherDay.dayOfWeek == null) {
					weatherDay.dayOfWeek = body;

					// size() == 1 means this is the first forecast day, whose values also fill the
					// current conditions.
					if (mWeather.forecast.size() == 1) {
						mWeather.current.dayOfWeek = weatherDay.dayOfWeek;
					}
				}
			}
		});

		dayElement.getChild("obsdate").setEndTextElementListener(new EndTextElementListener() {

			@Override
			public void end(String body) {
				// Derive the day index from obsdate (month/day/year)

				if (body == null || "".equals(body)) {
					return;
				}

				// Expects month/day/year; any other number of parts returns early and leaves
				// dayIndex untouched.
				String arr[] = body.split("/");

				if (arr == null || arr.length != 3) {
					return;
				}

				// A non-numeric part makes valueOf throw, which is logged and leaves dayIndex
				// unset.
				try {
					// The Date constructor takes years since 1900 and a zero-based month, hence
					// the two subtractions; getDay() then gives the weekday, 0 for Sunday through
					// 6 for Saturday, in the device's time zone.
					Date date = new Date((Integer.valueOf(arr[2])) - 1900, Integer.valueOf(arr[0]) - 1, Integer.valueOf(arr[1]));
					WeatherDay weatherDay = mWeather.forecast.get(mWeather.forecast.size() - 1);
					weatherDay.dayIndex = date.getDay();

					if (mWeather.forecast.size() == 1) {
						mWeather.current.dayIndex = weatherDay.dayIndex;
					}
				} catch (Exception e) {
					ExceptionLogger.log(e);
				}
			}
		});

		dayElement.getChild("sunrise").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				WeatherDay weatherDay = mWeather.forecast.get(mWeather.forecast.size() - 1);
				weatherDay.sunrise = body;

				if (mWeather.forecast.size() == 1) {
					mWeather.current.sunrise = weatherDay.sunrise;
				}
			}
		});

		dayElement.getChild("sunset").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				WeatherDay weatherDay = mWeather.forecast.get(mWeather.forecast.size() - 1);
				weatherDay.sunset = body;

				if (mWeather.forecast.size() == 1) {
					mWeather.current.sunset = weatherDay.sunset;
				}
			}
		});

		// Day Details

		dayDetailsElement.getChild("txtshort").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				WeatherDay weatherDay = mWeather.forecast.get(mWeather.forecast.size() - 1);
				weatherDay.description = body;
			}
		});

		dayDetailsElement.getChild("hightemperature").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				WeatherDay weatherDay = mWeather.forecast.get(mWeather.forecast.size() - 1);
				try {
					// If parsing fails, tempHigh keeps its earlier value, and that value is still
					// copied to current below.
					weatherDay.tempHigh = Integer.parseInt(body);
				} catch (Exception e) {
					ExceptionLogger.log(e);
				}

				if (mWeather.forecast.size() == 1) {
					mWeather.current.tempHigh = weatherDay.tempHigh;
				}
			}
		});

		dayDetailsElement.getChild("lowtemperature").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				WeatherDay weatherDay = mWeather.forecast.get(mWeather.forecast.size() - 1);
				try {
					weatherDay.tempLow = Integer.parseInt(body);
				} catch (Exception e) {
					ExceptionLogger.log(e);
				}

				if (mWeather.forecast.size() == 1) {
					mWeather.current.tempLow = weatherDay.tempLow;
				}
			}
		});

		dayDetailsElement.getChild("realfeelhigh").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				WeatherDay weatherDay = mWeather.forecast.get(mWeather.forecast.size() - 1);
				try {
					weatherDay.realfeelHigh = Integer.parseInt(body);
				} catch (Exception e) {
					ExceptionLogger.log(e);
				}

				if (mWeather.forecast.size() == 1) {
					mWeather.current.realfeelHigh = weatherDay.realfeelHigh;
				}
			}
		});

		dayDetailsElement.getChild("realfeellow").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				WeatherDay weatherDay = mWeather.forecast.get(mWeather.forecast.size() - 1);
				try {
					weatherDay.realfeelLow = Integer.parseInt(body);
				} catch (Exception e) {
					ExceptionLogger.log(e);
				}

				if (mWeather.forecast.size() == 1) {
					mWeather.current.realfeelLow = weatherDay.realfeelLow;
				}
			}
		});

		dayDetailsElement.getChild("weathericon").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				// The daytime icon code is not copied into current, which keeps the one from
				// currentconditions.
				WeatherDay weatherDay = mWeather.forecast.get(mWeather.forecast.size() - 1);
				try {
					weatherDay.awConditionCode = Integer.parseInt(body);
				} catch (Exception e) {
					ExceptionLogger.log(e);
				}

			}

		});

		// Night Details

		nightDetailsElement.getChild("txtshort").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				// Night values stay on the forecast day only; none of them are copied to current.
				WeatherDay weatherDay = mWeather.forecast.get(mWeather.forecast.size() - 1);
				weatherDay.nightDescription = body;
			}
		});

		nightDetailsElement.getChild("hightemperature").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				WeatherDay weatherDay = mWeather.forecast.get(mWeather.forecast.size() - 1);
				try {
					weatherDay.nightTempHigh = Integer.parseInt(body);
				} catch (Exception e) {
					ExceptionLogger.log(e);
				}
			}
		});

		nightDetailsElement.getChild("lowtemperature").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				WeatherDay weatherDay = mWeather.forecast.get(mWeather.forecast.size() - 1);
				try {
					weatherDay.nightTempLow = Integer.parseInt(body);
				} catch (Exception e) {
					ExceptionLogger.log(e);
				}
			}
		});

		nightDetailsElement.getChild("weathericon").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				WeatherDay weatherDay = mWeather.forecast.get(mWeather.forecast.size() - 1);
				try {
					weatherDay.nightAwConditionCode = Integer.parseInt(body);
				} catch (Exception e) {
					ExceptionLogger.log(e);
				}
			}
		});

		// Parse

		try {
			// The parse runs on the calling thread and fires the listeners in document order,
			// reading the bytes as UTF-8.
			Xml.parse(new ByteArrayInputStream(mXml.getBytes()), Xml.Encoding.UTF_8, rootElement.getContentHandler());
		} catch (Exception e) {
			// Wrapping makes the failure unchecked, so callers see a RuntimeException carrying the
			// original cause.
			throw new RuntimeException(e);
		}

		// The same object stays in mWeather until the next parse() call replaces it.
		return mWeather;
	}

}
