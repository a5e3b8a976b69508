/*
 * Fetches weather, alert and location-search data from WeatherBug HTTP services and hands results
 * to listener callbacks. Each public fetch method starts a new thread, sends a GET through the
 * single shared HttpClient, and reports through onComplete, onError or onFailure on that worker
 * thread. getWeather goes to getJSONFeed, which builds its URL with getWeatherUrl and parses the
 * body with WeatherBugJSONParser. If that parse throws one of its two parser exceptions,
 * checkLanguage repeats the request once in English before reporting an error. getAlerts and
 * getCombinedFeed build a Weather object the same way, from stored data or parsed XML.
 */
package dorrarix.weather.weatherbug;

import android.content.Context;

import dorrarix.util.ExceptionLogger;
import dorrarix.util.L;
import dorrarix.util.Util;
import dorrarix.weather.WeatherAPI;
import dorrarix.weather.WeatherLocationModelManager;
import dorrarix.weather.WeatherModelManager;
import dorrarix.weather.WeatherPrefsUtil;
import dorrarix.weather.WeatherRequestListener;
import dorrarix.weather.constant.WeatherSource;
import dorrarix.weather.model.Weather;
import dorrarix.weather.model.WeatherAlert;
import dorrarix.weather.model.WeatherDay;
import dorrarix.weather.model.WeatherLocation;

import java.util.Date;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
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
import org.apache.http.protocol.HTTP;
import org.json.JSONObject;

/**
 * Every fetch method returns at once; its result arrives later on a worker thread, so listeners
 * must not assume they run on the caller's thread.
 */
public class WeatherBug extends WeatherAPI {

    public static final String DESKTOP_REFERAL_PARAM = "Zcode=YOUR_PARTNER_CODE";
    public static final String MOBILE_REFERAL_PARAM = "cid=34";
    public static final String API_KEY = "YOUR_WEATHERBUG_API_KEY";
    public static final String JSON_URL = "http://direct.weatherbug.com/DataService/GetData.ashx";
    /**
     * isLanguageSupported matches against this list exactly and case-sensitively. Codes must
     * therefore be in the lowercase form that Locale.getLanguage() returns.
     */
    public static final String[] SUPPORTED_LANG_CODES = new String[] { "en", "fr", "de", "it", "es", "pt", "zh", "ja", "ko", "da", "cs", "nl", "fi", "nb", "sv" };
    public static final String ALERT_URL = "http://direct.weatherbug.com/DataService/GetAlert.ashx";

    /**
     * Built once in the constructor and shared by every request thread started below.
     */
    private HttpClient mClient;

    /**
     * Twelve seconds in milliseconds. It is used for both the connect timeout and the socket read
     * timeout.
     */
    public static final int TIMEOUT = 1000 * 12;

    @SuppressWarnings("deprecation")
    public WeatherBug() {
        // Sets HTTP/1.1, turns off the Expect: 100-continue handshake, disables Nagle's algorithm
        // and uses an 8 KB socket buffer.
        HttpParams httpParams = new BasicHttpParams();
        HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(httpParams, HTTP.ISO_8859_1);
        HttpProtocolParams.setUseExpectContinue(httpParams, false);
        HttpConnectionParams.setTcpNoDelay(httpParams, true);
        HttpConnectionParams.setSocketBufferSize(httpParams, 8192);
        HttpConnectionParams.setConnectionTimeout(httpParams, TIMEOUT);
        HttpConnectionParams.setSoTimeout(httpParams, TIMEOUT);

        // Only the http scheme on port 80 is registered, so this client can reach plain-HTTP URLs
        // only. Every URL constant in this class uses http.
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("http", PlainSocketFactory
                .getSocketFactory(), 80));

        // A thread-safe connection manager is needed because the alert, combined-feed, JSON-feed
        // and location threads may all run requests on mClient at the same time.
        ClientConnectionManager cm = new ThreadSafeClientConnManager(httpParams, schemeRegistry);
        mClient = new DefaultHttpClient(cm, httpParams);
    }

    /**
     * Linear scan using equals. A null code never matches and returns false.
     */
    public static boolean isLanguageSupported(String langCode) {
        for (int i = 0; i < SUPPORTED_LANG_CODES.length; i++) {
            if (SUPPORTED_LANG_CODES[i].equals(langCode))
                return true;
        }
        return false;
    }

    @SuppressWarnings("deprecation")
    public void getAlerts(final Context ctx, final double lat, final double lon, final WeatherRequestListener listener)
    {
        new Thread(){
            public void run(){
                try {
                    // Coordinates are added using Double's string form. For example, lat 40.7 and
                    // lon -74.0 give "&la=40.7&lo=-74.0".
                    String extraParams = "&la=" + lat + "&lo=" + lon;
                    String url = ALERT_URL + "?api_key=" + API_KEY + extraParams;
                    HttpGet httpRequest = new HttpGet(url);
                    HttpResponse resp = mClient.execute(httpRequest);
                    // A non-200 status releases the connection and reports onError.
                    if (resp.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                        String stringResult = Util.getHttpResponseBody(resp);
                        JSONObject data = new JSONObject(stringResult);
                        // Alert data is merged into the stored current weather, or into a new
                        // Weather if none is stored. The merged object is only passed to the
                        // listener; it is not saved here.
                        Weather weather = (new WeatherModelManager()).getCurrentWeather();
                        if (weather == null) {
                            weather = new Weather();
                        }
                        if (weather.alert == null) {
                            weather.alert = new WeatherAlert();
                        }
                        weather.alert.lastUpdated = new Date();
                        // A missing key falls back to "unsupported" and zero alerts. A key holding
                        // the wrong type throws a JSONException, which the catch below turns into
                        // onError.
                        weather.alert.supported =
                                data.has("supportsAlerts") ? data.getBoolean("supportsAlerts") : false;
                        weather.alert.count =
                                data.has("alertCount") ? data.getInt("alertCount") : 0;
                        if (listener != null) {
                            listener.onComplete(ctx, weather);
                        }
                    } else {
                        httpRequest.abort();
                        if (listener != null) {
                            listener.onError(ctx, lat, lon);
                        }
                    }
                } catch (Exception e) {
                    // Any failure, including a timeout or malformed JSON, is logged and reported
                    // to onError with the requested coordinates.
                    ExceptionLogger.log(e);
                    if (listener != null) {
                        listener.onError(ctx, lat, lon);
                    }
                }
            }
        }.start();
    }

    public static final String COMBINED_FEED_URL =
            "http://i.wxbug.net/REST/XML/GetXml.aspx";
    @SuppressWarnings("deprecation")
    public void getCombinedFeed(final Context ctx, final double lat, final double lon, final WeatherRequestListener listener) {
        // Created on the caller's thread before the worker starts. Inside the worker it is used
        // only to read the last manually chosen city.
        final WeatherModelManager wmm = new WeatherModelManager();
        new Thread(){
            public void run(){
                try {
                    // Every extra parameter begins with "&" because it follows the api_key
                    // parameter in the URL.
                    String extraParams = "&RequestType=22&Latitude=" + lat + "&Longitude=" + lon + "&ForecastType=7";
                    String url = COMBINED_FEED_URL + "?api_key=" + API_KEY + extraParams;

                    L.d("wb - url: %s", url);
                    HttpGet httpRequest = new HttpGet(url);
                    HttpResponse resp = mClient.execute(httpRequest);
                    int statusCode = resp.getStatusLine().getStatusCode();
                    if (statusCode == HttpStatus.SC_OK) {
                        String xmlString = Util.getHttpResponseBody(resp);
                        Weather weather = new WeatherBugCombinedParser(ctx, xmlString).parse();
                        // Missing current values are filled in only when the forecast has at least
                        // one day. Day 0 is treated as today.
                        if (weather != null && weather.forecast != null
                                && weather.forecast.size() > 0) {
                            WeatherDay day = weather.forecast.get(0);
                            // 1000 marks a value missing from the current conditions; fall back to today's forecast
                            if (weather.current.temp == WeatherDay.INVALID_TEMP) {
                                // Example: a high of 80 and a low of 60 give a current temp of
                                // 70.0.
                                weather.current.temp = (day.tempHigh + day.tempLow) / 2.0F;
                            }
                            if (weather.current.tempHigh == WeatherDay.INVALID_TEMP) {
                                weather.current.tempHigh = day.tempHigh;
                            }
                            if (weather.current.tempLow == WeatherDay.INVALID_TEMP) {
                                weather.current.tempLow = day.tempLow;
                            }
                            if (weather.current.wbConditionCode == WeatherDay.INVALID_CODE) {
                                // The condition code and the icon are copied together so the two
                                // stay consistent.
                                weather.current.wbConditionCode = day.wbConditionCode;
                                weather.current.wbIcon = day.wbIcon;
                            }
                        }
                        // A blank city is filled from the last manual city only when GPS is off.
                        // With GPS on, the city is left blank.
                        if ((weather.city == null || "".equals(weather.city)) &&
                                !WeatherPrefsUtil.getWeatherEnableGPS())
                        {
                            weather.city = wmm.getLastManualCity();
                        }
                        if (listener != null) {
                            listener.onComplete(ctx, weather);
                        }
                    }
                    else {
                        listener.onError(ctx, lat, lon);
                        logRequestError(url, statusCode, resp);
                    }
                } catch (Exception e) {
                    ExceptionLogger.log(e);
                    if (listener != null) {
                        listener.onError(ctx, lat, lon);
                    }
                }
            }
        }.start();
    }

    @SuppressWarnings("deprecation")
    public void getJSONFeed(final Context ctx, final double latitude, final double longitude, final WeatherLocation wbLocation, final WeatherLocation locationA, final WeatherRequestListener listener)
    {
        // Uses the device language, or "en" when WeatherBug does not support it.
        getJSONFeed(ctx, latitude, longitude, getLanguageCode(),  wbLocation, locationA, listener);
    }

    /**
     * Overload with an explicit language code. checkLanguage calls it with "en" to force an
     * English retry.
     */
    @SuppressWarnings("deprecation")
    public void getJSONFeed(final Context ctx, final double latitude,
            final double longitude, final String languageCode, final WeatherLocation wbLocation,
            final WeatherLocation locationA,
            final WeatherRequestListener listener) {
        new Thread() {
            public void run() {
                try {
                    double curLatitude = latitude;
                    double curLongitude = longitude;
                    // The network check runs before getWeatherUrl, so when offline, the
                    // location-verification side effect in getWeatherUrl does not happen.
                    if (!Util.isNetworkAvailable(ctx)) {
                        listener.onError(ctx, curLatitude, curLongitude);
                        return;
                    }

                    // getWeatherUrl may swap in the coordinates stored on wbLocation. curLatitude
                    // and curLongitude still keep the values passed in.
                    String url = getWeatherUrl(ctx, curLatitude, curLongitude,
                            wbLocation, locationA, languageCode);
                    L.d("wb json feed - url: %s", url);
                    HttpGet httpRequest = new HttpGet(url);
                    HttpResponse resp = mClient.execute(httpRequest);
                    if (resp.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                        String stringResult = Util.getHttpResponseBody(resp);
                        // A body that is exactly an empty weather object (compared ignoring case)
                        // means there is no data. It is reported as an error right away, without
                        // parsing and without the English retry.
                        if (stringResult
                                .equalsIgnoreCase("{\"weather\":{}}")) {
                            if (listener != null) {
                                listener.onError(ctx, curLatitude, curLongitude);
                            }
                            return;
                        }
                        // The parser receives the language code and the coordinates. Its two
                        // checked failure types are handled just below, and both go to
                        // checkLanguage.
                        WeatherBugJSONParser parser = new WeatherBugJSONParser(ctx, stringResult, languageCode, curLatitude, curLongitude);
                        Weather weather = null;
                        try {
                            weather = parser.parse();
                            // Records the coordinates that were passed in, not any coordinates
                            // getWeatherUrl may have taken from wbLocation.
                            weather.latitude = curLatitude;
                            weather.longitude = curLongitude;
                        } catch (WeatherBugJSONParser.EmptyWeatherBugForecast ex) {
                            // The return skips onComplete. checkLanguage either starts an English
                            // retry on a new thread or reports onError itself.
                            checkLanguage(ctx, languageCode, latitude, longitude, wbLocation, locationA, listener, ex);
                            return;
                        } catch (WeatherBugJSONParser.IconIsNull ex) {
                            checkLanguage(ctx, languageCode, latitude, longitude, wbLocation, locationA, listener, ex);
                            return;
                        }
                        if (listener != null) {
                            listener.onComplete(ctx, weather);
                        }
                    } else {
                        httpRequest.abort();
                        if (listener != null) {
                            listener.onError(ctx, curLatitude, curLongitude);
                        }
                    }
                } catch (Exception e) {
                    ExceptionLogger.log(e);
                    if (listener != null) {
                        // Uses the method parameters, which equal curLatitude and curLongitude
                        // because those are never reassigned.
                        listener.onError(ctx, latitude, longitude);
                    }
                }
            }
        }.start();
    }

    /**
     * The retry happens at most once per chain. The English request passes "en", so if it fails
     * the same way, this method takes the else branch: it reports onError and logs the parser
     * exception.
     */
    public void checkLanguage(Context ctx, String languageCode, double latitude, double longitude, WeatherLocation wbLocation, WeatherLocation locationA,
            WeatherRequestListener listener, Exception ex)
    {
        // Retry in English when the localized feed came back unusable
        if (!"en".equals(languageCode)) {
            getJSONFeed(ctx, latitude, longitude, "en", wbLocation, locationA, listener);
        } else {
            if (listener != null) {
                listener.onError(ctx, latitude, longitude);
            }
            ExceptionLogger.log(ex);
        }
    }

    /**
     * Example: on a French device this returns "fr". On a Russian device, "ru" is not in the list,
     * so it returns "en".
     */
    public String getLanguageCode() {
        String languageCode = Locale.getDefault().getLanguage();
        // If language not supported - set default language: "EN"
        if (!isLanguageSupported(languageCode)) {
            languageCode = "en";
        }
        return languageCode;
    }

    /**
     * WeatherAPI entry point. It always uses the JSON feed with the device language.
     */
    public void getWeather(Context context, double latitude, double longitude,
            final WeatherLocation wbLocation,
            final WeatherLocation locationA, WeatherRequestListener listener) {
        getJSONFeed(context, latitude, longitude, wbLocation,
                locationA, listener);
    }

    /**
     * The three %s slots are filled, in order, with the API key, the city name and the country.
     * The language is fixed to English.
     */
    public static final String SEARCH_LOCATION = "http://direct.weatherbug.com/DataService/GetLocationSearch.ashx?api_key=%s&l=en&ci=%s&co=%s";
    public void getWeatherLocation(final Context ctx, final WeatherLocation weatherLocation,
            final WeatherLocationModelManager.WLocationListener listener)
    {
        Thread t = new Thread(
                new Runnable() {
                    public void run() {
                        try {
                            // Spaces are replaced with %20 after formatting; no other characters
                            // are escaped. A null name or country is formatted as the text "null".
                            String url = String.format(SEARCH_LOCATION, API_KEY, weatherLocation.name,
                                    weatherLocation.country).replaceAll(" ", "%20");
                            L.d("WB Locatin search url: %s", url);
                            HttpGet httpRequest = new HttpGet(url);
                            HttpResponse resp = mClient.execute(httpRequest);
                            if (resp.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                                String stringResult = Util.getHttpResponseBody(resp);
                                WeatherBugLocationParser parser = new WeatherBugLocationParser(stringResult);
                                // The state is given to the parser to help pick a match, but it is
                                // not sent in the request.
                                WeatherLocation location = parser.parse(ctx, weatherLocation.name,
                                        weatherLocation.state,
                                        weatherLocation.country);
                                if (location != null) {
                                    L.d("WB Location is: %s", location.name);
                                } else {
                                    L.d("WB Location is null");
                                }

                                // On a 200 response this is called even when the parser returns
                                // null. onFailure is used only for non-200 statuses and
                                // exceptions.
                                listener.onComplete(location, WeatherSource.WeatherBug);
                            } else {
                                httpRequest.abort();
                                listener.onFailure();
                            }
                        } catch (Exception e) {
                            ExceptionLogger.log(e);
                            listener.onFailure();
                        }
                    }
                });
        t.start();
    }

    /**
     * Builds the JSON data-service URL. Non-zero coordinates on weatherLocation replace the passed
     * ones, one axis at a time. For example, a stored lat of 51.5 with a stored lon of 0 gives lat
     * 51.5 and keeps the passed longitude.
     */
    protected String getWeatherUrl(Context context, double latitude,
            double longitude, WeatherLocation weatherLocation,
            WeatherLocation locationA, String languageCode) {
        if (weatherLocation != null) {
            try {
                if (weatherLocation.getLatitude() != 0) {
                    latitude = weatherLocation.getLatitude();
                }
                if (weatherLocation.getLongitude() != 0) {
                    longitude = weatherLocation.getLongitude();
                }
            } catch (Exception e) {
                // If a getter throws, the error is logged and the coordinates keep whatever values
                // they had reached.
                ExceptionLogger.log(e);
            }
        } else {
            // With no stored location, an unverified locationA is verified and saved as a side
            // effect. The URL still uses the coordinates passed in.
            WeatherModelManager manager = new WeatherModelManager();
            if (locationA != null && !locationA.isVerified) {
                manager.verifiyAndSaveWeatherLocationData(locationA);
            }
        }
        // The repeated dt keys, and the ht keys added below, are sent as separate query
        // parameters. The temperature unit is read from preferences each time the URL is built.
        String extraParams = "&dt=l&dt=o&ic=1&dt=f&nf=7&dt=a&la=" + latitude
                + "&lo=" + longitude + "&l=" + languageCode + "&units="
                + WeatherPrefsUtil.getIntForTempUnit();
        String url = JSON_URL + "?api_key=" + API_KEY + extraParams
                +
                "&ih=1&ht=d&ht=t&ht=i&ht=sc&ht=cp&ht=fl&ht=wd&ht=ws&ht=dp&ht=h";
        return url;
    }

    /**
     * Callback for a time zone lookup: onComplete receives the zone string, and onError takes no
     * arguments.
     */
    public interface TimeZoneListener {
        void onComplete(String timezone);

        void onError();
    }

    /**
     * The two %s slots are filled, in order, with latitude and longitude.
     */
    public static final String XML_TIMEZONE_URL =
            "http://i.wxbug.net/REST/SP/getLiveWeatherRSS.aspx?api_key=YOUR_WEATHERBUG_XML_API_KEY&lat=%s&long=%s";
    public static final String XML_API_KEY = "YOUR_WEATHERBUG_XML_API_KEY";

}
