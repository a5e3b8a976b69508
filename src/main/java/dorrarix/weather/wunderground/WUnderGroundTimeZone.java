/*
 * Resolves a time zone ID string for a latitude/longitude pair, keeping the result cached in
 * preferences under that pair. getTimezoneId returns the cached GMT offset unless it is absent,
 * empty, or isDSTChanged reports that a listed transition date has passed since the cached value
 * was saved. In that case it queries the Weather Underground conditions endpoint and hands the
 * JSON body to WUnderGroundTimeZoneParser, which yields "GMT" plus the offset. A new result is
 * saved together with the current time. If the request fails, the status is not 200, or the parser
 * returns nothing, the device's default zone ID is returned instead.
 */
package dorrarix.weather.wunderground;

import android.content.Context;

import dorrarix.util.ExceptionLogger;
import dorrarix.util.L;
import dorrarix.util.PrefsUtil;
import dorrarix.util.Util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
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
import org.apache.http.protocol.HTTP;

/**
 * Find the time zone using the WUnderground API.
 */
public class WUnderGroundTimeZone {
    
    /**
     * Constants.
     */
    public static final int TIMEOUT = 12 * 1000;
    
    /**
     * Variables.
     */
    private HttpClient client;
    // Dates checked for DST changes
    protected String[] mDSTDates = {
        "2013-1-20", "2013-2-17", "2013-3-31",
        "2013-3-10", "2013-3-9", "2013-3-29", "2013-3-22",
        "2013-4-7", "2013-4-28", "2013-4-14",
        "2013-9-1", "2013-9-27", "2013-9-29", "2013-10-6", "2013-10-27",
        "2013-10-20", "2013-10-13", "2013-10-12", "2013-10-26", "2013-10-25", "2013-11-3", "2013-11-25",
        "2014-2-16", "2014-3-30",
        "2014-3-8", "2014-3-9", "2014-3-8", "2014-3-28", "2014-3-29", "2014-3-22",
        "2014-4-6", "2014-4-13", "2014-4-27",
        "2014-9-7", "2014-9-22", "2014-9-28", "2014-9-26", "2014-10-5", "2014-10-26",
        "2014-10-19", "2014-10-12", "2014-10-11", "2014-10-25", "2014-10-31", "2014-11-2"
    };
    
    private static final String API_KEY = "YOUR_API_KEY";
    private static final String DATE_FORMAT ="yyyy-MM-dd";
    /**
     * The two %s slots take latitude then longitude, so inputs 40.7 and -74.0 give a query ending
     * in 40.7,-74.0.json.
     */
    private static final String API_URL = "http://api.wunderground.com/api/" + API_KEY + "/conditions/lang:EN/q/%s,%s.json";
    /**
     * Constructor.
     */
    public WUnderGroundTimeZone() {
        BasicHttpParams params = new BasicHttpParams();
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(params, HTTP.ISO_8859_1);
        HttpProtocolParams.setUseExpectContinue(params, false);
        HttpConnectionParams.setTcpNoDelay(params, true);
        HttpConnectionParams.setSocketBufferSize(params, 8192); // 8kb
        // TIMEOUT is 12000 ms, so both connecting and each socket read give up after 12 seconds.
        HttpConnectionParams.setConnectionTimeout(params, TIMEOUT);
        HttpConnectionParams.setSoTimeout(params, TIMEOUT);
        
        // Create and initialize scheme registry
        SchemeRegistry registry = new SchemeRegistry();
        // Only plain http on port 80 is registered, which matches the http scheme of API_URL.
        registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        // Create an HttpClient with the ThreadSafeClientConnManager.
        // This connection manager must be used if more than one thread will
        // use the HttpClient.
        ThreadSafeClientConnManager manager = new ThreadSafeClientConnManager(params, registry);
        // One client is built per instance and reused by every getTimezoneId call; the thread-safe
        // manager lets several threads share it.
        client = new DefaultHttpClient(manager, params);
    }
    // DST change checking function
    private boolean isDSTChangedToday(String gmtOffset) {
    	try {
    		Calendar mCal = Calendar.getInstance();
    		// An ID such as GMT-0400 sets the calendar to that fixed offset, so year, month and
    		// day below are that zone's current local date; MONTH is zero-based.
    		mCal.setTimeZone(TimeZone.getTimeZone(gmtOffset));
    		int month = mCal.get(Calendar.MONTH);
    		int year = mCal.get(Calendar.YEAR);
    		int day = mCal.get(Calendar.DAY_OF_MONTH);
    		SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT);
    		for(String date : mDSTDates) {
    			//format.parse method may cause error.
    			if( isSameDay(year, month, day, format.parse(date).getTime()))
    				break;
    		}
    	} catch (ParseException e) {
    		ExceptionLogger.log(e);
    	}
		return false;
	}
    /**
     * Perform the request and return the time zone ID.
     */
    public String getTimezoneId(Context context, String latitude, String longitude) {
		L.d();

		// The cached offset is keyed by latitude and longitude, so each location keeps its own
		// value and timestamp.
		String gmtOffset = PrefsUtil.getGmtOffset(context,latitude, longitude);
        // A stored value of GMTnull is treated the same as a missing one and forces a fresh
        // request.
        if (gmtOffset==null || gmtOffset.length() <= 0 || gmtOffset.equalsIgnoreCase("GMTnull") || isDSTChanged(PrefsUtil.getGmtOffsetUpdatedDate(context,latitude, longitude), gmtOffset)) {
            try {
                String requestUrl = String.format(API_URL, latitude, longitude);
                // The key text is masked with *** so it does not appear in the debug log.
                L.d("requestUrl: %s", requestUrl.replace(API_KEY, "***"));
                HttpGet request = new HttpGet(requestUrl);
                HttpResponse response = client.execute(request);

                if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    String jsonData = Util.getHttpResponseBody(response);
                    WUnderGroundTimeZoneParser parser = new WUnderGroundTimeZoneParser(jsonData);
                    gmtOffset = parser.parse();
                    if (gmtOffset != null && gmtOffset.length() > 0 ) {
                    	PrefsUtil.saveGmtOffset(context, gmtOffset, latitude, longitude);
                        // This timestamp is what isDSTChanged later compares against the listed
                        // dates to decide whether to refetch.
                        PrefsUtil.saveGmtOffsetUpdatedDate(context, System.currentTimeMillis(), latitude, longitude);
                        return gmtOffset ;
                    }
                }
            }
            catch (Exception e) {
                L.d("Error in Underground data: %s", e.getMessage());
                ExceptionLogger.log(e);
            }
            // Reached only when no usable offset came back; this value is returned but not saved,
            // so the next call tries the request again.
            gmtOffset = TimeZone.getDefault().getID();
        }
        return gmtOffset;
    }
    
    /*
     * Checks whether a DST change happened since the last update.
     * */
    protected boolean isDSTChanged(long lastUpdateTime, String gmtOffset) {
       	// With lastUpdateTime 0, meaning never saved, the same-day check is skipped and any listed
       	// date already in the past returns true.
       	try {
        	// Already updated today
        	if( lastUpdateTime > 0
        			&& isSameDay(System.currentTimeMillis(), lastUpdateTime))
        		return false;
        	
        	if( isDSTChangedToday(gmtOffset)) 
        		return true;

        	SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT);
 			for(String date : mDSTDates) {
    			//format.parse method may cause error.
    			Date dstDate = format.parse(date);
    			// A parsed date is midnight in the device zone. It triggers a refresh only when it
    			// lies strictly between the last save and now, for example saved the day before a
    			// listed date and called the day after it.
    			if(dstDate.getTime() > lastUpdateTime && dstDate.getTime() < System.currentTimeMillis()){
    				return true;
    			}
			}
		} catch (ParseException e) {
			ExceptionLogger.log(e);
		}
		return false;
	
    }
    /**
     * The fields of time are read in the device's default zone. Callers must pass month as a
     * zero-based Calendar.MONTH value.
     */
    protected boolean isSameDay(int year, int month, int day, long time) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(time);
		int pydMonth = c.get(Calendar.MONTH);
		int pydYear = c.get(Calendar.YEAR);
		int pydDay = c.get(Calendar.DAY_OF_MONTH);

		if ( (year == pydYear) && (month == pydMonth) && (day == pydDay)) {
			return true;
		}
		return false;
	}

    /**
     * Both instants are split into calendar fields in the device's default zone, so two times
     * count as the same day by local date, not by a 24-hour window.
     */
    protected boolean isSameDay(long time1, long time2) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(time1);
		int month = c.get(Calendar.MONTH);
		int year = c.get(Calendar.YEAR);
		int day = c.get(Calendar.DAY_OF_MONTH);
		return isSameDay(year, month, day, time2);
	}
}
