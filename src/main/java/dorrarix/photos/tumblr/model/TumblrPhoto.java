/*
 * Data holder for one Tumblr photo post, with its scalar fields, an optional caption, an optional
 * original-size image, a list of images and a Like. fromJson reads required scalars strictly and
 * nested objects only when their keys are present. toJson writes nested objects only when they are
 * non-null. The JSON constructor must create photoList before fromJson runs, because fromJson
 * appends to that list rather than replacing it.
 */
package dorrarix.photos.tumblr.model;

import dorrarix.photos.model.Like;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TumblrPhoto {

	public String blog_name;
	public long id;
	public String post_url;
	public String slug;
	public String type;
	public String date;
	public long timestamp;
	public String format;
	public String reblog_key;
	public boolean liked;
	public int note_count;
	public String source_url;
	public String source_title;
	public TumblrCaption captionDetails;
	public boolean can_replay;
	public TumblrImage originalSize;
	public List<TumblrImage> photoList;
	public Like like;

	/**
	 * Unlike the other nested fields, originalSize is left null here, so toJson omits it for a
	 * blank photo.
	 */
	public TumblrPhoto() {

		blog_name = "";
		id = 0l;
		post_url = "";
		slug = "";
		type = "";
		date = "";
		timestamp = 0l;
		format = "";
		reblog_key = "";
		liked = false;
		note_count = 0;
		source_url = "";
		source_title = "";
		captionDetails = new TumblrCaption();
		can_replay = false;
		photoList = new ArrayList<TumblrImage>();
		like = new Like();
	}

	/**
	 * The copy shares the same captionDetails and like objects with the source. It starts with a
	 * fresh empty photoList and leaves originalSize null, so image data is not carried over.
	 */
	public TumblrPhoto(TumblrPhoto tPhoto) {

		blog_name = tPhoto.blog_name;
		id = tPhoto.id;
		post_url = tPhoto.post_url;
		slug = tPhoto.slug;
		type = tPhoto.type;
		date = tPhoto.date;
		timestamp = tPhoto.timestamp;
		format = tPhoto.format;
		reblog_key = tPhoto.reblog_key;
		liked = tPhoto.liked;
		note_count = tPhoto.note_count;
		source_url = tPhoto.source_url;
		source_title = tPhoto.source_title;
		captionDetails = tPhoto.captionDetails;
		can_replay = tPhoto.can_replay;
		photoList = new ArrayList<TumblrImage>();
		like = tPhoto.like;
	}

	/**
	 * photoList is created first because fromJson appends images to it; without this the first
	 * image add would throw NullPointerException.
	 */
	public TumblrPhoto(JSONObject json) throws JSONException {
		photoList = new ArrayList<TumblrImage>();
		fromJson(json);
	}

	/**
	 * The keys id, timestamp, liked, note_count and can_replay are required; get* throws
	 * JSONException if any is missing. Calling fromJson again on the same object appends to
	 * photoList, so the images from both calls pile up.
	 */
	public void fromJson(JSONObject json) throws JSONException {
		blog_name = json.optString("blog_name");
		id = json.getLong("id");
		post_url = json.optString("post_url");
		slug = json.optString("slug");
		type = json.optString("type");
		date = json.optString("date");
		timestamp = json.getLong("timestamp");
		format = json.optString("format");
		reblog_key = json.optString("reblog_key");
		liked = json.getBoolean("liked");
		note_count = json.getInt("note_count");
		source_url = json.optString("source_url");
		source_title = json.optString("source_title");
		// When the key is absent, captionDetails keeps its current value. That value is null after
		// the JSON constructor and a blank caption after the no-arg constructor.
		if (json.has("captionDetails")) {
			captionDetails = new TumblrCaption(json.getJSONObject("captionDetails"));
		}
		can_replay = json.getBoolean("can_replay");
		if (json.has("originalSize")) {
			originalSize = new TumblrImage(json.getJSONObject("originalSize"));
		}
		if (json.has("photoList")) {
			JSONArray photos = json.getJSONArray("photoList");
			for (int i=0;i<photos.length();i++) {
				JSONObject photo = photos.getJSONObject(i);
				photoList.add(new TumblrImage(photo));
			}
		}
		if (json.has("like")) {
			like = new Like(json.getJSONObject("like"));
		}
	}

	/**
	 * The nested objects are written only if non-null, which matches the has() checks in fromJson.
	 * photoList is always written, as an empty array when it has no images.
	 */
	public JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject();

		json.put("blog_name", blog_name);
		json.put("id", id);
		json.put("post_url", post_url);
		json.put("slug", slug);
		json.put("type", type);
		json.put("date", date);
		json.put("timestamp", timestamp);
		json.put("format", format);
		json.put("reblog_key", reblog_key);
		json.put("liked", liked);
		json.put("note_count", note_count);
		json.put("source_url", source_url);
		json.put("source_title", source_title);
		if (captionDetails != null) {
			json.put("captionDetails", captionDetails.toJson());
		}
		json.put("can_replay", can_replay);
		if (originalSize != null) {
			json.put("originalSize", originalSize.toJson());
		}
		JSONArray photos = new JSONArray();
		for (TumblrImage photo:photoList) {
			photos.put(photo.toJson());
		}
		json.put("photoList", photos);
		if (like != null) {
			json.put("like", like.toJson());
		}
		return json;
	}

}
