/*
 * Holds one image entry, a size and a url, read from and written to JSON; fromJson requires both
 * keys and throws JSONException if either is missing.
 */
package dorrarix.photos.fivehundredpx.model;

import org.json.JSONException;
import org.json.JSONObject;

public class FiveHundredPxImage {

    public int size = 0;
    public String url = "";

    public FiveHundredPxImage() {
    }

    public FiveHundredPxImage(JSONObject json) throws JSONException {
        fromJson(json);
    }

    public void fromJson(JSONObject json) throws JSONException {
        size = json.getInt("size");
        url = json.getString("url");
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("size", size);
        json.put("url", url);
        return json;
    }
}
