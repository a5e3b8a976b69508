/*
 * Holds a Twitter user profile (id, names, location, links, description, follower counts and
 * avatar URLs) and converts it to and from a flat JSON object with matching keys. The JSON
 * constructor passes the object to the PhotoAPIUser constructor, fromJson overrides the field
 * reading, and getGUID exposes the numeric id as text.
 */
package dorrarix.photos.twitter.model;

import dorrarix.photos.base.PhotoAPIUser;

import org.json.JSONException;
import org.json.JSONObject;

public class TwitterUser extends PhotoAPIUser {
    public long     id;
    public String   name;
    public String   screen_name;
    public String   location;
    public String   url;
    public String   description;
    public int      followers_count;
    public int      friends_count;
    public String   profile_image_url;
    public String   profile_image_url_https;

    /**
     * Only id and name get defaults; the other strings stay null, and org.json's put drops null
     * values, so toJson omits those keys.
     */
    public TwitterUser() {
        id   = 0;
        name = "";
    }

    public TwitterUser(JSONObject json) throws JSONException {
        super(json);
    }

    @Override
    public void fromJson(JSONObject json) throws JSONException {
        id          = json.optLong("id");
        name        = json.optString("name");
        screen_name = json.optString("screen_name");
        location    = json.optString("location");
        url         = json.optString("url");
        description = json.optString("description");
        // Both counts are required; getInt throws JSONException when either is missing.
        followers_count = json.getInt("followers_count");
        friends_count   = json.getInt("friends_count");
        profile_image_url   = json.optString("profile_image_url");
        profile_image_url_https = json.optString("profile_image_url_https");
    }

    @Override
    public String getGUID() {
        // For example, id 12345 becomes "12345"; an absent id reads as 0, giving "0".
        return Long.toString(id);
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("name", name);
        json.put("screen_name", screen_name);
        json.put("location", location);
        json.put("url", url);
        json.put("description", description);
        json.put("followers_count", followers_count);
        json.put("friends_count", friends_count);
        json.put("profile_image_url", profile_image_url);
        json.put("profile_image_url_https", profile_image_url_https);
        return json;
    }
}
