/*
 * Groups three sizes of one photo, each a url with a width and height, and maps them to and from
 * JSON under the keys "lowResolution", "thumbnail" and "standardResolution".
 */
package dorrarix.photos.instagram.model;

import org.json.JSONException;
import org.json.JSONObject;

public class InstagramImages {
	public InstagramImage lowResolution;
	public InstagramImage thumbnail;
	public InstagramImage standardResolution;

	public InstagramImages() {
		lowResolution = new InstagramImage();
		thumbnail = new InstagramImage();
		standardResolution = new InstagramImage();
	}

	/**
	 * Unlike the no-arg constructor, sizes absent from the JSON stay null here, and toJson then
	 * skips them.
	 */
	public InstagramImages(JSONObject data) throws JSONException {
		fromJson(data);
	}

	public void fromJson(JSONObject data) throws JSONException {
		if (data.has("lowResolution")) lowResolution = new InstagramImage(data.getJSONObject("lowResolution"));
		if (data.has("thumbnail")) thumbnail = new InstagramImage(data.getJSONObject("thumbnail"));
		if (data.has("standardResolution")) standardResolution = new InstagramImage(data.getJSONObject("standardResolution"));
	}
	
	public JSONObject toJson() throws JSONException {
		JSONObject jsonObject = new JSONObject();
		if (lowResolution != null) jsonObject.put("lowResolution", lowResolution.toJson());
		if (thumbnail != null) jsonObject.put("thumbnail", thumbnail.toJson());
		if (standardResolution != null) jsonObject.put("standardResolution", standardResolution.toJson());
		return jsonObject;
	}

	/**
	 * One rendition of an image; the default is an empty url at 100 by 100.
	 */
	public static class InstagramImage {
		public String url;
		public int width;
		public int height;

		public InstagramImage() {
			url = "";
			width = 100;
			height = 100;
		}

		public InstagramImage(JSONObject data) throws JSONException {
			fromJson(data);
		}
		
		/**
		 * url falls back to "" when missing, but getInt throws JSONException if width or height is
		 * missing or not numeric; a numeric string such as "640" is accepted and read as 640.
		 */
		public void fromJson(JSONObject data) throws JSONException {
			url = data.optString("url");
			width = data.getInt("width");
			height = data.getInt("height");
		}
		
		public JSONObject toJson() throws JSONException {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("url", url);
			jsonObject.put("width", width);
			jsonObject.put("height", height);
			return jsonObject;
		}
	}
}
