/*
 * Fetches Weather Underground forecasts and location lookups over HTTP and reports results through
 * listener callbacks. A single HttpClient built in the constructor is shared by every request.
 * getWeatherData and getWeatherLocation each start a new thread, so callbacks run on that worker
 * thread and not on the caller's. getWeatherUri picks the forecast URL from the most specific data
 * available and adds a language code from getLanguageCode. Responses with status 200 go to
 * WUnderGroundJSONParser or WUnderGroundLocationParser; other statuses and exceptions go to the
 * listener's error path.
 */
package dorrarix.weather.wunderground;

import android.content.Context;
import android.net.NetworkInfo;

import dorrarix.util.ExceptionLogger;
import dorrarix.util.L;
import dorrarix.util.Util;
import dorrarix.weather.WeatherAPI;
import dorrarix.weather.WeatherLocationModelManager;
import dorrarix.weather.WeatherModelManager;
import dorrarix.weather.WeatherRequestListener;
import dorrarix.weather.constant.WeatherSource;
import dorrarix.weather.model.Weather;
import dorrarix.weather.model.WeatherLocation;

import java.util.HashMap;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class WUnderGround extends WeatherAPI {
	private static final String API_KEY = "YOUR_WUNDERGROUND_API_KEY";
	/**
	 * Milliseconds, used for both the connect timeout and the socket read timeout.
	 */
	public static final int TIMEOUT = 12000;
	private HttpClient mClient;
	/**
	 * Arguments are the API key, then a zip code or place name whose spaces getWeatherLocation
	 * turns into underscores.
	 */
	private static final String SEARCH_LOCATION = "http://api.wunderground.com/api/%s/geolookup/q/%s.json";
	/**
	 * Arguments are the API key, language code, latitude and longitude; one request asks for
	 * alerts, forecast, hourly, conditions and astronomy together.
	 */
	private static final String API_URL = "http://api.wunderground.com/api/%s/alerts/geolookup/forecast10day/hourly/conditions/astronomy/lang:%s/q/%s,%s.json";
	// for a location query path
	private static final String API_URL_ALT = "http://api.wunderground.com/api/%s/alerts/geolookup/forecast10day/hourly/conditions/astronomy/lang:%s%s.json";

	/**
	 * Keyed by lower-case locale language, or language-country for Chinese; values are the
	 * service's own language codes.
	 */
	HashMap<String, String> mLanguageMap;
	

	/**
	 * The client is built once here so that all later requests reuse its pooled connections and
	 * settings.
	 */
	public WUnderGround() {
		initHashMap();
		// instantiate the http client in the constructor
		HttpParams params = new BasicHttpParams();
	    HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
	    HttpProtocolParams.setContentCharset(params, "ISO-8859-1");
	    HttpProtocolParams.setUseExpectContinue(params, false);
	    HttpConnectionParams.setTcpNoDelay(params, true);
	    HttpConnectionParams.setSocketBufferSize(params, 8192);
	    HttpConnectionParams.setConnectionTimeout(params, TIMEOUT);
	    HttpConnectionParams.setSoTimeout(params, TIMEOUT);
	    SchemeRegistry registry = new SchemeRegistry();
        // Only plain http on port 80 is registered, which matches every URL template above.
        registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
	    
        // Requests run on separate threads that all share mClient, so the pool must be
        // thread-safe.
        ThreadSafeClientConnManager manager = new ThreadSafeClientConnManager(params, registry);
		mClient = new DefaultHttpClient(manager, params);
	}
	
	/**
	 * Maps locale language codes to the language codes Weather Underground uses.
	 */
	private void initHashMap() {
		mLanguageMap = new HashMap<String, String>();
		mLanguageMap.put("bg", "BU");
		mLanguageMap.put("zh", "CN");
		mLanguageMap.put("zh-cn", "CN");
		mLanguageMap.put("zh-tw", "TW");
		mLanguageMap.put("hr", "CR");
		mLanguageMap.put("cs", "CZ");
		mLanguageMap.put("da", "DK");
		mLanguageMap.put("gl", "GZ");
		mLanguageMap.put("de", "DL");
		mLanguageMap.put("el", "GR");
		mLanguageMap.put("he", "IL");
		mLanguageMap.put("ja", "JP");
		mLanguageMap.put("ko", "KR");
		mLanguageMap.put("pt", "BR");
		mLanguageMap.put("es", "SP");
		mLanguageMap.put("sw", "SI");
		mLanguageMap.put("sv", "SW");
		mLanguageMap.put("uk", "UA");
		mLanguageMap.put("vi", "VU");
		mLanguageMap.put("wo", "SN");
		mLanguageMap.put("yi", "JI");
		mLanguageMap.put("nb", "NO");
	}
	
	/**
	 * For example, locale zh_TW gives key "zh-tw" and returns "TW", while fr_FR is not in the map
	 * and returns "FR".
	 */
	public String getLanguageCode() {
		String key = Locale.getDefault().getLanguage();
		String cn = Locale.getDefault().getCountry();
		// Only Taiwan and mainland China get the country appended, because only they need
		// different codes for the same language.
		if(cn.equalsIgnoreCase("tw") || cn.equalsIgnoreCase("cn")) {
			key = key + "-" + cn.toLowerCase(); 
		}
		if(mLanguageMap.containsKey(key)) {
			return mLanguageMap.get(key);
		} else {
			return key.toUpperCase();
		}		
	}

	/**
	 * Returns at once; the request, parsing and listener callback all happen on the new thread.
	 */
	public void getWeatherData(final Context ctx, final double latitude, final double longitude,
			final WeatherLocation wuLocaion, final WeatherLocation location,
			final WeatherRequestListener listener) {
		Thread workThread = new Thread() {
			public void run() {
				String request = null;
				
				// With no network, the error is reported without building a URL or sending a
				// request.
				if(!Util.isNetworkAvailable(ctx)) {
					listener.onError(ctx, latitude, longitude);
				} else {
					request = getWeatherUri(ctx, wuLocaion, location, latitude, longitude);
					try {
						L.d("url: %s", request);
						HttpGet method = new HttpGet(request);						
						HttpResponse resp = mClient.execute(method);
						
						StatusLine statusLine = resp.getStatusLine();
						int statusCode = statusLine.getStatusCode();
						if (statusCode == 200) {
							
							// The body is read only on status 200 and is then parsed into a
							// Weather passed to onComplete.
							String json = Util.getHttpResponseBody(resp);
							
							WUnderGroundJSONParser parser = new WUnderGroundJSONParser(ctx, json);
							
							Weather weather = parser.parse(ctx);
							if (listener != null) {
								listener.onComplete(ctx, weather);
							}
						} else {
							if (listener != null) {
								listener.onError(ctx, latitude, longitude);
							}
							// Logged after the listener is told, so a slow log call does not delay
							// the error callback.
							logRequestError(request, statusCode, resp);
						}		
					} catch (Exception e) {
						// Exceptions from the request, reading the body or parsing all end here;
						// the URL and the connection type are logged to help trace the failure.
						L.d("Error in Underground data: %s", e.getMessage());
						listener.onError(ctx, latitude, longitude);
						
						ExceptionLogger.log("url", request);
						
						NetworkInfo net = Util.getNetworkInfo(ctx);
						String netType = "No Network";
						// A null or disconnected network is logged as "No Network"; otherwise the
						// connection type name is logged.
						if (net!= null && net.isConnected())
							netType = net.getTypeName();
						ExceptionLogger.log("NetworkType", netType);
						ExceptionLogger.log(e);
					}
					
				}
			}
		};
		workThread.start();
	}

	/**
	 * Looks up a location by zip code or name on a new thread and reports it with
	 * WeatherSource.WUnderground, or calls onFailure.
	 */
	public void getWeatherLocation(final Context ctx,
			final WeatherLocation wlocation, final WeatherLocationModelManager.WLocationListener listener) {
		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					String url = "";
					// A non-empty zip code takes precedence over the name.
					if(wlocation.zipCode != null && wlocation.zipCode.length() > 0) {
						url = String.format(SEARCH_LOCATION, API_KEY, wlocation.zipCode);
					} else {
						url = String.format(SEARCH_LOCATION, API_KEY, wlocation.name);
						}
					// Spaces become underscores across the whole URL, so "New York" is sent as
					// "New_York".
					url = url.replaceAll(" ", "_");
					HttpGet method = new HttpGet(url);
					L.d("WU Locatin search url: %s", url);
					HttpResponse resp = mClient.execute(method);
					StatusLine statusLine = resp.getStatusLine();
					int statusCode = statusLine.getStatusCode();
					if (statusCode == 200) {
						
						String json = Util.getHttpResponseBody(resp);
						WUnderGroundLocationParser parser = new WUnderGroundLocationParser(ctx, json);
						WeatherLocation location = parser.parse(wlocation.name, wlocation.state, wlocation.country);
						if(location != null) {
							L.d("WU Location - location.name: %s, location.latitude: %s, location.longitude: %s", 
									location.name, location.latitude, location.longitude);
							// The state from the request is copied onto the result and replaces
							// whatever the parser set.
							location.state = wlocation.state;
						} else {
							L.d("WU Location is null");
						}
						// onComplete is called even when parsing found nothing, so listeners must
						// accept a null location.
						listener.onComplete(location, WeatherSource.WUnderground);						
					} else {
						if (resp.getEntity() != null) {
							// Reading the unused body lets its connection go back to the pool
							// before the failure is reported.
							resp.getEntity().consumeContent();
						}
						listener.onFailure();	
					}
				} catch (Exception e) {
					// Any exception, such as a null wlocation or a network error, ends in
					// onFailure.
					ExceptionLogger.log(e);
					listener.onFailure();
				}
				
			}
			
		});
		
		thread.start();
	}
	
	/**
	 * Builds the weather request URL, preferring the location's query path,
	 * then its coordinates, then the given latitude and longitude.
	 */
	protected String getWeatherUri(Context context, WeatherLocation location,
			WeatherLocation locationVerified, double lat, double lon) {
		// Starts with the given coordinates, so the URL still holds them if neither branch below
		// replaces it or an exception is thrown.
		String url = String.format(API_URL, 
				API_KEY, getLanguageCode(), lat, lon);
		try {
			if(location != null && location.l != null && location.l.length() > 0) {
				// location.l is joined directly to the language code, so it must supply its own
				// path separator.
				url = String.format(API_URL_ALT, 
						API_KEY, getLanguageCode(), location.l);	
			} else {
				// Stored coordinates are used only when both strings are non-null and non-empty.
				if(location != null && location.latitude != null && location.longitude != null 
						&& location.latitude.length() > 0 && location.longitude.length() > 0) {
					url = String.format(API_URL, 
							API_KEY, getLanguageCode(), location.latitude, location.longitude);
				}
			}
			
			// Verification runs only when no location was given and locationVerified has not yet
			// been verified; it does not change the URL returned.
			if(location == null && locationVerified != null 
					&& locationVerified.isVerified == false) {
				// Obtain real lat long for verifying
				WeatherModelManager modelManager = new WeatherModelManager();
				modelManager.verifiyAndSaveWeatherLocationData(locationVerified);
			}
		} catch (Exception e) {
			// Errors are logged and the URL built so far is still returned.
			ExceptionLogger.log(e);
		}
		return url;
	}

}
