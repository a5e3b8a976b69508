package dorrarix.photos.facebook.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One size of a Facebook photo; Facebook calls its URL "source".
 */
public class FacebookImage{

    public String source;
    public int width;
    public int height;

    /**
     * Defaults are "" and 0, so toJson never writes null.
     */
    public FacebookImage(){
        source = "";
        width = 0;
        height = 0;
    }

    public FacebookImage(JSONObject data) throws JSONException{
        fromJson(data);
    }

    /**
     * width and height are required and throw JSONException when missing; a missing source
     * becomes "".
     */
    public void fromJson(JSONObject data) throws JSONException{
        // If width or height is missing, the exception comes after source has already been
        // overwritten.
        source = data.optString("source");
        width = data.getInt("width");
        height = data.getInt("height");
    }

    public JSONObject toJson() throws JSONException{
        JSONObject result = new JSONObject();
        result.put("source", source);
        result.put("width", width);
        result.put("height", height);
        return result;
    }
}
