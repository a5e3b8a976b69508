package dorrarix.photos.flickr.model;

import android.text.TextUtils;

import dorrarix.photos.base.PhotoAPIUser;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Flickr user; getGUID returns the nsid kept in id. iconServer and iconFrame hold Flickr's
 * "iconserver" and "iconfarm" values, which make up the buddy icon URL.
 */
public class FlickrUser extends PhotoAPIUser {

	public String id;
	public String name;
	public String iconServer;
	public String iconFrame;

	public FlickrUser() {
		// Empty parts, not null, so getUserIconUrl gives Flickr's default icon for a user never
		// filled in.
		id = "";
		name = "";
		iconServer = "";
		iconFrame = "";
	}

	public FlickrUser(JSONObject json) throws JSONException {
		super(json);
	}

	/**
	 * Flickr's buddy icon URL, e.g. nsid "12037949754@N01", server "2946", farm "3" give
	 * "https://farm3.staticflickr.com/2946/buddyicons/12037949754@N01.jpg". A user without an icon
	 * server (empty or "0") has no icon of their own and gets Flickr's default one.
	 */
	public static String getUserIconUrl(String nsid, String iconServer, String iconFarm) {
		if (TextUtils.isEmpty(iconServer) || "0".equals(iconServer)) {
			return "https://www.flickr.com/images/buddyicon.gif";
		}
		return "https://farm" + iconFarm + ".staticflickr.com/" + iconServer + "/buddyicons/" + nsid + ".jpg";
	}

	public String getUserIconUrl() {
		return getUserIconUrl(id, iconServer, iconFrame);
	}

	@Override
	public void fromJson(JSONObject json) throws JSONException {
		// Reads the keys toJson writes ("iconServer", "iconFrame"), not Flickr's own "iconserver"
		// and "iconfarm"; renaming one side alone loses the icon on reload.
		id = json.optString("id");
		name = json.optString("name");
		iconServer = json.optString("iconServer");
		iconFrame = json.optString("iconFrame");
	}

	@Override
	public String getGUID() {
		// The nsid, e.g. "12037949754@N01". It is empty for a user built with the no-argument
		// constructor.
		return id;
	}

	@Override
	public JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("id", id);
		json.put("name", name);
		json.put("iconServer", iconServer);
		json.put("iconFrame", iconFrame);
		return json;
	}
}
