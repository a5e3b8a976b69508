/*
 * Wraps a comment count and the list of comments, parsing each element of the "data" array into an
 * InstagramComment and writing the list back the same way.
 */
package dorrarix.photos.instagram.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InstagramComments {
	public String count;
	public ArrayList<InstagramComment> data;

	public InstagramComments() {
		count = "0";
		data = new ArrayList<InstagramComment>();
	}

	/**
	 * The list is created before fromJson because fromJson appends to it rather than replacing it.
	 */
	public InstagramComments(JSONObject jsonObj) throws JSONException {
		data = new ArrayList<InstagramComment>();
		fromJson(jsonObj);
	}

	/**
	 * Calling this again on a filled object adds the new comments after the old ones; count is
	 * kept as a string, so a numeric 2 reads as "2".
	 */
	public void fromJson(JSONObject jsonObj) throws JSONException {
		count = jsonObj.optString("count");
		if (jsonObj.has("data")) {
			// getJSONArray throws JSONException if "data" is not an array; for a "data" array of
			// two objects, two comments are appended in order.
			JSONArray commentData = jsonObj.getJSONArray("data");
			for (int i = 0; i < commentData.length(); i++) {
				JSONObject data = commentData.getJSONObject(i);
				InstagramComment instagramComment = new InstagramComment(data);
				this.data.add(instagramComment);
			}
		}
	}
	
	public JSONObject toJson() throws JSONException {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("count", count);
		JSONArray jsonArray = new JSONArray();
		for (InstagramComment instagramComment : data) jsonArray.put(instagramComment.toJson());
		jsonObject.put("data", jsonArray);
		return jsonObject;
	}
}
