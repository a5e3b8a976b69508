/*
 * Holds one album's fields and converts it to and from JSON. fromJson reads the scalar fields
 * leniently with opt reads and builds the nested owner, likes, user likes and comments from their
 * own JSON forms. toJson writes the same keys back, so its output can be read again by fromJson.
 * The JSON constructor must create the three lists before calling fromJson, because fromJson adds
 * to them rather than replacing them.
 */
package dorrarix.photos.facebook.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Container for album properties returned by a Facebook Graph request
 *
 */
public class FacebookAlbum{

	public String id;
	public FacebookUser from;
    public String name;
	public String link;
	public String cover_photo;
    public String privacy;
    public int count;
    public String type;
    public String created_time;
    public String updated_time;
    public boolean can_upload;
    public List<FacebookLikes> likes;
    public List<FacebookUser> userLikes;
    public List<FacebookComment> comments;

	/**
	 * Fills every field with an empty value, so toJson and toString work on a new album without
	 * null checks.
	 */
	public FacebookAlbum(){
        id = "";
        from = new FacebookUser();
        name = "";
        link = "";
        cover_photo = "";
        privacy = "";
        count = 0;
        type = "";
        created_time = "";
        updated_time = "";
        can_upload = false;
        likes = new ArrayList<FacebookLikes>();
        userLikes = new ArrayList<FacebookUser>();
        comments = new ArrayList<FacebookComment>();
	}
	
	/**
	 * Only the lists are set up here. from stays null unless the data has a "from" key, and toJson
	 * then leaves that key out.
	 */
	public FacebookAlbum(JSONObject data) throws JSONException{
        likes = new ArrayList<FacebookLikes>();
        userLikes = new ArrayList<FacebookUser>();
        comments = new ArrayList<FacebookComment>();
		fromJson(data);
	}
	
	/**
	 * Entries are appended to the existing lists. Calling this twice on the same album doubles
	 * them: an album with two likes, read twice, holds four.
	 */
	public void fromJson(JSONObject data) throws JSONException{

		id = data.optString("id");
        if(data.has("from")){
            from = new FacebookUser(data.getJSONObject("from"));
        }
        name = data.optString("name");
		link = data.optString("link");
		cover_photo = data.optString("cover_photo");
        privacy = data.optString("privacy");
        // Like the optString reads, optInt falls back to 0 when "count" is missing or not
        // numeric, so the rest of the parse continues.
        count = data.optInt("count");
        type = data.optString("type");
        created_time = data.optString("created_time");
        updated_time = data.optString("updated_time");
        can_upload = data.optBoolean("can_upload");
        // If a list key is present but is not an array, or one of its elements is not an object,
        // getJSONArray or getJSONObject throws JSONException. The parse then stops, and the fields
        // read before that point keep their new values.
        if(data.has("likes")){
            JSONArray profs = data.getJSONArray("likes");
            for(int i = 0; i < profs.length(); i++) {
                JSONObject pf = profs.getJSONObject(i);
                likes.add(new FacebookLikes(pf));
            }
        }
        if(data.has("userLikes")){
            JSONArray profs = data.getJSONArray("userLikes");
            for(int i = 0; i < profs.length(); i++) {
                JSONObject pf = profs.getJSONObject(i);
                userLikes.add(new FacebookUser(pf));
            }
        }
        if(data.has("comments")){
            JSONArray profs = data.getJSONArray("comments");
            for(int i = 0; i < profs.length(); i++) {
                JSONObject pf = profs.getJSONObject(i);
                comments.add(new FacebookComment(pf));
            }
        }
	}

    public JSONObject toJson() throws JSONException{
        JSONObject result = new JSONObject();
        result.put("id", id);
        if(from != null){
            result.put("from", from.toJson());
        }
        result.put("name", name);
        result.put("link", link);
        result.put("cover_photo", cover_photo);
        result.put("privacy", privacy);
        result.put("count", count);
        result.put("type", type);
        result.put("created_time", created_time);
        result.put("updated_time", updated_time);
        result.put("can_upload", can_upload);

        // Each list is written even when it is empty. A round trip therefore yields "likes": []
        // rather than a missing key, and fromJson accepts either form.
        JSONArray likeArray = new JSONArray();
        for (FacebookLikes like : likes) {
            likeArray.put(like.toJson());
        }
        result.put("likes", likeArray);

        JSONArray commentArray = new JSONArray();
        for (FacebookComment comment : comments) {
            commentArray.put(comment.toJson());
        }
        result.put("comments", commentArray);

        JSONArray userLikeArray = new JSONArray();
        for (FacebookUser userLike : userLikes) {
            userLikeArray.put(userLike.toJson());
        }
        result.put("userLikes", userLikeArray);

        return result;
    }

    @Override
    public String toString(){
        return name;
    }
}
