/*
 * Holds a like count and the users who liked, reading and writing the users as a JSON array under
 * "likeUser".
 */
package dorrarix.photos.instagram.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InstagramLikes {
	public String count;
	public List<InstagramUser> likeUser;

	public InstagramLikes() {
		count = "0";
		likeUser = new ArrayList<InstagramUser>();
	}

	/**
	 * The list must exist before fromJson runs, since fromJson only adds to it.
	 */
	public InstagramLikes(JSONObject data) throws JSONException {
		likeUser = new ArrayList<InstagramUser>();
		fromJson(data);
	}
	
	/**
	 * count is stored as a string; each object in "likeUser" becomes one InstagramUser appended in
	 * array order, so a second call adds to the users already held.
	 */
	public void fromJson(JSONObject data) throws JSONException {
		count = data.optString("count");
		if (data.has("likeUser")) {
			JSONArray likeData = data.getJSONArray("likeUser");
			for (int j = 0; j < likeData.length(); j++) {
			    JSONObject likelData = likeData.getJSONObject(j);
			    InstagramUser user = new InstagramUser(likelData);
			    likeUser.add(user);
		    }
		}
	}
	
	public JSONObject toJson() throws JSONException {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("count", count);
		JSONArray jsonArray = new JSONArray();
		for (InstagramUser user : likeUser) jsonArray.put(user.toJson());
		jsonObject.put("likeUser", jsonArray);
		return jsonObject;
	}
}
