package dorrarix.weather.wunderground;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parse time zone response from Weather Underground (exampled below).
 * 
 *     http://api.wunderground.com/api/YOUR_API_KEY/conditions/q/NY/New_York.json
 *     
 *     {
 *         ...
 *          "observation_time" : "Last Updated on March 25, 4:00 PM EDT",
 *          "observation_time_rfc822" : "Wed, 25 Mar 2009 16:00:02 -0400",
 *          "observation_time_epoch" : "1237989602",
 *          "local_time_rfc822" : "Wed, 25 Mar 2009 18:41:15 -0400",
 *          "local_time_epoch" : "1237996875",
 *          "local_tz_short" : "EDT",
 *          "local_tz_long" : "America/New_York",
 *          "local_tz_offset" : "-0400",
 *         ...
 *     }
 */
public class WUnderGroundTimeZoneParser {
    
    /**
     * Variables.
     */
    String gmtOffset = null;
    private JSONObject mJson;

    /**
     * Constructor.
     */
    public WUnderGroundTimeZoneParser(String jsonData) throws JSONException {
        // Malformed JSON throws here, before parse is reached.
        mJson = new JSONObject(jsonData);
    }
    public String parse() throws JSONException {
    	// Without a current_observation object, gmtOffset keeps its previous value, which starts
    	// as null.
    	if(mJson.has("current_observation") ){
    		JSONObject currentObservationObject = mJson.getJSONObject("current_observation");
    		// optString yields "" when the key is absent, so the result is then just "GMT".
    		gmtOffset = currentObservationObject.optString("local_tz_offset");
    	}
		// An offset such as "-0400" becomes "GMT-0400", a custom ID that TimeZone.getTimeZone
		// accepts.
		return gmtOffset != null? "GMT"+gmtOffset : null;
    }

}
