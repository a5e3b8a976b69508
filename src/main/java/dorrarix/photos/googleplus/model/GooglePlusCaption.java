/*
 * Holds a Google+ caption's text and time as strings and round-trips them through JSON: the JSON
 * constructor delegates to fromJson, which reads the two keys toJson writes.
 */
package dorrarix.photos.googleplus.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Model class to represent the caption of a photo: its text and the feed's updated time
 */
public class GooglePlusCaption {

    // --------------------------------------------------------------------------------------------
    // Fields
    // --------------------------------------------------------------------------------------------
    public String text;
    public String updatedTime;


    // --------------------------------------------------------------------------------------------
    // Constructors
    // --------------------------------------------------------------------------------------------
    public GooglePlusCaption() {
        // Starting both fields at "" matches what fromJson yields for absent keys.
        text = "";
        updatedTime = "";
    }

    public GooglePlusCaption(JSONObject json) throws JSONException {
        fromJson(json);
    }

    public void fromJson(JSONObject json) throws JSONException {
        // optString gives "" for a missing key, so a partial object still leaves no field null.
        text = json.optString("text");
        updatedTime = json.optString("updatedTime");
    }

    public JSONObject toJson() throws JSONException {
        // JSONObject.put drops a key whose value is null, so a null field reads back as "".
        JSONObject json = new JSONObject();
        json.put("text", text);
        json.put("updatedTime", updatedTime);
        return json;
    }
}
