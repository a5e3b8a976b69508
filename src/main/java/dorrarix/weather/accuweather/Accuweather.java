/*
 * Fetches weather data and location search results over HTTP from an AccuWeather widget endpoint,
 * runs each request on its own new thread, and hands the parsed result to a listener. One shared
 * HttpClient, backed by a thread-safe connection manager, serves all of those threads. Request
 * URLs carry a language id derived from the device locale. Weather requests also carry either
 * rounded coordinates or a city id. The completion and error callbacks run on the background
 * thread, not on the caller's thread.
 */
package dorrarix.weather.accuweather;

import android.content.Context;

import dorrarix.util.ExceptionLogger;
import dorrarix.util.L;
import dorrarix.util.Util;
import dorrarix.weather.WeatherPrefsUtil;
import dorrarix.weather.WeatherRequestListener;
import dorrarix.weather.model.Weather;
import dorrarix.weather.model.WeatherLocation;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;

public class Accuweather {
	
	public static final String LOCATION_SEARCH_URL = "http://dorrarix.accu-weather.com/widget/dorrarix/city-find.asp";
	public static final String WEATHER_DATA_URL = "http://dorrarix.accu-weather.com/widget/dorrarix/weather-data.asp?xmlVersion=5";
	
	/**
	 * Milliseconds, used as both the connection timeout and the socket read timeout.
	 */
	public static final int TIMEOUT = 12000;
	
	/**
	 * Built lazily once and shared by all instances through the static field.
	 */
	protected static HashMap<String, Integer> mLangMap;
	
	private HttpClient mClient;
	
	/**
	 * onStart runs on the calling thread before the request starts; onComplete and onError run on
	 * the worker thread.
	 */
	public interface AccuweatherSearchListener {
		public void onStart();
		public void onError();
		public void onComplete(Context ctx, ArrayList<WeatherLocation> locations);
	}
	
	public Accuweather() {		
		// Init client
		BasicHttpParams params = new BasicHttpParams();
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(params, "ISO-8859-1");
		HttpProtocolParams.setUseExpectContinue(params, false);
		HttpConnectionParams.setTcpNoDelay(params, true);
		HttpConnectionParams.setSocketBufferSize(params, 8192);
		HttpConnectionParams.setConnectionTimeout(params, TIMEOUT);
		HttpConnectionParams.setSoTimeout(params, TIMEOUT);

		// Create and initialize scheme registry
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		// Only plain http on port 80 is registered, which matches both endpoint URLs.
		schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));

		// Create manager and httpclient
		ThreadSafeClientConnManager cm = new ThreadSafeClientConnManager(params, schemeRegistry);
		mClient = new DefaultHttpClient(cm, params);
	}
	
	// Map language2 char iso codes to accuweather's ids

	protected HashMap<String, Integer> getLanguageMap() {
		// A key put twice keeps its last value, so "zh-tw" ends up mapped to 14.
		if (mLangMap == null) {
			mLangMap = new HashMap<String, Integer>();
			mLangMap.put("en", 1);

			mLangMap.put("es", 2);

			mLangMap.put("fr", 3);

			mLangMap.put("da", 4);

			mLangMap.put("pt", 5);

			mLangMap.put("nl", 6);

			mLangMap.put("no", 7);

			mLangMap.put("it", 8);

			mLangMap.put("de", 9);

			mLangMap.put("sv", 10);

			mLangMap.put("fi", 11);

			mLangMap.put("zh-tw", 12);

			mLangMap.put("zh", 13);
			mLangMap.put("zh-cn", 13);

			mLangMap.put("zh-tw", 14);

			mLangMap.put("sk", 17);

			mLangMap.put("ro", 18);

			mLangMap.put("cs", 19);

			mLangMap.put("hu", 20);

			mLangMap.put("pl", 21);

			mLangMap.put("ca", 22);

			mLangMap.put("pt-br", 23);

			mLangMap.put("hi", 24);

			mLangMap.put("ru", 25);

			mLangMap.put("ar", 26);

			mLangMap.put("el", 27);

			mLangMap.put("ja", 29);

			mLangMap.put("ko", 30);

			mLangMap.put("tr", 31);

			// Both the newer and the older codes are listed, because Locale.getLanguage() has long
			// reported Hebrew as "iw" and Indonesian as "in".
			mLangMap.put("he", 33);
			mLangMap.put("iw", 33);

			mLangMap.put("sl", 34);

			mLangMap.put("uk", 35);

			mLangMap.put("id", 36);
			mLangMap.put("in", 36);
		}

		return mLangMap;
	}

	/**
	 * Example: a Brazilian Portuguese locale gives "pt-br" and langID=23, a German one gives "de"
	 * and langID=9, and an unlisted language falls back to langID=1.
	 */
	protected String getLanguageParam() {
		String lang = Locale.getDefault().getLanguage();
		String country = Locale.getDefault().getCountry();

		// Different langs for different regions
		if (country.equalsIgnoreCase("br")
				|| country.equalsIgnoreCase("tw") || country.equalsIgnoreCase("cn")) {
			lang += "-" + country;
		}
		lang = lang.toLowerCase();

		// Find the right langId
		Integer langId = null;
		langId = getLanguageMap().get(lang);
		
		if (langId == null) {
			langId = 1; // English is default
		}
		
		return "langID=" + langId;
	}
	
	/**
	 * Thin wrapper that passes the woeid argument on as locationId.
	 */
	public void getWeather(final Context ctx, double latitude, double longitude, String woeid, final WeatherRequestListener listener) {
		getWeatherData(ctx, latitude, longitude, woeid, listener);
	}
	
	// locationId: optional city id, used instead of the coordinates when given
	public void getWeatherData(final Context ctx, final double lat, final double lon, final String locationId, final WeatherRequestListener listener) {
		new Thread() {
			public void run() {
				try {
					// Coordinates are rounded to two decimals, for example 51.5074 becomes
					// 5150.74, rounds to 5151, and yields 51.51.
					String temp = "slat=" + (Math.round(lat * 100.0) / 100.0) + "&slon=" + (Math.round(lon * 100.0) / 100.0);
					String langParam = getLanguageParam();
					temp += "&" + langParam;

					String woeid = null;
					// A bare id gets the cityId: prefix, and one that already contains it is used
					// as given; a null or empty id leaves woeid null, so the coordinates are used.
					if (locationId != null && locationId.length() > 0) {
						if (locationId.contains("cityId:")) {
							woeid = locationId;
						} else {
							woeid = "cityId:" + locationId;
						}
					}

					String url = getWeatherUrl(ctx, temp, woeid);
					url = url.replace("|", "%7C"); // URL escape the pipe characters

					L.d("aw - url: %s", url);
					HttpGet get = new HttpGet(url);
					HttpResponse response = mClient.execute(get);
					// Any status other than 200 is reported as an error, and the response body is
					// discarded without being parsed.
					if (response.getStatusLine().getStatusCode() == 200) {
						String xml = Util.getHttpResponseBody(response);
						AccuWeatherWeatherDataParser parser = new AccuWeatherWeatherDataParser(xml);
						Weather weather = parser.parse();
						
						if (listener != null) {
							listener.onComplete(ctx, weather);
						}
					} else {
						if (response.getEntity() != null) {
							// Consuming the body releases the connection back to the shared
							// manager before the error is reported.
							response.getEntity().consumeContent();
						}
						if (listener != null) {
							listener.onError(ctx, lat, lon);
						}
					}
					
				} catch (Exception e) {
					// Network, parse and listener exceptions all land here, so onError can also
					// follow an exception thrown from onComplete.
					ExceptionLogger.log(e);
					
					if (listener != null) {
						listener.onError(ctx, lat, lon);
					}
					
				}

			}
		}.start();
	}

	/**
	 * Without a city id, the URL carries the coordinate and language string plus the temperature
	 * unit flag; with a city id, it is rebuilt from scratch with location, language and unit, and
	 * the coordinates are dropped.
	 */
	protected String getWeatherUrl(Context ctx, String temp, String woeid) {
		String url = WEATHER_DATA_URL;
		url += "&" + temp + "&metric=" + WeatherPrefsUtil.getIntForTempUnit();

		if (woeid != null && woeid.length() > 0) {
			url = WEATHER_DATA_URL + "&location=" + woeid +
					"&" + getLanguageParam() +
					"&metric=" + WeatherPrefsUtil.getIntForTempUnit();
		}

		return url;
	}
	
	public void searchLocation(final Context ctx, final String locationName, final AccuweatherSearchListener listener) {
		
		if (listener != null) {
			listener.onStart();
		}
		
		new Thread() {
			public void run() {
				try {
					// returnGeoPosition=1 is sent with every search, and the location name is
					// URL-encoded so that spaces and symbols survive in the query string.
					String params = "returnGeoPosition=1";

					params += "&location=" + URLEncoder.encode(locationName);

					String url = LOCATION_SEARCH_URL + "?" + params;
					L.d("Location search URL: %s", url);
					HttpGet get = new HttpGet(url);
					HttpResponse response = mClient.execute(get);
					if (response.getStatusLine().getStatusCode() == 200) {
						String httpResponseBody = Util.getHttpResponseBody(response);
						AccuWeatherLocationParser parser = new AccuWeatherLocationParser(httpResponseBody);
						ArrayList<WeatherLocation> weatherLocations = parser.parse();

						if (listener != null) {
							listener.onComplete(ctx, weatherLocations);
						}
					} else {
						if (response.getEntity() != null) {
							response.getEntity().consumeContent();
						}
						if (listener != null) {
							listener.onError();
						}
					}
				} catch (Exception e) {
					ExceptionLogger.log(e);
					if (listener != null) {
						listener.onError();
					}
				}

			}
		}.start();
	}
	
}
