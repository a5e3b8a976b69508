/*
 * Instagram profile fields on top of the shared PhotoAPIUser base, with the id serving as the
 * user's identifier and a JSON mapping that writes back the same six keys it reads.
 */
package dorrarix.photos.instagram.model;

import dorrarix.photos.base.PhotoAPIUser;

import org.json.JSONException;
import org.json.JSONObject;

public class InstagramUser extends PhotoAPIUser {
    public String username;
    public String full_name;
    public String website;
    public String bio;
    public String profile_picture;
    public String id;

    /**
     * The default user has empty strings throughout and "0" as its id.
     */
    public InstagramUser() {
        username = "";
        website = "";
        bio = "";
        profile_picture = "";
        full_name = "";
        id = "0";
    }

    /**
     * No field is set here directly; any values come from what the superclass constructor does
     * with the JSON.
     */
    public InstagramUser(JSONObject json) throws JSONException {
        super(json);
    }

    @Override
    public void fromJson(JSONObject data) throws JSONException {
        id = data.optString("id");
        username = data.optString("username");
        website = data.optString("website");
        bio = data.optString("bio");
        profile_picture = data.optString("profile_picture");
        full_name = data.optString("full_name");
    }

    @Override
    public String getGUID() {
        return id;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("id", id);
        jsonObject.put("username", username);
        jsonObject.put("website", website);
        jsonObject.put("bio", bio);
        jsonObject.put("profile_picture", profile_picture);
        jsonObject.put("full_name", full_name);
        return jsonObject;
    }
}
