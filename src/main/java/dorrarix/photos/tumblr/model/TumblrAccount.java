/*
 * Account specialization tagged with the Tumblr source. The JSON constructor also builds a
 * TumblrUser from the nested "user" object, which getUser then hands back through a cast.
 */
package dorrarix.photos.tumblr.model;

import dorrarix.photos.constant.PhotoSource;
import dorrarix.photos.model.Account;

import org.json.JSONException;
import org.json.JSONObject;

public class TumblrAccount extends Account {

	public TumblrAccount() {
		source = PhotoSource.Tumblr;
	}

	public TumblrAccount(JSONObject json) throws JSONException {
		super(json);
		this.source = PhotoSource.Tumblr;
		this.user = new TumblrUser(json.optJSONObject("user"));
	}

	@Override
	public TumblrUser getUser() {
		// The cast works only when user holds a TumblrUser, as the JSON constructor sets it; any
		// other Account user type would throw ClassCastException here.
		return (TumblrUser) user;
	}
}
