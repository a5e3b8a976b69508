package dorrarix.photos.tumblr.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One size of a Tumblr photo: its URL and pixel size.
 */
public class TumblrImage {

	public String url;
	public int width;
	public int height;

	public TumblrImage() {
	}

	public TumblrImage(JSONObject json) throws JSONException {
		fromJson(json);
	}

	/**
	 * Absent keys become "" and 0.
	 */
	public void fromJson(JSONObject json) throws JSONException {
		url = json.optString("url");
		width = json.optInt("width");
		height = json.optInt("height");
	}

	public JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject();

		// A null url is dropped by put and reads back through fromJson as "".
		json.put("url", url);
		json.put("width", width);
		json.put("height", height);

		return json;
	}
}
