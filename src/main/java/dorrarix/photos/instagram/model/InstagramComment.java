/*
 * Holds one comment's time, text, id and author, and converts it to and from JSON with the author
 * under the "from" key.
 */
package dorrarix.photos.instagram.model;

import org.json.JSONException;
import org.json.JSONObject;

public class InstagramComment {

	public String created_time;
	public String text;
	public String id;
	public InstagramUser from;

	public InstagramComment() {
		created_time = "0";
		text = "";
		id = "0";
		from = new InstagramUser();
	}

	public InstagramComment(JSONObject data) throws JSONException {
		fromJson(data);
	}
	
	/**
	 * Missing string keys read as ""; from is set only when "from" exists, so a comment parsed
	 * without it keeps a null author and toJson leaves the key out.
	 */
	public void fromJson(JSONObject data) throws JSONException {
		created_time = data.optString("created_time");
		text = data.optString("text");
		id = data.optString("id");
		if (data.has("from")) from = new InstagramUser(data.getJSONObject("from"));
	}
	
	public JSONObject toJson() throws JSONException {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("created_time", created_time);
		jsonObject.put("text", text);
		jsonObject.put("id", id);
		if (from != null) jsonObject.put("from", from.toJson());
		return jsonObject;
	}
}
