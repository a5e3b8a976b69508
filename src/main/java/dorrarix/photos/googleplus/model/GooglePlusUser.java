/*
 * Holds a user's profile strings and converts them to and from a flat JSON object, with id serving
 * as the GUID for PhotoAPIUser. Every field is read through optString, so a parsed user has empty
 * strings for missing keys. The no-argument constructor also starts all fields empty, so in both
 * cases toJson meets no null field.
 */
package dorrarix.photos.googleplus.model;

import dorrarix.photos.base.PhotoAPIUser;

import org.json.JSONException;
import org.json.JSONObject;

public class GooglePlusUser extends PhotoAPIUser {

    // --------------------------------------------------------------------------------------------
    // Fields
    // --------------------------------------------------------------------------------------------
    public String id;
    public String name;
    public String givenName;
    public String familyName;
    public String gender;
    public String locale;
    public String uri;
    public String email;
    public String nickName;
    /**
     * The field and its JSON key share this exact spelling in fromJson and toJson; changing one
     * side alone breaks the round trip.
     */
    public String tumbnail;
    public String nextPageToken;


    // --------------------------------------------------------------------------------------------
    // Constructors
    // --------------------------------------------------------------------------------------------
    public GooglePlusUser() {
        id = "";
        name = "";
        givenName = "";
        familyName = "";
        gender = "";
        locale = "";
        uri = "";
        email = "";
        nickName = "";
        tumbnail = "";
        nextPageToken = "";
    }

    public GooglePlusUser(JSONObject json) throws JSONException {
        // Unlike the no-argument constructor, this one gives fields values only through fromJson,
        // which sets all eleven.
        fromJson(json);
    }


    // --------------------------------------------------------------------------------------------
    // Interface Methods
    // --------------------------------------------------------------------------------------------
    @Override
    public String getGUID() {
        // Returns an empty string, not null, for a user parsed from JSON without an id.
        return id;
    }


    // --------------------------------------------------------------------------------------------
    // Public Methods
    // --------------------------------------------------------------------------------------------
    @Override
    public void fromJson(JSONObject json) throws JSONException {
        id = json.optString("id");
        name = json.optString("name");
        givenName = json.optString("givenName");
        familyName = json.optString("familyName");
        gender = json.optString("gender");
        locale = json.optString("locale");
        uri = json.optString("uri");
        email = json.optString("email");
        nickName = json.optString("nickName");
        tumbnail = json.optString("tumbnail");
        nextPageToken = json.optString("nextPageToken");

    }


    @Override
    public JSONObject toJson() throws JSONException {
        // Writes the same eleven keys that fromJson reads, so a user with non-null fields survives
        // a toJson then fromJson round trip unchanged.
        JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("name", name);
        json.put("givenName", givenName);
        json.put("familyName", familyName);
        json.put("gender", gender);
        json.put("locale", locale);
        json.put("uri", uri);
        json.put("email", email);
        json.put("nickName", nickName);
        json.put("tumbnail", tumbnail);
        json.put("nextPageToken", nextPageToken);
        return json;
    }
}
