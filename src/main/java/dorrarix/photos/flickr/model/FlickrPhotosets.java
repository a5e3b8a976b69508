package dorrarix.photos.flickr.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One entry of flickr.photosets.getList. title and description come as objects and are read from
 * their "_content" by the caller; page is set from the response.
 */
public class FlickrPhotosets {

	public String id;
	public String title;
	public String description;
	public int page;

	/**
	 * An entry without an id throws JSONException.
	 */
	public FlickrPhotosets(JSONObject json) throws JSONException {
		// Only id is read here. Title and description stay null until the caller sets them, so
		// toString returns null before that.
		id = json.getString("id");
	}

	/**
	 * The checklist of photosets shows this text.
	 */
	@Override
	public String toString() {
		return title;
	}
}
