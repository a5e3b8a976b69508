/*
 * Account subtype tagged with the GooglePlus source that adds an email and keeps its user as a
 * GooglePlusUser. The JSON constructor passes the JSON to Account's constructor first, then reads
 * the email and builds the user from the nested "user" object. toJson extends Account's output
 * with the email.
 */
package dorrarix.photos.googleplus.model;

import dorrarix.photos.constant.PhotoSource;
import dorrarix.photos.model.Account;
import dorrarix.util.ExceptionLogger;
import dorrarix.util.L;

import org.json.JSONException;
import org.json.JSONObject;

public class GooglePlusAccount extends Account {

    // --------------------------------------------------------------------------------------------
    // Fields
    // --------------------------------------------------------------------------------------------
    public String email;


    // --------------------------------------------------------------------------------------------
    // Constructors
    // --------------------------------------------------------------------------------------------
    public GooglePlusAccount() {
        super();
        source = PhotoSource.GooglePlus;
    }

    public GooglePlusAccount(JSONObject json) throws JSONException {
        super(json);
        L.d("json: %s", json.toString());
        source = PhotoSource.GooglePlus;
        email = json.optString("email");
        // Replaces whatever user the Account constructor set with a GooglePlusUser, which is what
        // the cast in getUser depends on.
        user = new GooglePlusUser(json.optJSONObject("user"));
        L.d("email: %s", email);
    }

    @Override
    public GooglePlusUser getUser() {
        return (GooglePlusUser)user;
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = super.toJson();
        try {
            json.put("email", email);
            L.d("email: %s", email);
        } catch (JSONException e) {
            // On a failed put the error is logged and Account's JSON is returned without the
            // email.
            ExceptionLogger.log(e);
        }
        return json;
    }
}
