/*
 * Caption model for a Dropbox photo. It is built from an entry's file name and modification time,
 * or saved to and loaded from JSON under the keys captionText and modifiedTime.
 */
package dorrarix.photos.dropbox.model;

import com.dropbox.client2.DropboxAPI;

import org.json.JSONException;
import org.json.JSONObject;

public class DropboxCaption {
	public String captionText;
	public String modifiedTime;

	/**
	 * The file name serves as the caption text, and modifiedTime keeps the entry's modified string
	 * exactly as given.
	 */
	public DropboxCaption(DropboxAPI.Entry entry) {
		captionText = entry.fileName();
		modifiedTime = entry.modified;
	}
	
	public DropboxCaption() {
		captionText = "";
		modifiedTime = "";
	}
	
	public DropboxCaption(JSONObject json) throws JSONException {
		fromJson(json);
	}
	
	/**
	 * optString yields an empty string for a missing key, so a partial object still loads without
	 * throwing.
	 */
	public void fromJson(JSONObject json) throws JSONException {
		captionText = json.optString("captionText");
		modifiedTime = json.optString("modifiedTime");
	}
	
	public JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("captionText", captionText);
		json.put("modifiedTime", modifiedTime);
		return json;
	}
}
