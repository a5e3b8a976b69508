/*
 * Base for photo-service user records carried as JSON: subclasses supply a GUID plus toJson and
 * fromJson, and the JSON constructor fills the object through fromJson.
 */
package dorrarix.photos.base;

import dorrarix.util.ExceptionLogger;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class PhotoAPIUser {
	
	public static final String SEPERATOR = "|";
	public abstract String getGUID();
	public abstract JSONObject toJson() throws JSONException;
	public abstract void fromJson(JSONObject json) throws JSONException;
	
	public PhotoAPIUser() {}
	public PhotoAPIUser(JSONObject json) throws JSONException {
		fromJson(json);
	}
	
	@Override
	public String toString() {
		// Stays null, and is returned, when toJson throws.
		String jsonString = null;
		try {
			jsonString = toJson().toString();
		} catch (JSONException e) {
			ExceptionLogger.log(e);
		}
		return jsonString;
	}
}
