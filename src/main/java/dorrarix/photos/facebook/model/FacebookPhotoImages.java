/*
 * Groups a photo id, caption, object id and a list of image sizes, and converts them to and from
 * JSON under the same keys. The JSON constructor creates the list first because fromJson appends
 * each entry of "images" in array order. Repeated fromJson calls on one object therefore add up
 * entries.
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
public class FacebookPhotoImages{

	public String pid;
	public String caption;
	public String objectId;
	public List<FacebookImage> images;

	public FacebookPhotoImages(){
		pid = "";
		caption = "";
		objectId = "";
		images = new ArrayList<FacebookImage>();
	}
	
	public FacebookPhotoImages(JSONObject data) throws JSONException{
		images = new ArrayList<FacebookImage>();
		fromJson(data);
	}
	
	public void fromJson(JSONObject data) throws JSONException{

		pid = data.optString("pid");
		caption = data.optString("caption");
		objectId = data.optString("objectId");
		// A missing images key leaves the list empty. A non-array value or a non-object element
		// throws JSONException.
		if(data.has("images")){
			JSONArray profs = data.getJSONArray("images");
			for(int i = 0; i < profs.length(); i++) {
				JSONObject pf = profs.getJSONObject(i);
				images.add(new FacebookImage(pf));
			}
		}
	}

	public JSONObject toJson() throws JSONException{
		JSONObject result = new JSONObject();
		result.put("pid", pid);
		result.put("objectId", objectId);
		result.put("caption", caption);
		JSONArray values = new JSONArray();
		for (FacebookImage image : images) {
			values.put(image.toJson());
		}
		result.put("images", values);
		return result;
	}
}
