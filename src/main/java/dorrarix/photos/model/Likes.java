package dorrarix.photos.model;

import dorrarix.photos.facebook.model.FacebookLikes;
import dorrarix.photos.facebook.model.FacebookUser;
import dorrarix.photos.instagram.model.InstagramLikes;
import dorrarix.photos.instagram.model.InstagramUser;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The likes of a photo. count is the source's total and is kept apart from likeList, which holds
 * only the likes loaded so far.
 */
public class Likes {
	@JsonProperty("count")
	public int count;

	@JsonProperty("likeList")
	public List<Like> likeList;

	/**
	 * Leaves likeList null; callers set it.
	 */
	public Likes() {
	}

	public Likes(FacebookLikes facebookLikes) {
		// The list is created even for null input, so these constructors never leave likeList
		// null.
		likeList = new ArrayList<Like>();
		if (facebookLikes != null) {
			this.count = facebookLikes.count;
			if (facebookLikes.users != null) {
				for (FacebookUser user : facebookLikes.users) {
					likeList.add(new Like(user));
				}
			}
		}
	}

	/**
	 * Instagram keeps its count as a string; one that is not a number counts as 0.
	 */
	public Likes(InstagramLikes instagramLikes) {
		likeList = new ArrayList<Like>();
		if (instagramLikes != null) {
			this.count = parseCount(instagramLikes.count);
			if (instagramLikes.likeUser != null) {
				for (InstagramUser user : instagramLikes.likeUser) {
					likeList.add(new Like(user));
				}
			}
		}
	}

	/**
	 * Package-private so Comments can parse Instagram's comment count the same way.
	 */
	static int parseCount(String count) {
		try {
			// Null and out-of-range text also throw NumberFormatException, so they too count as 0,
			// e.g. "3000000000" gives 0.
			return Integer.parseInt(count);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public static Likes getInstanceFromJson(JSONObject json) throws JSONException {
		Likes likes = new Likes();
		likes.count = json.optInt("count");
		// Without "likeList" the list stays null. A null entry written by toJson comes back as a
		// Like with a null user, not as null.
		if (json.has("likeList") && !json.isNull("likeList")) {
			JSONArray array = json.getJSONArray("likeList");
			likes.likeList = new ArrayList<Like>();
			for (int i = 0; i < array.length(); i++) {
				likes.likeList.add(new Like(array.getJSONObject(i)));
			}
		}
		return likes;
	}

	/**
	 * A null entry in likeList (500px adds its like even when it is null) is written as an empty
	 * like.
	 */
	public JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("count", count);
		if (likeList != null) {
			JSONArray array = new JSONArray();
			for (Like like : likeList) {
				array.put(like != null ? like.toJson() : new JSONObject());
			}
			json.put("likeList", array);
		}
		return json;
	}
}
