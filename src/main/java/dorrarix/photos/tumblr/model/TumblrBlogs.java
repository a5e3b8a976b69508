/*
 * Plain data holder for one Tumblr blog, with its fields mapped one-to-one onto JSON keys.
 * fromJson and toJson use the same key names, so an object written by toJson can be read back by
 * fromJson. getAvatar derives an avatar URL from the blog name.
 */
package dorrarix.photos.tumblr.model;

import org.json.JSONException;
import org.json.JSONObject;

public class TumblrBlogs {

	public String name;
	public String url;
	public int followers;
	public boolean primary;
	public String title;
	public String description;
	public boolean admin;
	public long updated;
	public int posts;
	public int drafts;
	public int messages;
	public int queue;
	public boolean ask;
	public String tweet;
	public String facebook;
	public String facebook_opengraph_enabled;
	public String type;

	/**
	 * Strings start as "" and numbers and flags as zero/false, so a blank instance can be
	 * serialized without null values.
	 */
	public TumblrBlogs() {

		name = "";
		url = "";
		followers = 0;
		primary = false;
		title = "";
		description = "";
		admin = false;
		updated = 0l;
		posts = 0;
		drafts = 0;
		messages = 0;
		queue = 0;
		ask = false;
		tweet = "";
		facebook = "";
		facebook_opengraph_enabled = "";
		type = "";
	}

	public TumblrBlogs(JSONObject json) throws JSONException {
		fromJson(json);
	}

	/**
	 * The optString keys give "" when missing. Each getInt, getBoolean and getLong key is
	 * required: a missing or non-convertible value throws JSONException, which leaves the fields
	 * before it already overwritten.
	 */
	public void fromJson(JSONObject json) throws JSONException {
		name = json.optString("name");
		url = json.optString("url");
		followers = json.getInt("followers");
		primary = json.getBoolean("primary");
		title = json.optString("title");
		description = json.optString("description");
		admin = json.getBoolean("admin");
		updated = json.getLong("updated");
		posts = json.getInt("posts");
		drafts = json.getInt("drafts");
		messages = json.getInt("messages");
		queue = json.getInt("queue");
		ask = json.getBoolean("ask");
		tweet = json.optString("tweet");
		facebook = json.optString("facebook");
		facebook_opengraph_enabled = json.optString("facebook_opengraph_enabled");
		type = json.optString("type");
	}

	public String getAvatar() {
		return "http://api.tumblr.com/v2/blog/" + this.name + ".tumblr.com/avatar/128";
	}

	public JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject();

		json.put("name", name);
		json.put("url", url);
		json.put("followers", followers);
		json.put("primary", primary);
		json.put("title", title);
		json.put("description", description);
		json.put("admin", admin);
		json.put("updated", updated);
		json.put("posts", posts);
		json.put("drafts", drafts);
		json.put("messages", messages);
		json.put("queue", queue);
		json.put("ask", ask);
		json.put("tweet", tweet);
		json.put("facebook", facebook);
		json.put("facebook_opengraph_enabled", facebook_opengraph_enabled);
		json.put("type", type);

		return json;
	}
}
