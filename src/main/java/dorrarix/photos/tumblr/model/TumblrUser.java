/*
 * Tumblr user model that plugs into PhotoAPIUser through fromJson, toJson and getGUID. The id
 * string doubles as the GUID. A static helper builds a blog avatar URL in the same format as
 * TumblrBlogs.getAvatar.
 */
package dorrarix.photos.tumblr.model;

import dorrarix.photos.base.PhotoAPIUser;

import org.json.JSONException;
import org.json.JSONObject;

public class TumblrUser extends PhotoAPIUser {

	public String id;
	public String name;
	public int likes;
	public int following;
	public String defaultPostFormat;

	public TumblrUser() {
		id = "";
		name = "";
		likes = 0;
		following = 0;
		defaultPostFormat = "";
	}

	public TumblrUser(JSONObject json) throws JSONException {
		super(json);
	}

	public static String getUserProfilePicUrl(String blogName) {

		return "http://api.tumblr.com/v2/blog/" + blogName + ".tumblr.com/avatar/128";
	}

	@Override
	public void fromJson(JSONObject json) throws JSONException {
		id = json.optString("id");
		name = json.optString("name");
		likes = json.getInt("likes");
		following = json.getInt("following");
		defaultPostFormat = json.optString("defaultPostFormat");
	}

	@Override
	public String getGUID() {
		return id;
	}

	@Override
	public JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject();

		json.put("id", id);
		json.put("name", name);
		json.put("likes", likes);
		json.put("following", following);
		json.put("defaultPostFormat", defaultPostFormat);

		return json;
	}
}
