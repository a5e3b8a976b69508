/*
 * Fetches current weather, a daily forecast, an hourly forecast and location matches from the
 * OpenWeatherMap web service, all through one pooled HTTP client built in the constructor.
 * getWeatherData runs on its own thread and picks a city-id or lat/lon query. It fetches current
 * weather, then passes the same parser, Weather object and query string through getForecast and
 * getHourlyForecast before notifying the listener. getWeatherLocation also runs on a new thread,
 * searches by name, state and country code, and keeps the result only when its name and country
 * code match the request. Errors are logged and reported through listener callbacks, not thrown.
 */
package dorrarix.weather.openweathermap;

import android.content.Context;

import dorrarix.util.ExceptionLogger;
import dorrarix.util.L;
import dorrarix.util.Util;
import dorrarix.weather.WeatherAPI;
import dorrarix.weather.WeatherLocationModelManager;
import dorrarix.weather.WeatherRequestListener;
import dorrarix.weather.constant.WeatherSource;
import dorrarix.weather.model.Weather;
import dorrarix.weather.model.WeatherLocation;

import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * Impolementation of getWeather and getLocation for Open WeatherMap
 * 
 */
public class OpenWeatherMap extends WeatherAPI {

	protected static final String API_KEY = "YOUR_OPENWEATHERMAP_API_KEY";
	protected static final String BASE_URL = "http://api.openweathermap.org/data/2.5";
	protected static final String WEATHER_URL = BASE_URL
			+ "/weather?APPID=%s&mode=json&lang=%s&%s";
	protected static final String LOCATION_SEARCH_URL = BASE_URL
			+ "/find?APPID=%s&mode=json&%s";
	/**
	 * getLanguageCode returns only a value from this list and falls back to "en" for anything
	 * else.
	 */
	public static final String[] SUPPORTED_LANG_CODES = { "en", "ru", "it",
			"sp", "ua", "de", "pt", "ro", "pl", "fi", "nl", "fr", "bg", "se",
			"zh_tw", "zh_cn", "tr" };
	// weather 10 day forcetest

	protected static final String FORECAST_BASE = BASE_URL + "/forecast";
	protected static final String FORECAST_HOURLY = FORECAST_BASE
			+ "?APPID=%s&mode=json&lang=%s&%s";

	/**
	 * Asks for ten days through the cnt parameter; the other placeholders are the key, language
	 * and query string, in that order.
	 */
	protected static final String FORECAST_DAILY = FORECAST_BASE
			+ "/daily?APPID=%s&mode=json&cnt=10&lang=%s&%s";
	
	/**
	 * Shared by every request, including those on background threads; the thread-safe connection
	 * manager set up in the constructor lets them run at the same time.
	 */
	protected HttpClient mClient;

	/**
	 * Milliseconds, used for both connecting and waiting for data, so each phase of one request
	 * can block up to 12 seconds.
	 */
	protected static final int TIMEOUT = 12000;

	/**
	 * Constructor.
	 */
	public OpenWeatherMap() {
		super();
		HttpParams params = new BasicHttpParams();

		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(params, "ISO-8859-1");
		HttpProtocolParams.setUseExpectContinue(params, false);
		HttpConnectionParams.setTcpNoDelay(params, true);

		HttpConnectionParams.setSocketBufferSize(params, 8192);

		// Set the timeout in milliseconds until a connection is established.
		HttpConnectionParams.setConnectionTimeout(params, TIMEOUT);

		// Set the default socket timeout (SO_TIMEOUT)
		// in milliseconds which is the timeout for waiting for data.
		HttpConnectionParams.setSoTimeout(params, TIMEOUT);

		SchemeRegistry schemeRegistry = new SchemeRegistry();
		// Only the plain http scheme on port 80 is registered; HttpClient cannot resolve a URL
		// with any other scheme through this registry.
		schemeRegistry.register(new Scheme("http", PlainSocketFactory
				.getSocketFactory(), 80));

		ClientConnectionManager ccm = new ThreadSafeClientConnManager(params,
				schemeRegistry);

		mClient = new DefaultHttpClient(ccm, params);
	}
	
	/**
	 * Synchronous: it runs on the caller's thread. On a non-200 status or an exception it returns
	 * the incoming weather unchanged, so a failed forecast keeps the current conditions already
	 * parsed.
	 */
	public Weather getForecast(Context ctx, OpenWeatherMapDataParser parser, Weather weather, String paramString) {
		
		try {
			 String url = String.format(FORECAST_DAILY,
			 API_KEY,
			 this.getLanguageCode(),
			 paramString
			 );
			 HttpGet get = new HttpGet(url);
			 L.d("url: %s", url);
			 HttpResponse response = mClient.execute(get);

			 int status = response.getStatusLine().getStatusCode();

			 if (status == 200) {		        
					 String responseData = Util.getHttpResponseBody(response);					 
					 weather = parser.parseForecast(responseData, weather);
			 } else if (response.getEntity() != null) {
				 // Consuming the unread body lets the pooled connection be released and reused.
				 response.getEntity().consumeContent();
			 }
		} catch (Exception e) {
			ExceptionLogger.log(e);
		}
		return weather;
	}
	

	/**
	 * Same flow and fallback as getForecast, but uses the hourly endpoint and the parser's
	 * parseHour.
	 */
	public Weather getHourlyForecast(Context ctx, OpenWeatherMapDataParser parser, Weather weather, String paramString) {
		
		try {
			 String url = String.format(FORECAST_HOURLY,
			 API_KEY,
			 this.getLanguageCode(),					
			 paramString
			 );
			 HttpGet get = new HttpGet(url);
			 L.d("url: %s", url);
			 HttpResponse response = mClient.execute(get);

			 int status = response.getStatusLine().getStatusCode();

			 if (status == 200) {					 
					 String responseData = Util.getHttpResponseBody(response);
					 weather = parser.parseHour(responseData, weather);					 
			 } else if (response.getEntity() != null) {
				 response.getEntity().consumeContent();
			 }
		} catch (Exception e) {
			ExceptionLogger.log(e);
		}
		return weather;
	}

	/**
	 * Maps the device locale to a service code. Examples: es_ES gives "sp"; zh_TW gives "zh_tw";
	 * en_CN gives "en_cn", which is not in the list, so "en" is returned.
	 */
	public String getLanguageCode() {
		String lang = Locale.getDefault().getLanguage();
		String country = Locale.getDefault().getCountry();

		// The service uses its own codes for Spanish, Ukrainian and Swedish.
		if (lang.equals("es")) {
			lang = "sp";
		} else if (lang.equals("uk")) {
			lang = "ua";
		} else if (lang.equals("sv")) {
			lang = "se";
		}

		// The suffix is added whatever the language, so only zh pairs with TW or CN survive the
		// list check.
		if (country.equalsIgnoreCase("tw")
				|| country.equalsIgnoreCase("cn")) {
			lang += "_" + country.toLowerCase();
		}

		for (int i = 0; i < SUPPORTED_LANG_CODES.length; i++) {
			if (SUPPORTED_LANG_CODES[i].equals(lang)) {
				return lang;
			}
		}

		return "en";
	}

	/**
	 * Gets the weather data from Open WeatherMap.
	 */
	public void getWeather(Context ctx, double lat, double lon, WeatherLocation location, WeatherLocation wcomLocation, WeatherRequestListener listener) {

		getWeatherData(ctx, lat, lon, location, wcomLocation, listener);

	}

	/**
	 * This get the location from Open WeatherMap.
	 */
	public void getWeatherLocation(final Context ctx, final WeatherLocation wlocation,
			final WeatherLocationModelManager.WLocationListener listener) {
		// The search and all listener callbacks run on this new thread, not the caller's.
		new Thread(new Runnable() {
			public void run() {
				try {
					String urlParam = "q=" + wlocation.name;
					if (wlocation.state != null && wlocation.state.length()>0){
						urlParam +=","+wlocation.state;
					}
					// If country code in OpenWeatherMap is available add it in
					if (wlocation.countryCode != null  && wlocation.countryCode.length()>0){
						urlParam += ","+ wlocation.countryCode;
					}					

					// Only spaces are encoded as %20; other characters in the name, state or
					// country code pass through unchanged.
					String url = String.format(LOCATION_SEARCH_URL,
							API_KEY, urlParam).replaceAll(
							" ", "%20");
					L.d("OW Locatin search url: %s", url);
					HttpGet get = new HttpGet(url);
					HttpResponse response = mClient.execute(get);
					int status = response.getStatusLine().getStatusCode();

					if (status == 200) {
						String responseData = Util
								.getHttpResponseBody(response);

						OpenWeatherMapDataParser parser = new OpenWeatherMapDataParser(ctx, wlocation);
						WeatherLocation owLocation = parser.parseLocation(ctx,
								responseData, wlocation.name);						
						if (owLocation != null)
						{
							// A request without a country code matches only a result without one.
							boolean sameCountry = wlocation.countryCode == null ? owLocation.countryCode == null : wlocation.countryCode.equals(owLocation.countryCode);
							L.d("OW Location is: %s, country:%s condition:%s", owLocation.name, owLocation.countryCode, wlocation.name.equals(owLocation.name) && sameCountry);
							// State is copied from the request because it is carried over into the
							// returned location.
							owLocation.state = wlocation.state;
							// A mismatch is reported as a null location through onComplete, not
							// onFailure. Example: a request for Paris with code FR that returns
							// Paris with code US yields null.
							if (wlocation.name.equals(owLocation.name) == false || sameCountry == false)
							{
								owLocation = null;
							}
						}
						else
						{
							L.d("OW Location is null");
						}
						// owLocation may be null here, either because nothing parsed or because
						// the match check rejected it.
						listener.onComplete(owLocation, WeatherSource.OpenWeather);
					}
					else{
						if (response.getEntity() != null) {
							response.getEntity().consumeContent();
						}
						listener.onFailure();
					}

				} catch (Exception e) {					
					ExceptionLogger.log(e);
					listener.onFailure();					
				}
			}
		}).start();

	}

	/**
	 * Builds the query with one rule: cityId "123" gives "id=123" unless the reference location
	 * has a null or empty country code. In that case, or without a cityId, it uses lat/lon, e.g.
	 * "lat=51.5&lon=-0.1".
	 */
	public void getWeatherData(final Context ctx, final double lat, final double lon, final WeatherLocation location, final WeatherLocation countryReferenceLocation,
			final WeatherRequestListener listener) {
		Thread t = new Thread() {
			@Override
			public void run() {
				try {

					String paramString = null;

					if (location != null && location.cityId != null) {
						paramString = "id=" + location.cityId;
					}

					// A null reference location keeps the city-id query; only a present one
					// lacking a country code forces coordinates.
					if (countryReferenceLocation != null
							&& (countryReferenceLocation.countryCode == null || countryReferenceLocation.countryCode
									.length() == 0)) {
						paramString = null;
					}

					if (paramString == null) {
						paramString = "lat=" + lat + "&lon=" + lon;
					}

					String url = String.format(WEATHER_URL,
							API_KEY,
							getLanguageCode(), paramString);

					L.d("url: %s", url);
					HttpGet get = new HttpGet(url);
					HttpResponse response = mClient.execute(get);

					int status = response.getStatusLine().getStatusCode();

					if (status == 200) {
						String responseData = Util
								.getHttpResponseBody(response);

						// The parser receives the reference location, not the location used to
						// build the query.
						OpenWeatherMapDataParser parser = new OpenWeatherMapDataParser(
								ctx, countryReferenceLocation);
						// The forecast steps below reuse this parser and paramString, so they
						// query the same place as the current weather.
						Weather weather = parser.parseWeather(responseData);
						
						// Get 10 day forecase			
						weather = getForecast(ctx, parser, weather, paramString);						
						// Get hourly forecase			
						weather = getHourlyForecast(ctx, parser, weather, paramString);
						// Listener is optional here, unlike in getWeatherLocation, where it is
						// called without a null check.
						if (listener != null) {
							listener.onComplete(ctx, weather);
						}
					} else {
						if (listener != null) {
							listener.onError(ctx, lat, lon);
						}
						logRequestError(url, status, response);
						L.e("status code:%s", status);
					}
				} catch (Exception e) {
					ExceptionLogger.log(e);
					if (listener != null) {
						listener.onError(ctx, lat, lon);
					}
				}
			}
		};
		t.start();
	}
}
