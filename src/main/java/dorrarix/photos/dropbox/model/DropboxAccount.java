/*
 * Account subclass tagged with the Dropbox photo source, whose user is read back from JSON as a
 * DropboxUser.
 */
package dorrarix.photos.dropbox.model;

import dorrarix.photos.constant.PhotoSource;
import dorrarix.photos.model.Account;

import org.json.JSONException;
import org.json.JSONObject;

public class DropboxAccount extends Account {
	public DropboxAccount() {
		super();
		source = PhotoSource.Dropbox;
	}
	public DropboxAccount(JSONObject json) throws JSONException {
		super(json);
		source = PhotoSource.Dropbox;
		user = new DropboxUser(json.optJSONObject("user"));
	}
	/**
	 * Narrows the return type so callers reach the Dropbox user fields without casting themselves.
	 */
	@Override
	public DropboxUser getUser() {
		return (DropboxUser)user;
	}
}
