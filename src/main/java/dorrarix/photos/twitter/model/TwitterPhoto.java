/*
 * Represents a tweet carrying photos, with its author, counters, image list, caption and like,
 * stored as a JSON object whose keys match the field names. The JSON constructor creates an empty
 * image list and then fills the fields through fromJson. toJson writes the user, caption and like
 * only when they are non-null and always writes the image list, so its output reads back through
 * fromJson. The copy constructor shares the nested objects but gives the copy its own list.
 */
package dorrarix.photos.twitter.model;

import dorrarix.photos.model.Like;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TwitterPhoto {
    public long               id;
    public String             text;
    public String             source;
    public TwitterUser        twitterUser;
    public int                retweet_count;
    public boolean            favorited;
    public boolean            retweeted;
    public List<TwitterImage> photoList;
    public String             created_at;
    public TwitterCaption     caption;
    public Like like;


    public TwitterPhoto() {
        id            = 0;
        text          = "";
        source        = "";
        twitterUser   = new TwitterUser();
        retweet_count = 0;
        photoList     = new ArrayList<TwitterImage>();
        caption       = new TwitterCaption();
        like = new Like();
    }

    /**
     * Shallow copy: user, caption and like are shared with other; the image list is copied, so
     * each copy gets its own images.
     */
    public TwitterPhoto(TwitterPhoto other) {
        id = other.id;
        text          = other.text;
        source        = other.source;
        twitterUser   = other.twitterUser;
        retweet_count = other.retweet_count;
        favorited     = other.favorited;
        retweeted     = other.retweeted;
        caption       = other.caption;
        photoList     = new ArrayList<TwitterImage>(other.photoList);
        created_at    = other.created_at;
        like = other.like;
    }

    public TwitterPhoto(JSONObject json) throws JSONException {
        // fromJson appends to the list and toJson iterates it
        photoList = new ArrayList<TwitterImage>();
        fromJson(json);
    }

    /**
     * Images are appended to photoList rather than replacing it, so calling this twice on one
     * object duplicates them. When the object was built from JSON, twitterUser, caption and like
     * stay null if their keys are missing, because the JSON constructor only creates photoList
     * first; the null checks in toJson cover that case.
     */
    public void fromJson(JSONObject json) throws JSONException {
        id            = json.optLong("id");
        text          = json.optString("text");
        source        = json.optString("source");

        if(json.has("twitterUser"))
            twitterUser   = new TwitterUser(json.getJSONObject("twitterUser"));

        // retweet_count, favorited and retweeted are required: getInt and getBoolean throw
        // JSONException when a key is missing, unlike the opt reads around them.
        retweet_count = json.getInt("retweet_count");
        favorited     = json.getBoolean("favorited");
        retweeted     = json.getBoolean("retweeted");
        if(json.has("photoList")) {
            JSONArray array = json.getJSONArray("photoList");
            for(int i = 0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);
                photoList.add(new TwitterImage(obj));
            }
        }

        created_at    = json.optString("created_at");
        if(json.has("caption"))
            caption   = new TwitterCaption(json.getJSONObject("caption"));

        if(json.has("like")) {
            like = new Like(json.getJSONObject("like"));
        }
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("text", text);
        json.put("source", source);
        if(twitterUser != null) json.put("twitterUser", twitterUser.toJson());
        json.put("retweet_count", retweet_count);
        json.put("favorited", favorited);
        json.put("retweeted", retweeted);

        JSONArray photoListJson = new JSONArray();
        // Each image goes through TwitterImage.toJson in list order; an empty list still yields an
        // empty array.
        for(TwitterImage photo : photoList) photoListJson.put(photo.toJson());

        json.put("photoList", photoListJson);
        json.put("created_at", created_at);
        if(caption != null) json.put("caption", caption.toJson());
        if(like != null) json.put("like", like.toJson());
        return json;
    }
}
