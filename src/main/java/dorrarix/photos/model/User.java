/*
 * Holds one person's profile in a shape shared by every photo source. Each source constructor
 * copies that source's user object into the common fields and records the source, while toJson and
 * fromJson move the same fields through a JSONObject. getWebsite builds a profile link on first
 * use from source, id or username and caches it in mWebsite, which toJson saves so later loads
 * reuse it. mHasWebsite gates that link; it is false only after the Dropbox constructor or when
 * read back false from JSON.
 */
package dorrarix.photos.model;

import dorrarix.photos.constant.PhotoSource;
import dorrarix.photos.deviant.model.DeviantUser;
import dorrarix.photos.dropbox.model.DropboxUser;
import dorrarix.photos.facebook.model.FacebookUser;
import dorrarix.photos.fivehundredpx.model.FiveHundredPxUser;
import dorrarix.photos.flickr.model.FlickrUser;
import dorrarix.photos.googleplus.model.GooglePlusUser;
import dorrarix.photos.instagram.model.InstagramUser;
import dorrarix.photos.tumblr.model.TumblrUser;
import dorrarix.photos.twitter.model.TwitterUser;
import dorrarix.util.L;

import org.codehaus.jackson.annotate.JsonProperty;
import org.json.JSONException;
import org.json.JSONObject;

public class User {
	@JsonProperty("bio")
	public String bio;

	@JsonProperty("firstName")
	public String firstName;

	@JsonProperty("fullName")
	public String fullName;

	@JsonProperty("id")
	public String id;
	
	@JsonProperty("lastName")
	public String lastName;

	@JsonProperty("profilePicUrl")
	public String profilePicUrl;

	@JsonProperty("screenName")
	public String screenName;

	@JsonProperty("source")
	public PhotoSource source;

	@JsonProperty("username")
	public String username;
	
	/**
	 * Cached profile link, filled lazily by getWebsite; null means it has not been built yet.
	 */
	@JsonProperty("mWebsite")
	protected String mWebsite;
	
	/**
	 * When false, getWebsite returns null whatever the source; it starts true.
	 */
	@JsonProperty("mHasWebsite")
	protected boolean mHasWebsite = true;
	
	public User() {
	}
	
	/**
	 * Every source constructor follows the same rule: a null argument leaves the profile fields
	 * null, but source and mHasWebsite are still set.
	 */
	public User(DeviantUser deviantUser) {
		if ( deviantUser != null ) {
			this.username = deviantUser.username;
			this.profilePicUrl = deviantUser.usericonurl;
		}
		
		this.source = PhotoSource.Deviant;
		this.mHasWebsite = true;
	}
	
	public User(DropboxUser dropboxUser) {
		if ( dropboxUser != null ) {
			this.id = String.valueOf(dropboxUser.uid);
			this.fullName = dropboxUser.displayName;
			this.username = dropboxUser.displayName;
		}
		
		source = PhotoSource.Dropbox;
		// Dropbox users get no profile link, so getWebsite returns null for them.
		mHasWebsite = false;
	}	
	
	public User(FacebookUser facebookUser) {
		if ( facebookUser != null ) {
			this.id = facebookUser.id;
			// The picture link is built from the id assigned just above, so this line must stay
			// after it.
			this.profilePicUrl = "https://graph.facebook.com/" + id + "/picture?type=large";
			// The joined first and last name is used unless both equal the empty string, in which
			// case the single name field is taken; username then copies fullName.
			this.fullName = "".equals(facebookUser.first_name) && "".equals(facebookUser.last_name) ? facebookUser.name : facebookUser.first_name + " " + facebookUser.last_name;
			this.username = fullName;
		}
		
		source = PhotoSource.Facebook;
		mHasWebsite = true;
	}

	public User(FiveHundredPxUser fiveHundredPxUser) {
		if (fiveHundredPxUser != null) {
			this.id = fiveHundredPxUser.id + "";
			this.username = fiveHundredPxUser.username;
			this.profilePicUrl = fiveHundredPxUser.userpic_url;
			this.firstName = fiveHundredPxUser.firstname;
			this.lastName = fiveHundredPxUser.lastname;
		}

		source = PhotoSource.FiveHundredPx;
		mHasWebsite = true;
	}

	public User(FlickrUser flickrUser) {
		if ( flickrUser != null ) {
			this.id = flickrUser.id;
			this.profilePicUrl = flickrUser.getUserIconUrl();
			
			//the username is the user's name
			this.username = flickrUser.name;
		}
		
		source = PhotoSource.Flickr;
		mHasWebsite = true;
	}
	
	public User(GooglePlusUser googlePlusUser) {
		if(googlePlusUser != null){
			// An id counts only if it is non-null and non-empty; otherwise email is used, even if
			// it is null too.
			if (googlePlusUser.id != null && googlePlusUser.id.length() > 0){
				this.id = googlePlusUser.id;
			}else{
				//fall back to the email address when there is no id
				this.id = googlePlusUser.email;
			}

			this.fullName = googlePlusUser.name;
			L.d("user.name: %s, fullName: %s", googlePlusUser.name, this.fullName);
			
			// A non-empty nickname wins; otherwise familyName becomes the username.
			if(googlePlusUser.nickName.length() > 0){
				this.username = googlePlusUser.nickName;				
			}else{
				this.username = googlePlusUser.familyName;				
			}
			
			this.profilePicUrl = googlePlusUser.tumbnail;
		}
		
		this.source = PhotoSource.GooglePlus;
		this.mHasWebsite = true;
	}
	
	public User(InstagramUser instagramUser) {
		if ( instagramUser != null ) {
			this.id = instagramUser.id;
			this.username = instagramUser.username;
			this.profilePicUrl = instagramUser.profile_picture;
			this.fullName = instagramUser.full_name;
			this.bio = instagramUser.bio;
		}
		
		source = PhotoSource.Instagram;
		mHasWebsite = true;
	}
	
	public User(TumblrUser tumblrUser) {
		if ( tumblrUser != null ) {
			this.username = tumblrUser.name;
			this.id = tumblrUser.name; // the username doubles as the id
			// The picture link is built only when a name is present, because it is derived from
			// the username.
			if ( username != null ) {
				this.profilePicUrl = TumblrUser.getUserProfilePicUrl(username);
			}
		}
		
		source = PhotoSource.Tumblr;
		mHasWebsite = true;
	}
	
	public User(TwitterUser twitterUser) {
		if ( twitterUser != null ) {
			this.id = twitterUser.id + "";
			this.username = twitterUser.screen_name;
			this.profilePicUrl = twitterUser.profile_image_url;
			this.screenName = twitterUser.screen_name;
			this.fullName = twitterUser.name;
		}
		
		source = PhotoSource.Twitter;
		mHasWebsite = true;
	}
	
	/**
	 * Delegates to fromJson, so the same keys are needed, including mHasWebsite.
	 */
	public User(JSONObject obj) throws JSONException {
		fromJson(obj);
	}
	
	/**
	 * Reads only id, username, profilePicUrl, bio and source; missing string keys become ""
	 * through optString. It does not read mHasWebsite, so that keeps its default true.
	 */
	public static User getInstanceFromJson(JSONObject obj) throws JSONException {
		User instance = new User();
		
		instance.id = obj.optString("id");
		instance.username = obj.optString("username");
		instance.profilePicUrl = obj.optString("profilePicUrl");
		instance.bio = obj.optString("bio");
		
		if ( obj.has("source") ) {
			instance.source = PhotoSource.fromString(obj.getString("source"));
		}
		
		return instance;
	}
	
	/**
	 * Absent string keys become "", except mWebsite, which becomes null. source is left untouched
	 * when absent, and getBoolean throws JSONException if mHasWebsite is missing. fullName is the
	 * one key toJson writes that is not read here.
	 */
	public void fromJson(JSONObject obj) throws JSONException {
		id = obj.optString("id");
		username = obj.optString("username");
		profilePicUrl = obj.optString("profilePicUrl");
		bio = obj.optString("bio");
		
		if ( obj.has("source") ) {
			source = PhotoSource.fromString(obj.getString("source"));
		}
		screenName = obj.optString("screenName");
		firstName = obj.optString("firstName");
		lastName = obj.optString("lastName");
		mWebsite = obj.optString("mWebsite", null);
		// An empty value, as stored by older code, counts as unset so the link is built again.
		if ("".equals(mWebsite)) {
			mWebsite = null;
		}
		mHasWebsite = obj.getBoolean("mHasWebsite");
	}
	
	public String getWebsite() {
		String returnVal = null;
		
		if ( !mHasWebsite ) {
			returnVal = null;
		} else if ( mWebsite != null ) {
			returnVal = mWebsite;
		} else if ( PhotoSource.Instagram.equals(source) ) {
			mWebsite = "http://instagram.com/" + username;
			returnVal = mWebsite;
		} else if ( PhotoSource.Facebook.equals(source) ) {
			mWebsite = "fb://profile/" + id;
			returnVal = mWebsite;
		} else if ( PhotoSource.Tumblr.equals(source) ) {
			mWebsite = "http://" + username + ".tumblr.com";
			returnVal = mWebsite;
		} else if ( PhotoSource.Flickr.equals(source) ) {
			mWebsite = "http://m.flickr.com/#/photos/" + id;
			returnVal = mWebsite;
		} else if ( PhotoSource.Twitter.equals(source) ) {
			mWebsite = "http://twitter.com/intent/user?user_id=" + id;
			returnVal = mWebsite;
		} else if ( PhotoSource.FiveHundredPx.equals(source) ) {
			mWebsite = "http://500px.com/" + username;
			returnVal = mWebsite;
		} else if ( PhotoSource.GooglePlus.equals(source)){
			mWebsite = "https://plus.google.com/u/0/" + id;
			returnVal = mWebsite;
		}else if ( PhotoSource.Gallery.equals(source) ) {
			returnVal = null;
		} else if ( PhotoSource.Dropbox.equals(source) ) {
			returnVal = null;
		} else if ( PhotoSource.Deviant.equals(source) ) {
			mWebsite = "http://" + username + ".deviantart.com";
			returnVal = mWebsite;
		}
		
		return returnVal;
	}
	
	/**
	 * JSONObject.put with a null value removes the key, so unset fields are simply absent;
	 * fromJson then reads them as "", and mWebsite as null.
	 */
	public JSONObject toJson() throws JSONException {
		JSONObject obj = new JSONObject();
		
		obj.put("id", id);
		obj.put("username", username);
		obj.put("profilePicUrl", profilePicUrl);
		obj.put("fullName", fullName);
		obj.put("bio", bio);
		if ( source != null ) {
			// source is written as its code; fromJson passes the stored text to
			// PhotoSource.fromString.
			obj.put("source", source.getCode());
		}
		obj.put("screenName", screenName);
		obj.put("firstName", firstName);
		obj.put("lastName", lastName);
		obj.put("mWebsite", mWebsite);
		obj.put("mHasWebsite", mHasWebsite);
		
		return obj;
	}
	
	@Override
	public String toString() {
		return username;
	}
}
