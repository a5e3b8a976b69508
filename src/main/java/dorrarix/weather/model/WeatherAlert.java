/*
 * Describes the alert state attached to a weather report: whether alerts are supported, how many
 * are active, a url for them and when they were last updated. The JSONObject constructor and
 * toJSON use the same keys, so output from toJSON can be read back in.
 */
package dorrarix.weather.model;

import dorrarix.util.DateTimeUtil;
import dorrarix.util.ExceptionLogger;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class WeatherAlert {
    
    public boolean supported = true;
    public int count = 0;
    public String url;
    public Date lastUpdated;

    public WeatherAlert() {}
    
    /**
     * Absent keys keep the field defaults: supported true, count 0, and url and lastUpdated null.
     * A null argument throws inside the try and is logged, which leaves every default in place.
     */
    public WeatherAlert(JSONObject weatherAlertJson) {

        try {

            supported = (weatherAlertJson.has("supported") ? weatherAlertJson.getBoolean("supported") : supported);
            count = (weatherAlertJson.has("count") ? weatherAlertJson.getInt("count") : count);
            url = (weatherAlertJson.has("url") ? weatherAlertJson.getString("url") : url);
            // The nested try logs a bad lastUpdated with a parse-issue flag while supported, count
            // and url keep the values just read.
            try {
                if ( weatherAlertJson.has( "lastUpdated" ) ) {
                    Object lastUpdatedObj = weatherAlertJson.get( "lastUpdated" );
                    // String values go through DateTimeUtil, and any other value is read as epoch
                    // milliseconds.
                    if ( lastUpdatedObj instanceof String ) {
                        lastUpdated = DateTimeUtil.parseDateString( (String) lastUpdatedObj );
                    }
                    else {
                        long lastUpdatedLong = weatherAlertJson.getLong( "lastUpdated" );
                        lastUpdated = new Date( lastUpdatedLong );
                    }
                }
            }
            catch ( Exception e ) {
                ExceptionLogger.log( "parse-issue", "true" );
                ExceptionLogger.log( e );
            }

        }
        catch ( Exception e ) {ExceptionLogger.log(e);}
    }
    
    /**
     * checks if the weather returned has any alerts/warnings
     * @return if weather alerts are supported and count is greater than 0 and a url is provided
     */
    public boolean isAlert() {
        return (supported && count > 0 && url != null);
    }
    
    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        
        try {
            json.put("supported", supported);
            json.put("count", count);
            // A null url is dropped by put instead of being stored, so reading the JSON back
            // yields null.
            json.put("url", url);
            // A set date is written as epoch milliseconds, the numeric form that the constructor
            // reads.
            json.put("lastUpdated", lastUpdated != null ? lastUpdated.getTime() : "");

        } catch (JSONException e) {
            ExceptionLogger.log("weather-alert-parse-tostring-issue", "true");
            ExceptionLogger.log(e);
        }
        
        return json;
    }
}
