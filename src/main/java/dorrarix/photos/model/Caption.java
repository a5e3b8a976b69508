/*
 * Turns each source's caption model into one common caption of text and creation time, which the
 * Chromecast and storage code can read without knowing the source. Each source constructor copies
 * the text and time when given a caption and leaves both fields null when given null. Dropbox is
 * the only source whose time is converted here; the others are copied as the source model holds
 * them. getInstanceFromJson and toJson round-trip the same two keys the JsonProperty annotations
 * name for Jackson.
 */
package dorrarix.photos.model;

import dorrarix.photos.dropbox.model.DropboxCaption;
import dorrarix.photos.facebook.model.FacebookCaption;
import dorrarix.photos.fivehundredpx.model.FiveHundredPxCaption;
import dorrarix.photos.flickr.model.FlickrCaption;
import dorrarix.photos.googleplus.model.GooglePlusCaption;
import dorrarix.photos.instagram.model.InstagramCaption;
import dorrarix.photos.tumblr.model.TumblrCaption;
import dorrarix.photos.twitter.model.TwitterCaption;
import dorrarix.util.DateTimeUtil;
import dorrarix.util.ExceptionLogger;

import java.text.ParseException;

import org.codehaus.jackson.annotate.JsonProperty;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The caption of a photo from any source: its text and its creation time as epoch seconds in a
 * string.
 */
public class Caption {
	/**
	 * Jackson uses these key names, which are the same ones toJson and getInstanceFromJson use, so
	 * both serializers agree.
	 */
	@JsonProperty("text")
	public String text;

	@JsonProperty("createdTime")
	public String createdTime;

	public Caption() {
	}

	/**
	 * Dropbox gives its modified date as text, e.g. "Sat, 21 Aug 2010 22:31:20 +0000"; it is turned
	 * into epoch seconds, or "0" when it cannot be parsed.
	 */
	public Caption(DropboxCaption dropboxCaption) {
		if (dropboxCaption != null) {
			this.text = dropboxCaption.captionText;
			try {
				// getTime is in milliseconds, so dividing by 1000 gives seconds: "Sat, 21 Aug 2010
				// 22:31:20 +0000" is 1282429880000 ms, stored as "1282429880".
				this.createdTime = String.valueOf(DateTimeUtil.parseDropboxDateDateString(dropboxCaption.modifiedTime).getTime() / 1000L);
			} catch (ParseException e) {
				ExceptionLogger.log(e);
				// Setting "0" keeps createdTime a number string rather than leaving it null after
				// a failed parse.
				this.createdTime = "0";
			}
		}
	}

	public Caption(FacebookCaption facebookCaption) {
		if (facebookCaption != null) {
			this.text = facebookCaption.captionText;
			// Facebook's time is copied as given, with no conversion to epoch seconds here.
			this.createdTime = facebookCaption.createdTime;
		}
	}

	public Caption(FiveHundredPxCaption fiveHundredPxCaption) {
		if (fiveHundredPxCaption != null) {
			this.text = fiveHundredPxCaption.text;
			this.createdTime = fiveHundredPxCaption.createdTime;
		}
	}

	public Caption(FlickrCaption flickrCaption) {
		if (flickrCaption != null) {
			this.text = flickrCaption.text;
			this.createdTime = flickrCaption.createdTime;
		}
	}

	/**
	 * Uses updatedTime, which Photo has already rewritten to epoch seconds.
	 */
	public Caption(GooglePlusCaption googlePlusCaption) {
		if (googlePlusCaption != null) {
			this.text = googlePlusCaption.text;
			this.createdTime = googlePlusCaption.updatedTime;
		}
	}

	public Caption(InstagramCaption instagramCaption) {
		if (instagramCaption != null) {
			this.text = instagramCaption.text;
			// Instagram's created_time is copied unchanged.
			this.createdTime = instagramCaption.created_time;
		}
	}

	public Caption(TumblrCaption tumblrCaption) {
		if (tumblrCaption != null) {
			this.text = tumblrCaption.text;
			this.createdTime = tumblrCaption.createdTime;
		}
	}

	public Caption(TwitterCaption twitterCaption) {
		if (twitterCaption != null) {
			this.text = twitterCaption.captionText;
			this.createdTime = twitterCaption.createdTime;
		}
	}

	/**
	 * Reads the keys toJson writes; absent keys become "".
	 */
	public static Caption getInstanceFromJson(JSONObject json) throws JSONException {
		Caption caption = new Caption();
		// A key that is missing in the JSON gives "", not null, so a Caption read back never has a
		// null field.
		caption.text = json.optString("text");
		caption.createdTime = json.optString("createdTime");
		return caption;
	}

	public JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject();
		// put drops a null value, so a caption built from a null source model writes an object
		// without that key.
		json.put("text", text);
		json.put("createdTime", createdTime);
		return json;
	}
}
