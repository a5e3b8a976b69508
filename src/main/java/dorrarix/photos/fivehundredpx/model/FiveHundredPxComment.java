/*
 * Holds one comment and converts it to and from JSON: fromJson fills the fields from an object,
 * toJson writes them back under the same keys, and the no-arg constructor gives zero and empty
 * defaults.
 */
package dorrarix.photos.fivehundredpx.model;

import org.json.JSONException;
import org.json.JSONObject;

public class FiveHundredPxComment {

    public long id;
    public long user_id;
    public long to_whom_user_id;
    public String body;
    public String created_at;
    public String parent_id;
    public FiveHundredPxUser user;

    public FiveHundredPxComment() {
        id = 0;
        user_id = 0;
        to_whom_user_id = 0;
        body = "";
        created_at = "";
        parent_id = "";
        user = new FiveHundredPxUser();
    }

    /**
     * Skips the no-arg defaults, so user stays null when the JSON has no user key, and toJson then
     * leaves user out.
     */
    public FiveHundredPxComment(JSONObject json) throws JSONException {
        fromJson(json);
    }

    public void fromJson(JSONObject json) throws JSONException {
        // id, user_id and to_whom_user_id are required and throw JSONException when missing or not
        // convertible to a number, while the optString keys fall back to an empty string.
        id = json.getLong("id");
        user_id = json.getLong("user_id");
        to_whom_user_id = json.getLong("to_whom_user_id");
        body = json.optString("body");
        created_at = json.optString("created_at");
        parent_id = json.optString("parent_id");
        if (json.has("user")) {
            user = new FiveHundredPxUser(json.getJSONObject("user"));
        }
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("user_id", user_id);
        json.put("to_whom_user_id", to_whom_user_id);
        json.put("body", body);
        json.put("created_at", created_at);
        json.put("parent_id", parent_id);
        if (user != null) {
            json.put("user", user.toJson());
        }
        return json;
    }
}
