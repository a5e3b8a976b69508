/*
 * Holds a tag name and its media count as strings, with a direct JSON mapping for both fields.
 */
package dorrarix.photos.instagram.model;

import org.json.JSONException;
import org.json.JSONObject;

public class InstagramTag {

	//"media_count":599021,"name":"mywalldream"}
	public String media_count; // photo
	public String name;
	
	public InstagramTag() {
		media_count = "";
		name = "";
	}
	
	public InstagramTag(JSONObject data) throws JSONException {
		fromJson(data);
	}
	
	public void fromJson(JSONObject data) throws JSONException {
		// optString turns a numeric count such as 599021 into the string "599021", and a missing
		// key into "".
		media_count = data.optString("media_count");
		name = data.optString("name");
	}

	public JSONObject toJson() throws JSONException {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("media_count", media_count);
		jsonObject.put("name", name);
		return jsonObject;
	}
}
