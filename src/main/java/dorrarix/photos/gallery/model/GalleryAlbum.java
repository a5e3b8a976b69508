/*
 * Album record that round-trips through JSON under the keys bucketId, name, path and imageUri;
 * toString gives just the album name.
 */
package dorrarix.photos.gallery.model;

import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

public class GalleryAlbum {

	public int bucketId = 0;
	public String name = "";
	public Uri imageUri = null;
	public String path = "";
	
	public void fromJson(JSONObject obj) throws JSONException {
		// getInt throws a JSONException when bucketId is missing or not numeric, while the
		// optString reads below fall back to empty strings.
		this.bucketId = obj.getInt("bucketId");
		this.name = obj.optString("name");
		this.path = obj.optString("path");
		this.imageUri = Uri.parse(obj.optString("imageUri"));
	}
	
	public JSONObject toJson() throws JSONException {
		JSONObject obj = new JSONObject();
		obj.put("bucketId", this.bucketId);
		obj.put("name", this.name);
		obj.put("path", this.path);
		obj.put("imageUri", this.imageUri.toString());
		
		return obj;
	}
	
	@Override
	public String toString() {
		return this.name;
	}
}
