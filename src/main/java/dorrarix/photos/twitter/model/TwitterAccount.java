/*
 * Account tied to Twitter: both constructors set the source to PhotoSource.Twitter. The JSON
 * constructor also builds a TwitterUser from the "user" object, which getUser casts back to its
 * Twitter type.
 */
package dorrarix.photos.twitter.model;

import dorrarix.photos.constant.PhotoSource;
import dorrarix.photos.model.Account;

import org.json.JSONException;
import org.json.JSONObject;

public class TwitterAccount extends Account {

    public TwitterAccount() {
        super();
        source = PhotoSource.Twitter;
    }

    public TwitterAccount(JSONObject json) throws JSONException {
        super(json);
        source = PhotoSource.Twitter;
        user = new TwitterUser(json.optJSONObject("user"));
    }

    @Override
    public TwitterUser getUser() {
        return (TwitterUser)this.user;
    }
}
