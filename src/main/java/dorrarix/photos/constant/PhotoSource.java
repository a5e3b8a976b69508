/*
 * Enumerates the photo sources, each tied to a lowercase code used for JSON storage and lookup.
 * fromString matches one code case-insensitively, and fromJsonString and toJsonString convert a
 * list to and from a JSON array of codes. getName gives a localized label from Android string
 * resources, and isLocal marks the on-device sources.
 */
package dorrarix.photos.constant;

import android.content.Context;

import dorrarix.photos.R;
import dorrarix.util.ExceptionLogger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public enum PhotoSource {
	Instagram("instagram"), 
	Facebook("facebook"), 
	Tumblr("tumblr"), 
	Flickr("flickr"),
	Gallery("gallery"),
	Folder("folder"),
	Twitter("twitter"),
	FiveHundredPx("fivehundredpx"), 
	Deviant("deviant"), 
	Dropbox("dropbox"), 
	GooglePlus("google_plus"),	
	Dayframe("dayframe");
	
	private String mCode;
	
	PhotoSource(String code) {
		mCode = code;
	}
	
	/**
	 * Compares by code, so a null argument gives false rather than an exception.
	 */
	public boolean equals(PhotoSource photoSource) {
		return photoSource != null && getCode().equals(photoSource.getCode());
	}

	public String getCode() {
		return mCode;
	}
	
	public String getName(Context context) {
		// Dayframe has no string resource in this chain, so it falls through to its code,
		// dayframe.
		return Instagram.equals(this) 	? context.getString(R.string.instagram) :
			   Facebook.equals(this)		? context.getString(R.string.facebook) :
			   Tumblr.equals(this) 		? context.getString(R.string.tumblr) :
	   		   Flickr.equals(this) 		? context.getString(R.string.flickr) :
			   Gallery.equals(this)		? context.getString(R.string.photo_gallery) :
			   Folder.equals(this) 		? context.getString(R.string.folders) :
			   Twitter.equals(this) 		? context.getString(R.string.twitter) :
			   FiveHundredPx.equals(this) ? context.getString(R.string.fivehundredpx) :
			   Deviant.equals(this) 		? context.getString(R.string.deviant_art) :
			   Dropbox.equals(this) 		? context.getString(R.string.dropbox) :
			   GooglePlus.equals(this) 	? context.getString(R.string.google_plus) :
			   getCode();
	}
	
	public boolean isLocal() {
		return Folder.equals(this) || Gallery.equals(this); 
	}
	
	public static List<PhotoSource> fromJsonString(String photoSources) {
		List<PhotoSource> results = new ArrayList<PhotoSource>();
		
		try {
			JSONArray jsonArray = new JSONArray(photoSources);
			int length = jsonArray.length();
			
			for (int i = 0; i < length; i++) {
				String photoSource = jsonArray.optString(i);
				// Unknown codes are skipped, because fromString returns null for them.
				PhotoSource source = PhotoSource.fromString(photoSource);
				if (source != null)
					results.add(source);
			}
		} catch (JSONException e) {
			// Invalid JSON is logged and the sources read so far are returned; a string that fails
			// to parse gives an empty list.
			ExceptionLogger.log(e);
		}
		
		return results;
	}
	
	public static PhotoSource fromString(String photoSource) {
		PhotoSource result = null;
		
		// Every constant is checked and the last match wins; the codes are distinct, so at most
		// one matches, and a null or unknown input leaves the result null.
		for (PhotoSource ps : PhotoSource.values())
			if (ps.getCode().equalsIgnoreCase(photoSource))
				result = ps;
		
		return result;
	}	
	
	public static String toJsonString(List<PhotoSource> photoSources) {
		JSONArray jsonArray = new JSONArray();
		
		// Order is kept, e.g. [Instagram, GooglePlus] becomes ["instagram","google_plus"].
		for (PhotoSource photoSource : photoSources)
			jsonArray.put(photoSource.getCode());
		
		return jsonArray.toString();
	}	
	
	public String toString() {
		return mCode;
	}
};
