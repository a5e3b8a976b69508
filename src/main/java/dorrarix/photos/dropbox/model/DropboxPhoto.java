/*
 * Photo model that wraps a Dropbox file entry with its owner, a caption taken from the entry, and
 * thumbnail images in descending size. The entry constructor derives the id and builds the
 * thumbnail URLs from the entry path. The JSON constructor restores id, user, caption and images
 * but not the entry. getThumbnailUrl reads mEntry, and only the entry constructor sets it.
 */
package dorrarix.photos.dropbox.model;

import dorrarix.util.ExceptionLogger;

import com.dropbox.client2.DropboxAPI;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DropboxPhoto {
	public DropboxAPI.Entry mEntry;
	public DropboxUser mUser;
	public DropboxCaption mCaption;
	public List<DropboxImage> imageList;
	public String id;
	
	public DropboxPhoto(DropboxAPI.Entry entry, DropboxUser user) {
		super();
		// The id joins file name and revision, so a new revision of the same file gets a different
		// id.
		id = entry.fileName() + entry.rev;
		mEntry = entry;
		mUser = user;
		mCaption = new DropboxCaption(entry);
		// Must run after mEntry is assigned, because getThumbnailUrl reads its path.
		imageList = DropboxImage.getImages(getThumbnailUrl());
	}
	
	public DropboxPhoto(JSONObject json) throws JSONException {
		super();
		fromJson(json);
	}
	
	public void fromJson(JSONObject json) throws JSONException {
		id = json.optString("id");
		if (json.has("mUser")) {
			mUser = new DropboxUser(json.getJSONObject("mUser"));
		}
		if (json.has("mCaption")) {
			mCaption = new DropboxCaption(json.getJSONObject("mCaption"));
		}
		// Images are appended to imageList, so calling fromJson again on the same object adds them
		// after any already present.
		if (json.has("mListImage")) {
			JSONArray jarray = json.getJSONArray("mListImage");
			if (imageList == null) {
				imageList = new ArrayList<DropboxImage>();
			}
			for (int i = 0; i < jarray.length(); i++) {
				JSONObject jobject = jarray.getJSONObject(i);
				imageList.add(new DropboxImage(jobject));
			}
		}
	}
	
	public String getThumbnailUrl() {
		String path = mEntry.path;
		try {
			// encode the path without its leading slash, keeping "/" separators and using %20 for spaces
			path = URLEncoder.encode(path.startsWith("/")? path.replaceFirst("/", ""): path, "UTF-8");
			// Example: /My Photos/a b.jpg encodes to My+Photos%2Fa+b.jpg, then becomes
			// My+Photos/a+b.jpg here and My%20Photos/a%20b.jpg on the next line.
			path = path.replace("%2F", "/");
			path = path.replace("+", "%20").replace("*", "%2A");
		} catch (UnsupportedEncodingException e) {
			ExceptionLogger.log(e);
		}
		String url = "https://api-content.dropbox.com/1/thumbnails/dropbox/";
		url += path;
		return url;
	}
	
	public JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("id", id);
		if(mUser != null) {
			json.put("mUser", mUser.toJson());
		}
		if(mCaption != null) {
			json.put("mCaption", mCaption.toJson());
		}
		// The images are written under mListImage, the same key fromJson reads them back from.
		JSONArray jarray = new JSONArray();
		for (DropboxImage image: imageList) {
			jarray.put(image.toJson());
		}
		json.put("mListImage", jarray);
		return json;
	}
}
