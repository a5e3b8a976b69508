/*
 * Account subtype marked with the Instagram photo source, whose user is built from the nested
 * "user" object and returned typed as InstagramUser.
 */
package dorrarix.photos.instagram.model;

import dorrarix.photos.constant.PhotoSource;
import dorrarix.photos.model.Account;

import org.json.JSONException;
import org.json.JSONObject;

public class InstagramAccount extends Account {

    public InstagramAccount() {
        super();
        source = PhotoSource.Instagram;
    }

    public InstagramAccount(JSONObject json) throws JSONException {
        super(json);
        source = PhotoSource.Instagram;
        // optJSONObject yields null when "user" is missing or not an object, and that null is
        // passed on.
        user = new InstagramUser(json.optJSONObject("user"));
    }

    @Override
    public InstagramUser getUser() {
        return (InstagramUser) user;
    }
}
