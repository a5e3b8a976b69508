/*
 * Holds a photo caption's time, text, id and author, and converts it to and from a flat JSON
 * object with a nested "user" object.
 */
package dorrarix.photos.instagram.model;

import org.json.JSONException;
import org.json.JSONObject;

public class InstagramCaption {

	public String created_time;
	public String text;
	public String id;
	public InstagramUser user;

	/**
	 * Defaults use "0" for time and id and an empty author, so a blank caption still serializes
	 * with a user.
	 */
	public InstagramCaption() {
		created_time = "0";
		text = "";
		id = "0";
		user = new InstagramUser();
	}

	public InstagramCaption(JSONObject data) throws JSONException {
		fromJson(data);
	}
	
	/**
	 * Missing string keys become "" through optString; user is replaced only when "user" is
	 * present, so after the JSON constructor it stays null and toJson omits it.
	 */
	public void fromJson(JSONObject data) throws JSONException {
		created_time = data.optString("created_time");
		text = data.optString("text");
		id = data.optString("id");
		if (data.has("user")) user = new InstagramUser(data.getJSONObject("user"));
	}
	
	public JSONObject toJson() throws JSONException {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("created_time", created_time);
		jsonObject.put("text", text);
		jsonObject.put("id", id);
		if (user != null) jsonObject.put("user", user.toJson());
		return jsonObject;
	}
}
