package dorrarix.photos.model;

import dorrarix.photos.facebook.model.FacebookUser;
import dorrarix.photos.fivehundredpx.model.FiveHundredPxUser;
import dorrarix.photos.flickr.model.FlickrUser;
import dorrarix.photos.instagram.model.InstagramUser;
import dorrarix.photos.tumblr.model.TumblrUser;
import dorrarix.photos.twitter.model.TwitterUser;

import org.codehaus.jackson.annotate.JsonProperty;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One user's like (or favorite) of a photo. user stays null for a Like built empty.
 */
public class Like {
	@JsonProperty("user")
	public User user;

	public Like() {
	}

	/**
	 * Reads the "user" object that toJson writes, in the full form User.toJson gives.
	 */
	public Like(JSONObject json) throws JSONException {
		// A missing or JSON-null user leaves user null, so the empty object toJson writes for a
		// user-less like reads back the same way.
		if (json.has("user") && !json.isNull("user")) {
			user = new User(json.getJSONObject("user"));
		}
	}

	public Like(FacebookUser facebookUser) {
		user = new User(facebookUser);
	}

	public Like(FiveHundredPxUser fiveHundredPxUser) {
		user = new User(fiveHundredPxUser);
	}

	public Like(FlickrUser flickrUser) {
		user = new User(flickrUser);
	}

	public Like(InstagramUser instagramUser) {
		user = new User(instagramUser);
	}

	public Like(TumblrUser tumblrUser) {
		user = new User(tumblrUser);
	}

	public Like(TwitterUser twitterUser) {
		user = new User(twitterUser);
	}

	public JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject();
		if (user != null) {
			// For a null user the result is {}, which Likes also writes for a null entry.
			json.put("user", user.toJson());
		}
		return json;
	}
}
