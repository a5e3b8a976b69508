/*
 * User model for a Dropbox account, holding the id, display name, quota figures, referral link and
 * country. It can be filled from the Dropbox SDK account object, left empty with zeros and blank
 * strings, or saved to and loaded from JSON. The numeric uid also serves as the GUID string.
 */
package dorrarix.photos.dropbox.model;

import dorrarix.photos.base.PhotoAPIUser;

import com.dropbox.client2.DropboxAPI;

import org.json.JSONException;
import org.json.JSONObject;

public class DropboxUser extends PhotoAPIUser {
	public long uid;
	public String displayName;
	public long quota;
	public long quotaNormal;
	public long quotaShared;
	public String referralLink;
	public String country;	
	
	public DropboxUser(DropboxAPI.Account account) {
		uid = account.uid;
		displayName = account.displayName;
		quota = account.quota;
		quotaNormal = account.quotaNormal;
		quotaShared = account.quotaShared;
		referralLink = account.referralLink;
		country = account.country;
	}
	
	public DropboxUser() {
		uid = 0;
		displayName = "";
		quota = 0;
		quotaNormal = 0;
		quotaShared = 0;
		referralLink = "";
		country = "";
	}
	
	public DropboxUser(JSONObject json) throws JSONException {
		fromJson(json);
	}
	
	@Override
	public void fromJson(JSONObject json) throws JSONException {
		// getLong throws JSONException when uid or any quota key is missing, while the string
		// fields fall back to empty.
		uid = json.getLong("uid");
		displayName = json.optString("displayName");
		quota = json.getLong("quota");
		quotaNormal = json.getLong("quotaNormal");
		quotaShared = json.getLong("quotaShared");
		referralLink = json.optString("referralLink");
		country = json.optString("country");
	}
	
	private static final String SEPERATOR = "|";
	
	@Override
	public String getGUID() {
		// Example: uid 12345 yields the GUID "12345".
		return Long.toString(uid);
	}

	/**
	 * Writes the same keys fromJson reads, so the output loads back into the same field values.
	 */
	@Override
	public JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("uid", uid);
		json.put("displayName", displayName);
		json.put("quota", quota);
		json.put("quotaNormal", quotaNormal);
		json.put("quotaShared", quotaShared);
		json.put("referralLink", referralLink);
		json.put("country", country);
		return json;
	}
}
