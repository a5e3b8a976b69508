/*
 * Profile of one user on the photo service, mapped to and from JSON under keys matching its
 * fields. Identity rests on id alone: equals compares ids and getGUID returns id as text. The
 * no-arg constructor gives zero and empty-string defaults; the JSON constructor hands the object
 * to PhotoAPIUser.
 */
package dorrarix.photos.fivehundredpx.model;

import dorrarix.photos.base.PhotoAPIUser;

import org.json.JSONException;
import org.json.JSONObject;

public class FiveHundredPxUser extends PhotoAPIUser {

    public long id;
    /**
     * Username
     */
    public String username;
    public String firstname;
    public String lastname;
    public int sex;
    public String city;
    public String state;
    public String country;
    public String registration_date;
    public String about;
    public String domain;
    public int upgrade_status;
    public String fullname;
    public String userpic_url;
    public String email;
    public int photos_count;
    public int affection;
    public int in_favorites_count;
    public int friends_count;
    public int followers_count;
    public String upload_limit_expiry;
    public String upgrade_status_expiry;

    public FiveHundredPxUser() {
        id = 0;
        username = "";
        firstname = "";
        lastname = "";
        sex = 0;
        city = "";
        state = "";
        country = "";
        registration_date = "";
        about = "";
        domain = "";
        upgrade_status = 0;
        fullname = "";
        userpic_url = "";
        email = "";
        photos_count = 0;
        affection = 0;
        in_favorites_count = 0;
        friends_count = 0;
        followers_count = 0;
        upload_limit_expiry = "";
        upgrade_status_expiry = "";
    }

    /**
     * Two users are equal when their ids match, whatever the other fields hold; null or any other
     * type gives false. Both ids are boxed to Long, so ids 5 and 5 compare equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof FiveHundredPxUser) {
            FiveHundredPxUser user = (FiveHundredPxUser) obj;
            return Long.valueOf(id).equals(user.id);
        }
        return false;
    }

    /**
     * Assigns no defaults itself, unlike the no-arg constructor; fields hold only what super(json)
     * sets.
     */
    public FiveHundredPxUser(JSONObject json) throws JSONException {
        super(json);
    }

    @Override
    public void fromJson(JSONObject json) throws JSONException {
        // Required keys, read with get methods that throw JSONException when missing or
        // unconvertible, are id, sex, country, upgrade_status and the five counts from
        // photos_count to followers_count. Every other text field uses optString and becomes an
        // empty string when absent.
        id = json.getLong("id");
        username = json.optString("username");
        firstname = json.optString("firstname");
        lastname = json.optString("lastname");
        sex = json.getInt("sex");
        city = json.optString("city");
        state = json.optString("state");
        country = json.getString("country");
        registration_date = json.optString("registration_date");
        about = json.optString("about");
        domain = json.optString("domain");
        upgrade_status = json.getInt("upgrade_status");
        fullname = json.optString("fullname");
        userpic_url = json.optString("userpic_url");
        email = json.optString("email");
        photos_count = json.getInt("photos_count");
        affection = json.getInt("affection");
        in_favorites_count = json.getInt("in_favorites_count");
        friends_count = json.getInt("friends_count");
        followers_count = json.getInt("followers_count");
        upload_limit_expiry = json.optString("upload_limit_expiry");
        upgrade_status_expiry = json.optString("upgrade_status_expiry");
    }

    @Override
    public JSONObject toJson() throws JSONException {
        // Writes all twenty-two fields; with org.json a null String value removes the key instead
        // of writing it.
        JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("username", username);
        json.put("firstname", firstname);
        json.put("lastname", lastname);
        json.put("sex", sex);
        json.put("city", city);
        json.put("state", state);
        json.put("country", country);
        json.put("registration_date", registration_date);
        json.put("about", about);
        json.put("domain", domain);
        json.put("upgrade_status", upgrade_status);
        json.put("fullname", fullname);
        json.put("userpic_url", userpic_url);
        json.put("email", email);
        json.put("photos_count", photos_count);
        json.put("affection", affection);
        json.put("in_favorites_count", in_favorites_count);
        json.put("friends_count", friends_count);
        json.put("followers_count", followers_count);
        json.put("upload_limit_expiry", upload_limit_expiry);
        json.put("upgrade_status_expiry", upgrade_status_expiry);

        return json;
    }

    @Override
    public String getGUID() {
        // Decimal form of id, so id 1234 gives "1234" and equal users share a GUID.
        return Long.toString(id);
    }
}
