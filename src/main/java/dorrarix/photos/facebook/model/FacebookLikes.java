/*
 * Holds a like count and a list of likers, read from and written to JSON in the same "count" and
 * "users" shape, each user going through FacebookUser's JSON constructor and toJson.
 */
package dorrarix.photos.facebook.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Facebook Likes: the like count and the users who liked, kept apart, so the count can be a
 * server total larger than the list.
 */
public class FacebookLikes{

    public int count;
    public List<FacebookUser> users;

    public FacebookLikes(){
        count = 0;
        users = new ArrayList<FacebookUser>();
    }

    public FacebookLikes(JSONObject data) throws JSONException{
        // Created before fromJson, which only adds to the list and never clears it.
        users = new ArrayList<FacebookUser>();
        fromJson(data);
    }

    public void fromJson(JSONObject data) throws JSONException{
        // A missing "count" reads as 0.
        count = data.optInt("count");
        // Without "users" the list keeps whatever it held, e.g. empty after the constructor.
        if(data.has("users")){
            JSONArray profs = data.getJSONArray("users");
            for(int i = 0; i < profs.length(); i++) {
                users.add(new FacebookUser(profs.getJSONObject(i)));
            }
        }
    }

    public JSONObject toJson() throws JSONException{
        JSONObject result = new JSONObject();
        result.put("count", count);
        JSONArray userArray = new JSONArray();
        for (FacebookUser user : users) {
            userArray.put(user.toJson());
        }
        // "users" is always written, as an empty array when there are none.
        result.put("users", userArray);
        return result;
    }
}
