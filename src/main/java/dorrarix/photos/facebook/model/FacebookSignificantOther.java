/*
 * Reads and writes a profile's partner as an "id" and "name" JSON pair.
 */
package dorrarix.photos.facebook.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The partner named in a Facebook profile's "significant_other".
 */
public class FacebookSignificantOther{

    public String id;
    public String name;

    public FacebookSignificantOther(){
        id = "";
        name = "";
    }

    public FacebookSignificantOther(JSONObject data) throws JSONException{
        fromJson(data);
    }

    public void fromJson(JSONObject data) throws JSONException{
        // A missing key becomes "", matching the default constructor.
        id = data.optString("id");
        name = data.optString("name");
    }

    public JSONObject toJson() throws JSONException{
        JSONObject result = new JSONObject();
        result.put("id", id);
        result.put("name", name);
        return result;
    }
}
