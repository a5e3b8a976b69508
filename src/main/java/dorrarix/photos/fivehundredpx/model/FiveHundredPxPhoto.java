/*
 * Holds one photo with its owner, image list and like, mapped to and from JSON. Instances start
 * from the field defaults and are filled by fromJson; toJson writes every key that fromJson reads
 * with a required getter, plus the optional user, images and like.
 */
package dorrarix.photos.fivehundredpx.model;

import dorrarix.photos.model.Like;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FiveHundredPxPhoto {

    public long id = 0;
    /**
     * Photo's name/title
     */
    public String name = "";
    public String description = "";
    public int times_viewed = 0;
    public double rating = 0;
    public String created_at = "";
    public int category = 0;
    public boolean privacy = false;
    public int width = 0;
    public int height = 0;
    public int votes_count = 0;
    public int favorites_count = 0;
    public int comments_count = 0;
    public boolean nsfw = false;
    public FiveHundredPxUser user = new FiveHundredPxUser();
    public List<FiveHundredPxImage> images = new ArrayList<FiveHundredPxImage>();
    /**
     * page has no initializer and stays 0 until fromJson reads it.
     */
    public int page;
    public boolean favorited = false;
    public Like like = new Like();

    public void fromJson(JSONObject json) throws JSONException {
        // Fields are assigned in order, so a missing required key such as page throws
        // JSONException after the earlier fields have already been overwritten.
        id = json.getLong("id");
        // Only name and description are optional text; created_at uses getString and is required.
        name = json.optString("name");
        description = json.optString("description");
        times_viewed = json.getInt("times_viewed");
        rating = json.getDouble("rating");
        created_at = json.getString("created_at");
        category = json.getInt("category");
        privacy = json.getBoolean("privacy");
        width = json.getInt("width");
        height = json.getInt("height");
        votes_count = json.getInt("votes_count");
        favorites_count = json.getInt("favorites_count");
        comments_count = json.getInt("comments_count");
        nsfw = json.getBoolean("nsfw");
        // Without a user key the existing user, by default an empty FiveHundredPxUser, is kept.
        if (json.has("user")) {
            user = new FiveHundredPxUser(json.getJSONObject("user"));
        }

        // Each element becomes a FiveHundredPxImage appended to the images list; a new instance
        // starts with that list empty.
        if (json.has("images")) {
            JSONArray tempImages = json.getJSONArray("images");
            for (int j = 0; j < tempImages.length(); ++j) {
                JSONObject tempImage = tempImages.getJSONObject(j);
                images.add(new FiveHundredPxImage(tempImage));
            }
        }

        page = json.getInt("page");
        favorited = json.getBoolean("favorited");

        if (json.has("like")) {
            like = new Like(json.getJSONObject("like"));
        }
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("name", name);
        json.put("description", description);
        json.put("times_viewed", times_viewed);
        json.put("rating", rating);
        json.put("created_at", created_at);
        json.put("category", category);
        json.put("privacy", privacy);
        json.put("width", width);
        json.put("height", height);
        json.put("votes_count", votes_count);
        json.put("favorites_count", favorites_count);
        json.put("comments_count", comments_count);
        json.put("nsfw", nsfw);
        if (user != null) {
            json.put("user", user.toJson());
        }
        // images is always written, as an empty array when there are none, while user and like are
        // written only when non-null.
        JSONArray tempImages = new JSONArray();
        for (FiveHundredPxImage image : images) {
            tempImages.put(image.toJson());
        }
        json.put("images", tempImages);
        json.put("page", page);
        json.put("favorited", favorited);
        if (like != null) {
            json.put("like", like.toJson());
        }
        return json;
    }
}
