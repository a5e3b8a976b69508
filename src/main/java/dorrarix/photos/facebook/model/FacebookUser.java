/*
 * User profile type that plugs into the shared PhotoAPIUser base. It parses and writes the profile
 * fields as JSON, builds Graph profile picture addresses from the id, and reports the id as its
 * GUID.
 */
package dorrarix.photos.facebook.model;

import dorrarix.photos.base.PhotoAPIUser;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookUser extends PhotoAPIUser
{
    public String id;
    public String name; 
	public String username;
	public String first_name;
	public String last_name;
	public String gender;
	public String link;
	public String locale;
	public String profile_url;
    public FacebookSignificantOther significant_other;

	public FacebookUser(){
		id = "";
        name = "";
        username = "";
        first_name = "";
        last_name = "";
        gender = "";
        link = "";
        locale = "";
        profile_url = "";
        significant_other = new FacebookSignificantOther();
	}

	/**
	 * Each string is copied with new String, so every string field of user must be non-null. This
	 * holds for users from the default constructor or fromJson, because optString never returns
	 * null. significant_other is shared with user, not copied.
	 */
	public FacebookUser(FacebookUser user){
        id = new String(user.id);
        name = new String(user.name);
        username = new String(user.username);
        first_name = new String(user.first_name);
        last_name = new String(user.last_name);
        gender = new String(user.gender);
        link = new String(user.link);
        locale = new String(user.locale);
        profile_url = new String(user.profile_url);
        significant_other = user.significant_other;
	}

	/**
	 * significant_other stays null here when the JSON has no such key, and toJson then skips it.
	 */
	public FacebookUser(JSONObject data) throws JSONException{
		fromJson(data);
	}

    //User profile pictures
    public static String getProfilePicture(String userId)
    {
        // The id is placed between the Graph host and "/picture": id 123 gives a path ending in
        // /123/picture. An empty id leaves that segment empty.
        return "https://graph.facebook.com/" + userId + "/picture";
    }

    public String getProfilePicture()
    {
        return getProfilePicture(id);
    }

    public String getProfilePictureLarge()
    {
        // Adds the large type query to the same address built from id.
        return getProfilePicture(id) + "?type=large";
    }

	@Override
	public void fromJson(JSONObject data) throws JSONException{
        id = data.optString("id");
        name = data.optString("name");
        username = data.optString("username");
        first_name = data.optString("first_name");
        last_name = data.optString("last_name");
        gender = data.optString("gender");
        link = data.optString("link");
        locale = data.optString("locale");
        profile_url = data.optString("profile_url");
        if(data.has("significant_other")){
            significant_other = new FacebookSignificantOther(data.getJSONObject("significant_other"));
        }
    }

    /**
     * Writes into the existing significant_other rather than creating one. This works after the
     * default constructor, but significant_other is null after the JSON constructor when the key
     * was absent.
     */
    public void fromSignificantJson(JSONObject data){
        significant_other.id = data.optString("id");
        significant_other.name = data.optString("name");
    }

	@Override
	public JSONObject toJson() throws JSONException{
		JSONObject result = new JSONObject();
        result.put("id", id);
        result.put("name", name);
        result.put("username", username);
        result.put("first_name", first_name);
        result.put("last_name", last_name);
        result.put("gender", gender);
        result.put("link", link);
        result.put("locale", locale);
        result.put("profile_url", profile_url);
        if(significant_other != null){
            result.put("significant_other", significant_other.toJson());
        }
		return result;
	}

    @Override
    public String getGUID() {
        return id;
    }
}
