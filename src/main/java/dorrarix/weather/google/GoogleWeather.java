/*
 * Fetches current conditions and a forecast for a coordinate pair. It reverse-geocodes the point
 * into a place string and requests the weather feed for that place on a new thread. It then
 * computes the local sunrise and sunset to decide day or night, and hands the body to
 * GoogleWeatherDataParser. The parsed Weather, with sunrise, sunset and a browser link added, goes
 * to the listener, or onError is called. One HttpClient built in the constructor is shared by
 * every request.
 */
package dorrarix.weather.google;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.text.format.DateFormat;

import dorrarix.util.ExceptionLogger;
import dorrarix.util.L;
import dorrarix.util.Util;
import dorrarix.weather.SunriseSunset;
import dorrarix.weather.WeatherModelManager;
import dorrarix.weather.WeatherPrefsUtil;
import dorrarix.weather.WeatherRequestListener;
import dorrarix.weather.model.Weather;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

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

public class GoogleWeather {
	
	private static final String API_URL			= "http://www.google.com/ig/api?weather=";
	private static final String BROWSER_URL		= "https://www.google.com/search?q=Weather+";
	private static final String TIME_FORMAT		= "h:mm AA";
	
	/**
	 * Used for both the connection timeout and the socket read timeout, so a stalled request gives
	 * up after 12 seconds at each stage.
	 */
	public static final int  TIMEOUT								= 12 * 1000; //TIMEOUT in MS
	
	// Variables
	private HttpClient client;
	/**
	 * Created lazily in getWeatherData on the calling thread, then read on the worker thread for
	 * the location's UTC offset.
	 */
	private WeatherModelManager modelManager;
	private SunriseSunset sunriseSunset;
	
	
	/**
	 * Builds an HTTP/1.1 client with ISO-8859-1 as the default content charset, no
	 * Expect-Continue, and 12-second timeouts. Only the http scheme on port 80 is registered; that
	 * covers API_URL, while BROWSER_URL is only handed out as a string.
	 */
	public GoogleWeather(){
		BasicHttpParams params = new BasicHttpParams();
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(params, "ISO-8859-1");
        HttpProtocolParams.setUseExpectContinue(params, false);
        HttpConnectionParams.setTcpNoDelay(params, true);
        HttpConnectionParams.setSocketBufferSize(params, 8192);
        HttpConnectionParams.setConnectionTimeout(params, TIMEOUT);
        HttpConnectionParams.setSoTimeout(params, TIMEOUT);
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		ThreadSafeClientConnManager tm = new ThreadSafeClientConnManager(params, schemeRegistry);
		this.client = new DefaultHttpClient(tm, params);
		
		this.sunriseSunset = new SunriseSunset();
	}
	
	/**
	 * Shifts the date in place so that its local rendering shows the wall-clock time at a zone of
	 * the given minute offset. For example, offset 60 on a device with raw offset -5h and no DST
	 * gives 3,600,000 - (-18,000,000) = 21,600,000, so six hours are added. An offset of 0 returns
	 * the date unchanged, and a null offset throws on unboxing.
	 */
	private Date addOffsetToDate(Date date, Integer offset) {
		TimeZone timezone = TimeZone.getDefault();
		if (offset != 0) {				
			// Take offset, get difference from local time
			Integer offsetTotal = ((offset * 60 * 1000) - timezone.getRawOffset());
			// If it's daylight savings, subtract the DST
			if (timezone.useDaylightTime() && timezone.inDaylightTime(new Date())) {
				offsetTotal -=  timezone.getDSTSavings();
			}
			// Add to current time
			date.setTime(date.getTime() + offsetTotal);
		}
		return date;
	}
	
	
	/**
	 * Builds a comma-joined place name from the first reverse-geocoding result, in the order
	 * sublocality, locality, admin area, country, skipping null parts. It returns an empty string
	 * when there is no result or on IOException. A trailing comma remains if the country is null.
	 */
	private String getGoogleSearchAddressLocation(Context context, double latitude, double longitude){

		StringBuilder geoLocation = new StringBuilder();
        Geocoder geoCoder = new Geocoder(context);
        try {
            List<Address> addrList = geoCoder.getFromLocation(latitude, longitude, 1);
            if (addrList != null && addrList.size() > 0){
            	Address addr = addrList.get(0);
	            if(addr.getSubLocality() != null){
	            	geoLocation.append(addr.getSubLocality()).append(",");
	        		L.d("Sublocality -  addr.getSubLocality(): %s", addr.getSubLocality());
	            }
	        	if(addr.getLocality() != null){
	        		geoLocation.append(addr.getLocality()).append(",");
	        		L.d("Locality - addr.getLocality(): %s", addr.getLocality());
	        	}
	        	if(addr.getAdminArea() != null){
	        		geoLocation.append(addr.getAdminArea()).append(",");
	        		L.d("State - addr.getAdminArea(): %s", addr.getAdminArea());
	        	}
	        	 if(addr.getCountryName() != null){
	        		 geoLocation.append(addr.getCountryName());
	        		 L.d("Country - addr.getCountryName(): %s", addr.getCountryName());
	        	  }
            }
        } catch (IOException e) {
        	L.e("Error Getting Location: %s", e.getMessage());
        	ExceptionLogger.log(e);
        }
		
        return geoLocation.toString();
	}

	
	/**
	 * Looks up the address of the given coordinates, fetches the Google weather data
	 * on a background thread, parses it and reports it to the listener
	 */
	public void getWeatherData(final Context ctx,
			final double lat, final double lon,
			final WeatherRequestListener listener){
		L.d("Google - lat: %s / lon: %s", lat, lon);
		// Not synchronized, so overlapping first calls from different threads could each create a
		// manager.
		if (modelManager == null) {
			modelManager = new WeatherModelManager();
		}
		
		// Listener callbacks run on this worker thread, not on the caller's thread.
		Thread googleDataThread = new Thread (){
			
			// All failures are logged here; the listener gets onError for a non-200 status
			// and for an exception.
			public void run(){
				try{
					StringBuilder urlBuilder = new StringBuilder();
					// Encoded URL parameters
					StringBuilder urlParams = new StringBuilder();
					// Only the place string is URL-encoded; "&hl=" and the language code are
					// appended raw.
					urlParams.append(URLEncoder.encode(getGoogleSearchAddressLocation(ctx, lat, lon), "utf-8"));
			    	urlParams.append("&hl=");
			    	urlParams.append(Locale.getDefault().getLanguage());

			    	// Base URL
					urlBuilder.append(API_URL);
					// Add the location to the url
					urlBuilder.append(urlParams.toString());
					
					HttpGet get = new HttpGet(urlBuilder.toString());
					L.d("URL: %s %s", API_URL, urlParams.toString());
					HttpResponse response = client.execute(get);
					final int statusCode = response.getStatusLine().getStatusCode();
					if (statusCode == 200) {
						String responseStr = Util.getHttpResponseBody(response);						

						// Get the offset of this location for accurate sunrise and sunset
						Integer offsetInMinutes = modelManager.getOffsetFromLocation(lat, lon);
						Date sunriseTime = sunriseSunset.getSunrise(lat, lon).getTime();
						Date sunsetTime = sunriseSunset.getSunset(lat, lon);
						L.d("Offset - offsetInMinutes: %s, Sunrise - sunriseTime.toString(): %s", ""+offsetInMinutes, sunriseTime.toString());
						addOffsetToDate(sunriseTime, offsetInMinutes);
						L.d("Sunrise - sunriseTime.toString(): %s", sunriseTime.toString());
						addOffsetToDate(sunsetTime, offsetInMinutes);
						// Look if it's daytime or not
						long currentTime = System.currentTimeMillis(); // this is a time stamp in UTC milliseconds from epoch time
						// It counts as day only when now lies strictly between the shifted sunrise
						// and sunset; times exactly at either edge count as night.
						boolean isDaytime = currentTime > sunriseTime.getTime() && currentTime < sunsetTime.getTime();		
						// Parse the data
						Weather weather = new GoogleWeatherDataParser(responseStr, WeatherPrefsUtil.useFahrenheit(), isDaytime).parse();
						// Formatted with TIME_FORMAT in the device zone after the shift, then
						// upper-cased with the default locale.
						weather.current.sunrise = DateFormat.format(TIME_FORMAT, sunriseTime).toString().toUpperCase(Locale.getDefault());
						weather.current.sunset = DateFormat.format(TIME_FORMAT, sunsetTime).toString().toUpperCase(Locale.getDefault());
						// Reuses the same encoded place and language parameters, so the browser
						// link searches for the place the feed was asked about.
						weather.current.url = BROWSER_URL+urlParams.toString();
						if(listener != null){
							listener.onComplete(ctx, weather);
						}

					} else {
						// The body is read only so it can be logged alongside the status code.
						String responseStr = Util.getHttpResponseBody(response);
						L.d("statusCode: %s, responseStr: %s", ""+statusCode, responseStr);
						if(listener != null){
							listener.onError(ctx, lat, lon);
						}
					}
				}catch(Exception e){
					L.d("Error in Google data: %s", e.getMessage());
					ExceptionLogger.log(e);
					if(listener != null){
						listener.onError(ctx, lat, lon);
					}
				}
			}
		};
    googleDataThread.start();
	}

}
