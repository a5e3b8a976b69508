/*
 * Stores a caption's text and creation time and copies both to and from JSON under the same key
 * names, so toJson output parses back through fromJson unchanged.
 */
package dorrarix.photos.facebook.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Facebook Caption
 */
public class FacebookCaption{

    public String captionText;
    public String createdTime;

    public FacebookCaption(){
        captionText = "";
        createdTime = "";
    }

    public FacebookCaption(JSONObject data) throws JSONException{
        fromJson(data);
    }

    /**
     * optString turns missing keys into empty strings, so this read never fails on absent fields.
     */
    public void fromJson(JSONObject data) throws JSONException{
        captionText = data.optString("captionText");
        createdTime = data.optString("createdTime");
    }

    public JSONObject toJson() throws JSONException{
        JSONObject result = new JSONObject();
        result.put("captionText", captionText);
        result.put("createdTime", createdTime);
        return result;
    }

}
