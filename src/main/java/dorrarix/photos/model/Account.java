package dorrarix.photos.model;

import dorrarix.photos.base.PhotoAPIUser;
import dorrarix.photos.constant.PhotoSource;
import dorrarix.util.ExceptionLogger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A signed-in account of one photo source: its tokens and its user. The subclasses fix the
 * source and rebuild their own user type from the "user" object of the stored JSON.
 */
public class Account {

	public PhotoSource source;
	public PhotoAPIUser user;
	public String accessToken;
	public String tokenSecret;
	public long tokenExpiry;

	public Account() {
	}

	/**
	 * Reads what toJson writes. The user is left to the subclass, which knows its type; a token
	 * missing from the JSON stays null.
	 */
	public Account(JSONObject json) throws JSONException {
		// Without a "source" key the source stays null, and toJson leaves it out again.
		if (json.has("source")) {
			source = PhotoSource.fromString(json.getString("source"));
		}
		// With a null fallback, a missing token stays null instead of becoming "".
		accessToken = json.optString("accessToken", null);
		tokenSecret = json.optString("tokenSecret", null);
		// A missing expiry reads as 0.
		tokenExpiry = json.optLong("tokenExpiry");
	}

	/**
	 * Never set by this class; a subclass fills it from the "user" object.
	 */
	public PhotoAPIUser getUser() {
		return user;
	}

	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		try {
			if (source != null) {
				json.put("source", source.getCode());
			}
			if (user != null) {
				json.put("user", user.toJson());
			}
			// A null token is left out, so it reads back as null.
			json.put("accessToken", accessToken);
			json.put("tokenSecret", tokenSecret);
			json.put("tokenExpiry", tokenExpiry);
		} catch (JSONException e) {
			ExceptionLogger.log(e);
		}
		return json;
	}

	/**
	 * The JSON text that AccountManager stores and later hands back to the JSON constructor.
	 */
	@Override
	public String toString() {
		return toJson().toString();
	}
}
