/*
 * Fetches AccuWeather data over HTTP for a coordinate or a location key and hands the results to
 * listener callbacks. getWeather creates the preferences store and then calls getWeatherData,
 * which works on a new thread. That thread resolves a location key, either from the caller or from
 * a geoposition lookup cached in preferences, then requests current weather, parses it, adds
 * alerts for some countries and reports to the listener. searchLocation runs a city search on its
 * own thread. All requests share one pooled HttpClient and a static base URL chosen in the
 * constructor.
 */
package dorrarix.weather.accuweather;

import android.content.Context;
import android.net.NetworkInfo;

import dorrarix.DorrarixAppImpl;
import dorrarix.util.ExceptionLogger;
import dorrarix.util.L;
import dorrarix.util.SharedPrefDataStore;
import dorrarix.util.Util;
import dorrarix.weather.WeatherAPI;
import dorrarix.weather.WeatherRequestListener;
import dorrarix.weather.model.Weather;
import dorrarix.weather.model.WeatherLocation;

import java.net.URLEncoder;
import java.util.ArrayList;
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
import org.json.JSONException;
import org.json.JSONObject;

public class NewAccuweather extends WeatherAPI {
    public static final String PREF_NAME_ACCUWEATHER = "accuweather";
    public static final String PRODUCTION_WEATHER_BASE_URL = "http://api.accuweather.com/";
    public static final String DEVELOPER_WEATHER_BASE_URL = "http://apidev.accuweather.com/";
    public static final String API_KEY = "YOUR_ACCUWEATHER_API_KEY";
    /**
     * Each template is appended to mUrlBase by getUrl and filled by String.format in the order of
     * its %s slots; ALERT_URL, for example, takes the location key and then the API key.
     */
    public static final String ALERT_URL = "alerts/v1/%s.json?apikey=%s&details=true";
    public static final String LOCATION_KEY_URL = "locations/v1/cities/geoposition/search.json?q=%s,%s&apikey=%s";
    public static final String LOCATION_SEARCH_URL = "locations/v1/search?q=%s&apikey=%s";
    public static final String WEATHER_THREE_DAYS_FORECAST = "forecasts/v1/hourly/72hour/%s.json?apikey=%s&language=%s&details=true";
    public static final String WEATHER_DATA_URL = "localweather/v1/%s?apikey=%s&language=%s&details=true";
    /**
     * Milliseconds, used both as the connect timeout and as the socket read timeout.
     */
    public static final int TIMEOUT = 12000;
    /**
     * Preference key for the location-key cache: one string of "lat:lon:key" entries joined by
     * "#", newest first.
     */
    public static final String PREF_KEY_LOCATION_ID = "locationKey";

    /**
     * Assigned only in getWeather, so the cache methods below depend on getWeather having run
     * first on this instance.
     */
    private SharedPrefDataStore mAccuWeatherDataStore;

    private HttpClient mClient;

    /**
     * Static, so the base chosen by any constructor applies to every instance; the constructor
     * only ever switches it to the developer base.
     */
    private static String mUrlBase = PRODUCTION_WEATHER_BASE_URL;

    /**
     * getLanguageCode returns one of these exact strings, or "en".
     */
    public static final String[] SUPPORTED_LANG_CODES = {
            "en", "ar", "bg", "ca", "hr", "cs", "zh-cn", "zh-tw", "zh-hk",
            "zh-sg", "zh", "da", "nl", "et", "ph", "fi", "fr", "de",
            "el", "he", "hi", "hu", "id", "it", "ja", "kk", "ko",
            "lv", "lt", "mk", "ms", "no", "pl", "pt", "ro", "ru", "sr",
            "sk", "sl", "es", "sv", "th", "tr", "uk", "vi"
    };

    /**
     * Builds the single HTTP/1.1 client shared by all requests of this instance and picks the base
     * URL for the app's mode.
     */
    public NewAccuweather() {
        BasicHttpParams params = new BasicHttpParams();
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(params, "ISO-8859-1");
        HttpProtocolParams.setUseExpectContinue(params, false);

        HttpConnectionParams.setTcpNoDelay(params, true);
        HttpConnectionParams.setSocketBufferSize(params, 8192);// 8 * 1024

        /*
         * Set the connection timeout and the default socket timeout (SO_TIMEOUT)
		 * in milliseconds.
		 */
        HttpConnectionParams.setConnectionTimeout(params, TIMEOUT);
        HttpConnectionParams.setSoTimeout(params, TIMEOUT);

        // Register the "http" protocol scheme:
        SchemeRegistry ssr = new SchemeRegistry();
        // Only plain http on port 80 is registered, which matches both base URLs.
        ssr.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        // A thread-safe pool is needed because requests are executed from the worker threads
        // started in getWeatherData and searchLocation.
        ThreadSafeClientConnManager tsc = new ThreadSafeClientConnManager(params, ssr);
        mClient = new DefaultHttpClient(tsc, params);
        if (Util.isInDevelopmentMode(DorrarixAppImpl.getAppContext())) {
            mUrlBase = DEVELOPER_WEATHER_BASE_URL;
        }
    }

    // Hides the API key in URLs that are written to logs
    private static String maskApiKey(String url) {
        return url.replace(API_KEY, "***");
    }

    /**
     * Prepends "cityID:locationKey" to the stored list. When the stored string splits into more
     * than 100 entries, update drops the last and oldest one first, so 101 entries become 100 and
     * the new entry makes 101 again.
     */
    public void addLocationKey(String cityID, String locationKey) {
        String keyArrayAsStr = mAccuWeatherDataStore.getString(PREF_KEY_LOCATION_ID, "");
        if (keyArrayAsStr != "") {
            String[] keyArray = keyArrayAsStr.split("#");
            if (keyArray.length > 100) {
                keyArrayAsStr = update(keyArray);
            }
            // The separator is added only when something was already stored, so a first entry has
            // no leading "#".
            keyArrayAsStr = "#" + keyArrayAsStr;
        }
        mAccuWeatherDataStore.putString(PREF_KEY_LOCATION_ID, cityID + ":" + locationKey + keyArrayAsStr);
    }

    /**
     * Traces: en_US gives "en", zh_TW gives "zh-tw", fr_CA gives "fr", and an unlisted language
     * such as "fa" falls back to "en".
     */
    public String getLanguageCode() {
        String langCode = Locale.getDefault().getLanguage();

        String country = Locale.getDefault().getCountry();
        // Only these four countries add a suffix, which matches the zh-* entries in
        // SUPPORTED_LANG_CODES.
        if (country.equalsIgnoreCase("hk") || country.equalsIgnoreCase("tw") || country.equalsIgnoreCase("cn") || country.equalsIgnoreCase("sg"))
            langCode = langCode + '-' + country.toLowerCase();

        // Java's Locale reports Hebrew and Indonesian by the older codes "iw" and "in"; these and
        // "nb" are mapped to the codes in the supported list.
        if (langCode.equalsIgnoreCase("iw"))
            langCode = "he";
        if (langCode.equalsIgnoreCase("in"))
            langCode = "id";
        if (langCode.equalsIgnoreCase("nb"))
            langCode = "no";
        for (int i = 0; i < SUPPORTED_LANG_CODES.length; i++) {
            if (SUPPORTED_LANG_CODES[i].equals(langCode))
                return langCode;
        }
        langCode = "en";
        return langCode;
    }

    /**
     * Builds the "lat:lon" prefix used by the cache from the string forms of the coordinates.
     */
    public String getLastLocationKey(String lat, String lon) {
        String key = lat + ":" + lon;
        return getLocationKey(key);
    }

    /**
     * Returns the cached key when one exists, otherwise asks the geoposition endpoint and caches
     * its "Key" field. Returns null when the request fails or the status isn't 200, since
     * exceptions are logged rather than thrown.
     */
    public String getLocationKey(Context context, double latitude, double longitude) throws JSONException {
        /* check for last search cache */
        String cacheKey = getLastLocationKey(String.valueOf(latitude), String.valueOf(longitude));
        if (cacheKey == null) {
            try {
                String url = String.format(getUrl(LOCATION_KEY_URL), latitude, longitude, API_KEY);
                HttpGet httpGet = new HttpGet(url);
                L.d("url: %s", maskApiKey(url));
                HttpResponse res = mClient.execute(httpGet);
                if (res.getStatusLine().getStatusCode() == 200) {
                    String responseBody = Util.getHttpResponseBody(res);
                    JSONObject response = new JSONObject(responseBody);
                    saveLastLocationKey(String.valueOf(latitude), String.valueOf(longitude), response.optString("Key"));
                    cacheKey = response.optString("Key");
                } else if (res.getEntity() != null) {
                    // Consuming the body releases the connection back to the pool.
                    res.getEntity().consumeContent();
                }
            } catch (Exception e) {
                ExceptionLogger.log(e);
            }
        }
        return cacheKey;
    }

    /**
     * The parameter is the "lat:lon" string. An entry "40.7:-74.0:12345" splits on ":" into three
     * parts, and index 2 is the key. Matching on the trailing ":" keeps "40.7" from matching an
     * entry that starts "40.71:".
     */
    public String getLocationKey(String locationKey) {
        String keyArrayAsStr = mAccuWeatherDataStore.getString(PREF_KEY_LOCATION_ID, "");
        if (keyArrayAsStr != "") {
            String[] keyArray = keyArrayAsStr.split("#");
            for (String cityID : keyArray) {
                if (cityID.startsWith(locationKey + ":")) {
                    String[] cityKey = cityID.split(":");
                    return cityKey[2];
                }
            }
        }
        return null;
    }

    /**
     * Requests the 72-hour hourly forecast and lets the parser merge it into wd; on any failure wd
     * is returned unchanged.
     */
    public Weather getThreeDaysForecast(Context context, NewAccuWeatherWeatherDataParser parser, Weather wd,
                                        String locationKey) {
        try {
            String url = getUrl(WEATHER_THREE_DAYS_FORECAST);
            url = String.format(url, locationKey, API_KEY, getLanguageCode());
            HttpGet httpGet = new HttpGet(url);

            L.d("url: %s", maskApiKey(url));

            HttpResponse res = mClient.execute(httpGet);
            if (res.getStatusLine().getStatusCode() == 200) {
                String responseBody = Util.getHttpResponseBody(res);
                wd = parser.getHourlyForecast(responseBody, wd);
            } else if (res.getEntity() != null) {
                res.getEntity().consumeContent();
            }
        } catch (Exception e) {
            ExceptionLogger.log(e);
        }
        return wd;
    }

    protected String getUrl(String accuWeatherUrl) {
        return mUrlBase + accuWeatherUrl;
    }

    /**
     * The entry point for weather requests, because it sets up mAccuWeatherDataStore before the
     * key cache is used.
     */
    public void getWeather(final Context context, final double latitude, final double longitude,
                           final String locationKey, final WeatherRequestListener listener) {
        mAccuWeatherDataStore = new SharedPrefDataStore(context, PREF_NAME_ACCUWEATHER);
        getWeatherData(context, latitude, longitude, locationKey, listener);
    }

    /**
     * Same request pattern as the forecast; the parser adds alerts to wd, and wd comes back
     * unchanged when anything fails.
     */
    public Weather getWeatherAlert(Context context, NewAccuWeatherWeatherDataParser parser, Weather wd,
                                   String locationKey) throws JSONException {
        try {
            String url = getUrl(ALERT_URL);
            url = String.format(url, locationKey, API_KEY);
            HttpGet httpget = new HttpGet(url);
            L.d(" %s", maskApiKey(url));
            HttpResponse res = mClient.execute(httpget);
            if (res.getStatusLine().getStatusCode() == 200) {
                String responseBody = Util.getHttpResponseBody(res);
                wd = parser.getWeatherAlert(responseBody, wd);
            } else if (res.getEntity() != null) {
                res.getEntity().consumeContent();
            }
        } catch (Exception e) {
            ExceptionLogger.log(e);
        }
        return wd;
    }

    public void getWeatherData(final Context ctx, final double lat, final double lon, final String locationId,
                               final WeatherRequestListener listener) {
        // All network work runs here, so the listener's onComplete and onError are called on this
        // worker thread, not on the caller's.
        new Thread() {
            @Override
            public void run() {
                String url = "";
                try {
                    if (!Util.isNetworkAvailable(ctx)) {
                        listener.onError(ctx, lat, lon);
                        return;
                    }
                    String locationKey = null;

                    // An id containing "postalCode" is discarded so the key comes from the
                    // coordinates; "cityId:12345" becomes "12345".
                    if (!(locationId != null && locationId.contains("postalCode"))) {
                        locationKey = locationId;
                    }

                    if (locationKey != null && locationKey.contains("cityId:"))
                        locationKey = locationKey.replace("cityId:", "");

                    if (locationKey == null) {
                        locationKey = getLocationKey(ctx, lat, lon);
                    }
                    url = getUrl(WEATHER_DATA_URL);
                    url = String.format(url, locationKey, API_KEY, getLanguageCode());
                    L.d("url: %s", maskApiKey(url));
                    HttpGet httpGet = new HttpGet(url);
                    HttpResponse res = mClient.execute(httpGet);
                    final int code = res.getStatusLine().getStatusCode();

                    if (code == 200) {
                        String responseBody = Util.getHttpResponseBody(res);
                        NewAccuWeatherWeatherDataParser parser = new NewAccuWeatherWeatherDataParser(ctx,
                                responseBody);
                        Weather wd = parser.parse();
                        // Alerts are requested only for the countries isCountryValidForAlert
                        // accepts; a failed alert request still delivers the parsed weather.
                        if (isCountryValidForAlert(wd.country)) {
                            wd = getWeatherAlert(ctx, parser, wd, locationKey);
                        }
                        if (listener != null) {
                            listener.onComplete(ctx, wd);
                        }
                    } else {
                        if (listener != null) {
                            listener.onError(ctx, lat, lon);
                        }
                        logRequestError(maskApiKey(url), code, res);
                    }
                } catch (Exception e) {
                    // url is still "" here if the failure happened before the weather URL was
                    // built.
                    ExceptionLogger.log(e);
                    ExceptionLogger.log("url", maskApiKey(url));
                    NetworkInfo networkInfo = Util.getNetworkInfo(ctx);
                    ExceptionLogger.log("NetworkType", networkInfo == null || !networkInfo.isConnected() ? "No Network"
                            : networkInfo.getTypeName());
                    if (listener != null) {
                        listener.onError(ctx, lat, lon);
                    }
                }
            }
        }.start();
    }

    /**
     * An exact, case-sensitive match against two country names.
     */
    public boolean isCountryValidForAlert(String country) {
        return (country.equals("United States") || country.equals("Canada")) ? true : false;
    }

    public void saveLastLocationKey(String lat, String lon, String configKey) {
        String key = lat + ":" + lon;
        addLocationKey(key, configKey);
    }

    /**
     * onStart is called on the caller's thread before the worker starts; onComplete and onError
     * come from the worker thread.
     */
    public void searchLocation(final Context ctx, final String string,
                               final NewAccuweather.AccuweatherSearchListener listener) {
        if (listener != null) {
            listener.onStart();
        }
        new Thread() {
            @Override
            public void run() {
                try {
                    String url = getUrl(LOCATION_SEARCH_URL);

                    // The query is URL-encoded so that spaces and other reserved characters stay
                    // within the q parameter.
                    url = String.format(url, URLEncoder.encode(string), API_KEY);

                    L.d("url: %s", maskApiKey(url));

                    HttpGet httpGet = new HttpGet(url);
                    HttpResponse res = mClient.execute(httpGet);
                    final int code = res.getStatusLine().getStatusCode();
                    if (code == 200) {
                        String responseBody = Util.getHttpResponseBody(res);

                        NewAccuWeatherLocationParser parser = new NewAccuWeatherLocationParser(responseBody);

                        ArrayList<WeatherLocation> l = parser.parse();
                        if (listener != null) {
                            listener.onComplete(ctx, l);
                        }
                    } else {
                        if (listener != null) {
                            listener.onError();
                        }
                        logRequestError(maskApiKey(url), code, res);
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

    /**
     * Joins every element except the last with "#": ["a","b","c"] gives "a#b", and a one-element
     * or empty array gives "".
     */
    public String update(String[] arr) {
        StringBuilder sb = new StringBuilder();
        if (arr != null && arr.length > 0) {
            for (int i = 0; i < arr.length - 1; i++) {
                sb.append(arr[i]);
                if (i < arr.length - 2) {
                    sb.append("#");
                }
            }
        }
        return sb.toString();
    }

    /**
     * The callbacks for searchLocation, which receives the parsed list of matching locations.
     */
    public static interface AccuweatherSearchListener {
        public void onStart();

        public void onError();

        public void onComplete(Context ctx, ArrayList<WeatherLocation> weatherLocations);

    }

}
