/*
 * Holds a caption's text and creation time and converts them to and from JSON under the keys
 * captionText and createdTime, so toJson output reads back through fromJson.
 */
package dorrarix.photos.twitter.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Caption object for a Twitter photo
 */
public class TwitterCaption {
    public String captionText    = "";
    public String createdTime    = "";

    public TwitterCaption() { }

    public TwitterCaption(JSONObject json) throws JSONException {
        fromJson(json);
    }

    public void fromJson(JSONObject json) throws JSONException {
        // optString yields an empty string for a missing key instead of throwing.
        captionText  = json.optString("captionText");
        createdTime  = json.optString("createdTime");
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("captionText", captionText);
        json.put("createdTime", createdTime);
        return json;
    }
}
