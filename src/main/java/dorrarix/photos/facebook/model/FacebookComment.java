/*
 * Holds one comment with its author, text, time, like count and flags, and converts it to and from
 * JSON. The strings are read leniently, while the two flags and the like count are required.
 */
package dorrarix.photos.facebook.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Facebook Comment
 */
public class FacebookComment{

    public String id;
    public FacebookUser from;
    public String message;
    public String created_time;
    public boolean can_remove;
    public int like_count;
    public boolean user_likes;

    public FacebookComment(){
        id = "";
        from = new FacebookUser();
        message = "";
        created_time = "";
        can_remove = false;
        like_count = 0;
        user_likes = false;
    }

    public FacebookComment(JSONObject data) throws JSONException{
        fromJson(data);
    }

    public void fromJson(JSONObject data) throws JSONException{
        id = data.optString("id");
        // With the JSON constructor, from stays null when the key is absent, and toJson then
        // leaves it out.
        if(data.has("from")){
            from = new FacebookUser(data.getJSONObject("from"));
        }
        message = data.optString("message");
        created_time = data.optString("created_time");
        // Unlike the optString reads above, getBoolean and getInt throw JSONException when
        // can_remove, like_count or user_likes is missing or cannot be converted. That failure
        // also stops any album or comment list being parsed around this comment.
        can_remove = data.getBoolean("can_remove");
        like_count = data.getInt("like_count");
        user_likes = data.getBoolean("user_likes");
    }

    public JSONObject toJson() throws JSONException{
        JSONObject result = new JSONObject();
        result.put("id", id);
        if(from != null){
            result.put("from", from.toJson());
        }
        result.put("message", message);
        result.put("created_time", created_time);
        result.put("can_remove", can_remove);
        result.put("like_count", like_count);
        result.put("user_likes", user_likes);
        return result;
    }
}
