/*
 * Holds one photo's fields, its list of image sizes and its nested owner, caption, comments and
 * likes, and converts it to and from JSON. fromJson reads most strings leniently but requires
 * height and width. It builds nested objects only for keys that are present and appends each entry
 * of "images". toJson writes the same keys, so its output parses back through fromJson. The copy
 * constructor shares the nested objects and the images list with the source photo, so a change to
 * them shows in both.
 */
package dorrarix.photos.facebook.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Container for photo properties returned by a Facebook Graph request
 *
 */
public class FacebookPhoto{

	public String id;
	public FacebookUser from;
    public String name;
	public String picture;
	public String source;
    public int height;
    public int width;
	public List<FacebookImage> images;
	public String link;
	public String icon;
	public String updated_time;
    public FacebookCaption caption;
    public FacebookComments comments;
    public FacebookLikes likes;
    public String object_id;
    public String postId;
	public String before;
	public String after;

	/**
	 * postId, before and after are not set here and stay null. org.json's put with a null value
	 * drops the key, so toJson omits them.
	 */
	public FacebookPhoto(){
        object_id = "";
		id = "";
        name = "";
		picture = "";
		source = "";
        height = 0;
        width = 0;
		link = "";
		icon = "";
        updated_time = "";
        from = new FacebookUser();
        caption = new FacebookCaption();
        likes = new FacebookLikes();
        comments = new FacebookComments();
		images = new ArrayList<FacebookImage>();
	}

    /**
     * Strings and sizes are copied by value. from, caption, likes, comments and images are the
     * same objects as in photo, not copies.
     */
    public FacebookPhoto(FacebookPhoto photo){
        object_id = photo.object_id;
        id = photo.id;
        name = photo.name;
        picture = photo.picture;
        source = photo.source;
        height = photo.height;
        width = photo.width;
        link = photo.link;
        icon = photo.icon;
        updated_time = photo.updated_time;
        from = photo.from;
        caption = photo.caption;
        likes = photo.likes;
        comments = photo.comments;
        images = photo.images;
        postId = photo.postId;
    }
	
	/**
	 * from, caption, likes and comments stay null when their keys are absent, and toJson skips
	 * them.
	 */
	public FacebookPhoto(JSONObject data) throws JSONException{
		images = new ArrayList<FacebookImage>();
		fromJson(data);
	}
	
	public void fromJson(JSONObject data) throws JSONException{

		id = data.optString("id");
        if(data.has("from")){
            from = new FacebookUser(data.getJSONObject("from"));
        }
        name = data.optString("name");
		picture = data.optString("picture");
		source = data.optString("source");
        // height and width are required, and getInt throws JSONException when either is missing or
        // not numeric.
        height = data.getInt("height");
        width = data.getInt("width");

		// Images are appended in array order. A missing key leaves the list empty.
		if(data.has("images")){
			JSONArray imgs = data.getJSONArray("images");
			for(int i = 0; i < imgs.length(); i++) {
				JSONObject img = imgs.getJSONObject(i);
				images.add(new FacebookImage(img));
			}
		}

		link = data.optString("link");
		icon = data.optString("icon");
        updated_time = data.optString("updated_time");
        // FacebookComments.fromJson requires "count", so a comments object without it fails the
        // whole photo parse.
        if(data.has("comments")){
            comments = new FacebookComments(data.getJSONObject("comments"));
        }
        if(data.has("likes")){
            likes = new FacebookLikes(data.getJSONObject("likes"));
        }
        if(data.has("caption")){
            caption = new FacebookCaption(data.getJSONObject("caption"));
        }
        object_id = data.optString("object_id");
        postId = data.optString("postId");
		// before and after are read leniently and become empty strings when absent.
		before = data.optString("before");
		after = data.optString("after");
	}
	
	public JSONObject toJson() throws JSONException{
		JSONObject result = new JSONObject();
		result.put("id", id);
        if(from != null){
            result.put("from", from.toJson());
        }
        result.put("name", name);
        result.put("picture", picture);
		result.put("source", source);
        result.put("height", height);
        result.put("width", width);
		JSONArray imgArray = new JSONArray();
		for (FacebookImage image : images) {
			imgArray.put(image.toJson());
		}
		result.put("images", imgArray);
		result.put("link", link);
		result.put("icon", icon);
        result.put("updated_time", updated_time);
        if(comments != null){
            result.put("comments", comments.toJson());
        }
        if(likes != null){
            result.put("likes", likes.toJson());
        }
        if(caption != null){
            result.put("caption", caption.toJson());
        }
        result.put("object_id", object_id);
        result.put("postId", postId);
		result.put("before", before);
		result.put("after", after);

		return result;
	}
}
