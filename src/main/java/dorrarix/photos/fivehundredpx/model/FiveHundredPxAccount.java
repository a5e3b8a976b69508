/*
 * Account tagged with the FiveHundredPx source. The JSON constructor lets Account parse the shared
 * part, then wraps the nested user object in a FiveHundredPxUser.
 */
package dorrarix.photos.fivehundredpx.model;

import dorrarix.photos.constant.PhotoSource;
import dorrarix.photos.model.Account;

import org.json.JSONException;
import org.json.JSONObject;

public class FiveHundredPxAccount extends Account {

    public FiveHundredPxAccount() {
        this.source = PhotoSource.FiveHundredPx;
    }

    public FiveHundredPxAccount(JSONObject json) throws JSONException {
        super(json);
        this.source = PhotoSource.FiveHundredPx;
        this.user = new FiveHundredPxUser(json.optJSONObject("user"));
    }

    @Override
    public FiveHundredPxUser getUser() {
        // The cast throws ClassCastException when user holds another type.
        return (FiveHundredPxUser) user;
    }
}
