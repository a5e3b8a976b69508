/*
 * Account subtype for Facebook that sets the Facebook photo source after the base constructor
 * runs. The JSON form lets the base class parse the shared fields first, then sets the user to a
 * FacebookUser built from the "user" object.
 */
package dorrarix.photos.facebook.model;

import dorrarix.photos.constant.PhotoSource;
import dorrarix.photos.model.Account;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the profile info for Facebook
 *
 */
public class FacebookAccount extends Account
{

    public FacebookAccount()
    {
        super();
        source = PhotoSource.Facebook;
    }

    public FacebookAccount(JSONObject data) throws JSONException
    {
        super(data);
        source = PhotoSource.Facebook;
        user = new FacebookUser(data.optJSONObject("user"));
    }

    @Override
    public FacebookUser getUser()
    {
        return (FacebookUser) user;
    }
}
