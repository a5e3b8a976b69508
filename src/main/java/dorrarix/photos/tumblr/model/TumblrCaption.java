/*
 * Holds a caption's text and creation time and converts them to and from JSON under the keys
 * "createdTime" and "text".
 */
package dorrarix.photos.tumblr.model;

import org.json.JSONException;
import org.json.JSONObject;

public class TumblrCaption {

	public String createdTime;
	public String text;

	public TumblrCaption() {
	}

	public TumblrCaption(JSONObject json) throws JSONException {
		fromJson(json);
	}

	/**
	 * Both keys are optional: optString turns a missing key into "" rather than failing.
	 */
	public void fromJson(JSONObject json) throws JSONException {
		createdTime = json.optString("createdTime");
		text = json.optString("text");
	}

	public JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject();

		json.put("createdTime", createdTime);
		json.put("text", text);

		return json;
	}
}
