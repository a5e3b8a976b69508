/*
 * Aggregates one photo: its comments, likes, image sizes, caption, poster, time, id, link and a
 * next-page url, parsing nested objects through each part's own constructor and serializing each
 * part through its toJson.
 */
package dorrarix.photos.instagram.model;

import org.json.JSONException;
import org.json.JSONObject;

public class InstagramPhoto {
	public InstagramComments comment; // photo comments
	public String id;
	public InstagramLikes likes;
	public InstagramImages images;
	public InstagramCaption caption;
	public InstagramUser user; // user who post photo
	public String created_time; // "1355026898"
	public String link;
	public String nextUrl;

	/**
	 * nextUrl is not set here, so it stays null on a default photo.
	 */
	public InstagramPhoto() {
		id = "";
		comment = new InstagramComments();
		likes = new InstagramLikes();
		images = new InstagramImages();
		caption = new InstagramCaption();
		user = new InstagramUser();
		created_time = "";
		link = "";
	}

	public InstagramPhoto(JSONObject data) throws JSONException {
		fromJson(data);
	}

	/**
	 * Each nested part is replaced only when its key is present; after the JSON constructor a
	 * missing part remains null. Comments are read from the singular key "comment". Plain strings
	 * fall back to "" when absent.
	 */
	public void fromJson(JSONObject data) throws JSONException {
		//comment
		if (data.has("comment")) comment = new InstagramComments(data.getJSONObject("comment"));
		//like
		if (data.has("likes")) likes = new InstagramLikes(data.getJSONObject("likes"));
		//images
		if (data.has("images")) images = new InstagramImages(data.getJSONObject("images"));
		//caption
		if (data.has("caption")) caption = new InstagramCaption(data.getJSONObject("caption"));
		//user
		if (data.has("user")) user = new InstagramUser(data.getJSONObject("user"));
		created_time = data.optString("created_time");
		id = data.optString("id");
		nextUrl = data.optString("nextUrl");
		link = data.optString("link");
	}
	
	/**
	 * Null parts are skipped; because JSONObject.put removes a key when given null, a null nextUrl
	 * is left out of the output.
	 */
	public JSONObject toJson() throws JSONException {
		JSONObject jsonObject = new JSONObject();
		if (comment != null) jsonObject.put("comment", comment.toJson());
		if (likes != null) jsonObject.put("likes", likes.toJson());
		if (images != null) jsonObject.put("images", images.toJson());
		if (caption != null) jsonObject.put("caption", caption.toJson());
		if (user != null) jsonObject.put("user", user.toJson());
		jsonObject.put("created_time", created_time);
		jsonObject.put("id", id);
		jsonObject.put("nextUrl", nextUrl);
		jsonObject.put("link", link);
		return jsonObject;
	}
}
