/*
 * Holds one photo's metadata, caption, owner and image list, and converts it to and from JSON. The
 * JSON constructor allocates the image list and hands off to fromJson. fromJson fills the string
 * fields with empty defaults and builds GooglePlusCaption, GooglePlusUser and GooglePlusImage
 * objects from nested JSON; of the top-level keys, only commentCount must be present. toJson
 * writes the same keys back.
 */
package dorrarix.photos.googleplus.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Model class to represent the photo object
 */
public class GooglePlusPhoto implements Cloneable {

    // --------------------------------------------------------------------------------------------
    // Fields
    // --------------------------------------------------------------------------------------------
    public String id;
    public String published;
    public String title;
    public GooglePlusCaption caption;
    public GooglePlusUser owner;
    public String albumId;
    public List<GooglePlusImage> images;
    public String mediaDesc;
    public int commentCount;
    public String content;
    public String nextPageToken;
    /**
     * The initializer matters for the JSON constructor: noOfPhotos stays 0 when the key is absent.
     */
    public int noOfPhotos = 0;


    // --------------------------------------------------------------------------------------------
    // Constructors
    // --------------------------------------------------------------------------------------------
    public GooglePlusPhoto() {
        id = "";
        published = "";
        title = "";
        caption = new GooglePlusCaption();
        owner = new GooglePlusUser();
        albumId = "";
        images = new ArrayList<GooglePlusImage>();
        mediaDesc = "";
        commentCount = 0;
        content = "";
        nextPageToken = "";
        noOfPhotos = 0;
    }

    public GooglePlusPhoto(JSONObject json)
            throws JSONException {

        // Must exist before fromJson runs, because fromJson appends parsed images to it; caption
        // and owner, by contrast, stay null when their keys are absent.
        images = new ArrayList<GooglePlusImage>();
        fromJson(json);
    }


    // --------------------------------------------------------------------------------------------
    // Methods
    // --------------------------------------------------------------------------------------------
    @Override
    public GooglePlusPhoto clone() throws CloneNotSupportedException {
        // Object.clone makes a shallow copy, so the clone shares the images list, caption and
        // owner with the original.
        return (GooglePlusPhoto)super.clone();
    }

    public void fromJson(JSONObject json) throws JSONException {
        id = json.optString("id");
        published = json.optString("published");
        title = json.optString("title");
        if (json.has("caption")) {
            caption = new GooglePlusCaption(json.getJSONObject("caption"));
        }
        if (json.has("owner")) {
            owner = new GooglePlusUser(json.getJSONObject("owner"));
        }
        albumId = json.optString("albumId");
        // Each image is appended, so calling fromJson again on the same instance adds to the
        // images already held; an image without height or width aborts parsing with JSONException.
        if (json.has("images")) {
            JSONArray imagesJSON = json.getJSONArray("images");
            for (int i = 0; i < imagesJSON.length(); i++) {
                JSONObject object = imagesJSON.getJSONObject(i);
                images.add(new GooglePlusImage(object));
            }
        }
        mediaDesc = json.optString("mediaDesc");
        // A missing or non-numeric commentCount throws JSONException after the earlier fields have
        // already been overwritten.
        commentCount = json.getInt("commentCount");
        content = json.optString("content");
        nextPageToken = json.optString("nextPageToken");
        if (json.has("noOfPhotos")) {
            noOfPhotos = json.getInt("noOfPhotos");
        }
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("published", published);
        json.put("title", title);
        // Caption and owner are left out when null, as after parsing JSON without them.
        if (caption != null) {
            json.put("caption", caption.toJson());
        }
        if (owner != null) {
            json.put("owner", owner.toJson());
        }
        json.put("albumId", albumId);

        // The images key is always written, as an empty array when there are no images.
        JSONArray imagesArray = new JSONArray();
        for (GooglePlusImage image : images) {
            imagesArray.put(image.toJson());
        }
        json.put("images", imagesArray);

        json.put("mediaDesc", mediaDesc);
        json.put("commentCount", commentCount);
        json.put("content", content);
        json.put("nextPageToken", nextPageToken);
        json.put("noOfPhotos", noOfPhotos);
        return json;
    }

    /**
     * string representation is the title
     */
    @Override
    public String toString() {
        return title;
    }
}
