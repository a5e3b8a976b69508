/*
 * Photo record whose fields, nearly all strings, round-trip through JSON under keys identical to
 * the field names. The JSONObject constructor simply delegates to fromJson.
 */
package dorrarix.photos.gallery.model;

import org.json.JSONException;
import org.json.JSONObject;

public class GalleryPhoto {

	public String id = "";
	public String path = "";
	public String title = "";
	public String dateAdded = "";
	public String dateModify = "";
	public String dateTaken = "";
	public String displayName = "";
	public String size = "";
	public String latitude = "";
	public String longitude = "";
	/**
	 * The field and its JSON key share this exact spelling in both fromJson and toJson, so stored
	 * JSON depends on it.
	 */
	public String desctiption = "";
	/**
	 * width and height are neither read by fromJson nor written by toJson, so after parsing they
	 * keep their default of 0.
	 */
	public int width;
    public int height;
    public String orientation = "";
    public String videoPath = "";
    public String mimeType = "";
    
    public GalleryPhoto() {
    	
    }
    
    public GalleryPhoto(JSONObject obj) throws JSONException {
    	this.fromJson(obj);
    }
	
	/**
	 * Every value is read with optString, so no key is required: missing keys become empty strings
	 * and numbers arrive in their text form.
	 */
	public void fromJson(JSONObject obj) throws JSONException {
		this.id = obj.optString("id");
		this.path = obj.optString("path");
		this.title = obj.optString("title");
		this.dateAdded = obj.optString("dateAdded");
		this.dateModify = obj.optString("dateModify");
		this.dateTaken = obj.optString("dateTaken");
		this.displayName = obj.optString("displayName");
		this.size = obj.optString("size");
		this.latitude = obj.optString("latitude");
		this.longitude = obj.optString("longitude");
		this.desctiption = obj.optString("desctiption");
		this.orientation = obj.optString("orientation");
		this.videoPath = obj.optString("videoPath");
		this.mimeType = obj.optString("mimeType");
	}
	
	public JSONObject toJson() throws JSONException {
		JSONObject obj = new JSONObject();
		obj.put("id", this.id);
		obj.put("path", this.path);
		obj.put("title", this.title);
		obj.put("dateAdded", this.dateAdded);
		obj.put("dateModify", this.dateModify);
		obj.put("dateTaken", this.dateTaken);
		obj.put("displayName", this.displayName);
		obj.put("size", this.size);
		obj.put("latitude", this.latitude);
		obj.put("longitude", this.longitude);
		obj.put("desctiption", this.desctiption);
		obj.put("orientation", this.orientation);
		obj.put("videoPath", this.videoPath);
		obj.put("mimeType", this.mimeType);

		return obj;
	}
}
