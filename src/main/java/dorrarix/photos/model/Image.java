package dorrarix.photos.model;

import android.net.Uri;

import dorrarix.photos.dropbox.model.DropboxImage;
import dorrarix.photos.facebook.model.FacebookImage;
import dorrarix.photos.fivehundredpx.model.FiveHundredPxImage;
import dorrarix.photos.flickr.model.FlickrImage;
import dorrarix.photos.googleplus.model.GooglePlusImage;
import dorrarix.photos.instagram.model.InstagramImages;
import dorrarix.photos.tumblr.model.TumblrImage;
import dorrarix.photos.twitter.model.TwitterImage;

import org.codehaus.jackson.annotate.JsonProperty;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One rendition of a photo: its URL (or local path) and its size in pixels. 0 for width or height
 * means the source did not give it.
 */
public class Image {
	@JsonProperty("url")
	public String url;

	@JsonProperty("width")
	public int width;

	@JsonProperty("height")
	public int height;

	public Image() {
	}

	public Image(String url, int width, int height) {
		this.url = url;
		this.width = width;
		this.height = height;
	}

	public Image(DropboxImage image) {
		// A null image throws NullPointerException here; the same holds for every source
		// constructor below.
		this(image.url, image.width, image.height);
	}

	/**
	 * Facebook calls the URL "source".
	 */
	public Image(FacebookImage image) {
		this(image.source, image.width, image.height);
	}

	/**
	 * 500px gives a size code instead of pixels: 1, 2 and 3 are squares of 70, 140 and 280 pixels,
	 * 4 is 900 pixels on the longest edge. Any other code leaves the size 0.
	 */
	public Image(FiveHundredPxImage image) {
		this.url = image.url;
		int edge;
		switch (image.size) {
		case 1:
			edge = 70;
			break;
		case 2:
			edge = 140;
			break;
		case 3:
			edge = 280;
			break;
		case 4:
			edge = 900;
			break;
		default:
			edge = 0;
			break;
		}
		// Both sides get the same edge, e.g. code 2 gives 140 by 140.
		this.width = edge;
		this.height = edge;
	}

	public Image(FlickrImage image) {
		this(image.url, image.width, image.height);
	}

	public Image(GooglePlusImage image) {
		this(image.url, image.width, image.height);
	}

	public Image(InstagramImages.InstagramImage image) {
		this(image.url, image.width, image.height);
	}

	public Image(TumblrImage image) {
		this(image.url, image.width, image.height);
	}

	public Image(TwitterImage image) {
		this(image.url, image.width, image.height);
	}

	/**
	 * The image as the cast receiver gets it, for an image it can load by its URL.
	 */
	public JSONObject getChromecastJson() throws JSONException {
		// Same keys and values as toJson.
		JSONObject json = new JSONObject();
		json.put("url", url);
		json.put("width", width);
		json.put("height", height);
		return json;
	}

	/**
	 * For a local image: the URL points at the app's file server, whose "/file" route serves the
	 * local path, e.g. "http://host:port" and "/sdcard/a.jpg" give "http://host:port/file/sdcard/a.jpg".
	 * Without a server (basePath null) the plain path is sent.
	 */
	public JSONObject getChromecastJson(String basePath) throws JSONException {
		JSONObject json = getChromecastJson();
		// url is expected to be a local path starting with "/"; otherwise the route and the path
		// run together, as in "/filesdcard".
		if (basePath != null) {
			// Uri.encode keeps "/" so the path segments survive, and escapes the rest, e.g.
			// "/sdcard/my photo.jpg" becomes "/sdcard/my%20photo.jpg".
			json.put("url", basePath + "/file" + Uri.encode(url, "/"));
		}
		return json;
	}

	/**
	 * Reads the keys toJson writes; a missing size becomes 0.
	 */
	public static Image getInstanceFormJson(JSONObject json) throws JSONException {
		Image image = new Image();
		// A missing url becomes "", since toJson drops a null one.
		image.url = json.optString("url");
		image.width = json.optInt("width");
		image.height = json.optInt("height");
		return image;
	}

	public JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("url", url);
		json.put("width", width);
		json.put("height", height);
		return json;
	}
}
