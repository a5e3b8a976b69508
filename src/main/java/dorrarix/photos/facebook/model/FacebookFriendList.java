/*
 * Holds a friend list's type, flid and name, reads them leniently from JSON and writes them back
 * under the same keys. toString shows the name.
 */
package dorrarix.photos.facebook.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Facebook friend list
 */
public class FacebookFriendList{

    public String type;
    public String flid;
    public String name;

    public FacebookFriendList(){
        type = "";
        flid = "";
        name = "";
    }

    public FacebookFriendList(JSONObject data) throws JSONException{
        fromJson(data);
    }

    /**
     * Absent keys become empty strings through optString, so parsing never fails on missing
     * fields.
     */
    public void fromJson(JSONObject data) throws JSONException{
        type = data.optString("type");
        flid = data.optString("flid");
        name = data.optString("name");
    }

    public JSONObject toJson() throws JSONException{
        JSONObject result = new JSONObject();
        result.put("type", type);
        result.put("flid", flid);
        result.put("name", name);
        return result;
    }

    @Override
    public String toString(){
        return name;
    }
}
