package dorrarix.photos.model;

import dorrarix.photos.facebook.model.FacebookComment;
import dorrarix.photos.fivehundredpx.model.FiveHundredPxComment;
import dorrarix.photos.flickr.model.FlickrComment;
import dorrarix.photos.flickr.model.FlickrUser;
import dorrarix.photos.googleplus.model.GooglePlusPhoto;
import dorrarix.photos.instagram.model.InstagramComment;

import org.codehaus.jackson.annotate.JsonProperty;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One comment on a photo from any source, with its author reduced to a User. createdTime is kept
 * as the source gave it.
 */
public class Comment {
	@JsonProperty("id")
	public String id;

	@JsonProperty("text")
	public String text;

	@JsonProperty("createdTime")
	public String createdTime;

	@JsonProperty("user")
	public User user;

	public Comment() {
	}

	public Comment(FacebookComment facebookComment) {
		if (facebookComment != null) {
			this.id = facebookComment.id;
			this.text = facebookComment.message;
			this.createdTime = facebookComment.created_time;
			this.user = new User(facebookComment.from);
		}
	}

	public Comment(FiveHundredPxComment fiveHundredPxComment) {
		if (fiveHundredPxComment != null) {
			// Concatenation turns the source's id into text, e.g. a numeric id 42 becomes "42".
			this.id = fiveHundredPxComment.id + "";
			this.text = fiveHundredPxComment.body;
			this.createdTime = fiveHundredPxComment.created_at;
			this.user = new User(fiveHundredPxComment.user);
		}
	}

	/**
	 * Flickr names the author by nsid, name and icon parts on the comment itself.
	 */
	public Comment(FlickrComment flickrComment) {
		// A null source leaves every field null, including user.
		if (flickrComment != null) {
			this.id = flickrComment.id;
			this.text = flickrComment._content;
			this.createdTime = flickrComment.datecreate;

			// A Flickr comment carries no user object, so the author is put together from the
			// comment's own fields. getUserIconUrl then builds the icon from these.
			FlickrUser author = new FlickrUser();
			author.id = flickrComment.author;
			author.name = flickrComment.authorname;
			author.iconServer = flickrComment.iconserver;
			// The farm is an int on the comment but text on FlickrUser, e.g. 3 becomes "3"; an
			// unset farm is 0 and becomes "0".
			author.iconFrame = flickrComment.iconfarm + "";
			this.user = new User(author);
		}
	}

	/**
	 * Google+ comments arrive as GooglePlusPhoto entries: the text is the content, the author the
	 * owner.
	 */
	public Comment(GooglePlusPhoto googlePlusPhoto) {
		if (googlePlusPhoto != null) {
			this.id = googlePlusPhoto.id;
			this.text = googlePlusPhoto.content;
			this.createdTime = googlePlusPhoto.published;
			this.user = new User(googlePlusPhoto.owner);
		}
	}

	public Comment(InstagramComment instagramComment) {
		if (instagramComment != null) {
			this.id = instagramComment.id;
			this.text = instagramComment.text;
			this.createdTime = instagramComment.created_time;
			this.user = new User(instagramComment.from);
		}
	}

	/**
	 * Reads the keys toJson writes; the user is read with User.getInstanceFromJson.
	 */
	public static Comment getInstanceFromJson(JSONObject json) throws JSONException {
		Comment comment = new Comment();
		comment.id = json.optString("id");
		comment.text = json.optString("text");
		comment.createdTime = json.optString("createdTime");
		// A JSON null "user" is skipped just like a missing one, leaving user null.
		if (json.has("user") && !json.isNull("user")) {
			comment.user = User.getInstanceFromJson(json.getJSONObject("user"));
		}
		return comment;
	}

	public JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("id", id);
		json.put("text", text);
		json.put("createdTime", createdTime);
		// Without a user the key is left out, and getInstanceFromJson reads that back as null.
		if (user != null) {
			json.put("user", user.toJson());
		}
		return json;
	}
}
