/*
 * Holds one image entry of a Twitter photo (type, pixel size, resize mode and URL) and converts it
 * to and from a flat JSON object with matching keys.
 */
package dorrarix.photos.twitter.model;

import org.json.JSONException;
import org.json.JSONObject;

public class TwitterImage {
    public String type      = "";
    public int    height;
    public int    width;
    public String resize    = "";
    public String url       = "";

    public TwitterImage() {     }

    public TwitterImage(JSONObject json) throws JSONException {
        fromJson(json);
    }

    public void fromJson(JSONObject json) throws JSONException {
        type    = json.optString("type");
        // Height and width are required: getInt throws JSONException when either is absent or not
        // numeric, while the string fields default to empty.
        height  = json.getInt("height");
        width   = json.getInt("width");
        resize  = json.optString("resize");
        url     = json.optString("url");
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = null;
        json = new JSONObject();

        json.put("type", type);
        json.put("height", height);
        json.put("width", width);
        json.put("resize", resize);
        json.put("url", url);

        return json;
    }
}
