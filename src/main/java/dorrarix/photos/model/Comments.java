package dorrarix.photos.model;

import dorrarix.photos.facebook.model.FacebookComment;
import dorrarix.photos.facebook.model.FacebookComments;
import dorrarix.photos.instagram.model.InstagramComment;
import dorrarix.photos.instagram.model.InstagramComments;

import java.util.ArrayList;

import org.codehaus.jackson.annotate.JsonProperty;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The comments of a photo. count is the source's total and is kept apart from commentList, which
 * holds only the comments loaded so far.
 */
public class Comments {
	@JsonProperty("count")
	public int count;

	@JsonProperty("commentList")
	public ArrayList<Comment> commentList;

	/**
	 * Leaves commentList null; callers set it.
	 */
	public Comments() {
	}

	public Comments(FacebookComments facebookComments) {
		// The list is created even for null input, so these constructors never leave commentList
		// null, unlike the no-argument one.
		commentList = new ArrayList<Comment>();
		if (facebookComments != null) {
			this.count = facebookComments.count;
			if (facebookComments.commentList != null) {
				for (FacebookComment comment : facebookComments.commentList) {
					commentList.add(new Comment(comment));
				}
			}
		}
	}

	/**
	 * Instagram keeps its count as a string; one that is not a number counts as 0.
	 */
	public Comments(InstagramComments instagramComments) {
		commentList = new ArrayList<Comment>();
		if (instagramComments != null) {
			this.count = Likes.parseCount(instagramComments.count);
			if (instagramComments.data != null) {
				for (InstagramComment comment : instagramComments.data) {
					commentList.add(new Comment(comment));
				}
			}
		}
	}

	public static Comments getInstanceFromJson(JSONObject json) throws JSONException {
		Comments comments = new Comments();
		comments.count = json.optInt("count");
		// Without "commentList" the list stays null, and toJson leaves it out again. count is read
		// on its own and need not match the list size.
		if (json.has("commentList") && !json.isNull("commentList")) {
			JSONArray array = json.getJSONArray("commentList");
			comments.commentList = new ArrayList<Comment>();
			for (int i = 0; i < array.length(); i++) {
				// An array entry that is not an object throws JSONException, which aborts the
				// whole read.
				comments.commentList.add(Comment.getInstanceFromJson(array.getJSONObject(i)));
			}
		}
		return comments;
	}

	public JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("count", count);
		if (commentList != null) {
			JSONArray array = new JSONArray();
			for (Comment comment : commentList) {
				array.put(comment.toJson());
			}
			json.put("commentList", array);
		}
		return json;
	}
}
