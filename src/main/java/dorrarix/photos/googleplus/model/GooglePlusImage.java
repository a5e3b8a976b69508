/*
 * Holds one image's URL and pixel size and converts it to and from a three-key JSON object; toJson
 * writes exactly the keys fromJson reads, so its output parses back.
 */
package dorrarix.photos.googleplus.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Model class to represent the image object
 */
public class GooglePlusImage {

    // --------------------------------------------------------------------------------------------
    // Fields
    // --------------------------------------------------------------------------------------------
    public String url;
    public int height;
    public int width;


    // --------------------------------------------------------------------------------------------
    // Constructors
    // --------------------------------------------------------------------------------------------
    public GooglePlusImage() {
        url = "";
        height = 0;
        width = 0;
    }

    public GooglePlusImage(JSONObject json) throws JSONException {
        fromJson(json);
    }

    /**
     * The url key is optional and becomes an empty string when absent, but height and width are
     * required: getInt throws JSONException when either is missing or not a number.
     */
    public void fromJson(JSONObject json) throws JSONException {
        url = json.optString("url");
        height = json.getInt("height");
        width = json.getInt("width");
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("url", url);
        json.put("height", height);
        json.put("width", width);
        return json;
    }
}
