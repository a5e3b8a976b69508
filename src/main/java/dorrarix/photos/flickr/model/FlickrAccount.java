package dorrarix.photos.flickr.model;

import dorrarix.photos.constant.PhotoSource;
import dorrarix.photos.model.Account;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Account whose source is always Flickr and whose user is a FlickrUser.
 */
public class FlickrAccount extends Account {

	public FlickrAccount() {
		source = PhotoSource.Flickr;
	}

	public FlickrAccount(JSONObject json) throws JSONException {
		super(json);
		// Set after super(json), so Flickr wins over any source that super read.
		this.source = PhotoSource.Flickr;
		// Replaces user after super(json), so getUser's cast holds. A missing or non-object "user"
		// passes null to FlickrUser.
		this.user = new FlickrUser(json.optJSONObject("user"));
	}

	@Override
	public FlickrUser getUser() {
		return (FlickrUser) user;
	}
}
