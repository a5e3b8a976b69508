/*
 * Holds one photo or video item in a single shape shared by the supported sources. Each
 * source-specific constructor maps its model onto the same fields, throws NoImagesException when
 * there is nothing to show, and mostly converts its date to epoch seconds stored as a string. The
 * images list is kept largest first, and getLargestImage, getSmallestImage, getImage and
 * getOptimalImage rely on that order when choosing a size for a screen. toJson and
 * getInstanceFromJson carry most fields through org.json, and Jackson annotations name the same
 * keys. getPostUrl builds a web link from source, user and id and caches it on first use.
 */
package dorrarix.photos.model;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.DisplayMetrics;

import dorrarix.photos.constant.PhotoSource;
import dorrarix.photos.dropbox.model.DropboxImage;
import dorrarix.photos.dropbox.model.DropboxPhoto;
import dorrarix.photos.facebook.model.FacebookImage;
import dorrarix.photos.facebook.model.FacebookPhoto;
import dorrarix.photos.fivehundredpx.model.FiveHundredPxCaption;
import dorrarix.photos.fivehundredpx.model.FiveHundredPxImage;
import dorrarix.photos.fivehundredpx.model.FiveHundredPxPhoto;
import dorrarix.photos.flickr.model.FlickrCaption;
import dorrarix.photos.flickr.model.FlickrImage;
import dorrarix.photos.flickr.model.FlickrPhoto;
import dorrarix.photos.folder.model.FolderPhoto;
import dorrarix.photos.gallery.model.GalleryPhoto;
import dorrarix.photos.googleplus.model.GooglePlusImage;
import dorrarix.photos.googleplus.model.GooglePlusPhoto;
import dorrarix.photos.instagram.model.InstagramPhoto;
import dorrarix.photos.tumblr.model.TumblrImage;
import dorrarix.photos.tumblr.model.TumblrPhoto;
import dorrarix.photos.tumblr.model.TumblrUser;
import dorrarix.photos.twitter.model.TwitterCaption;
import dorrarix.photos.twitter.model.TwitterImage;
import dorrarix.photos.twitter.model.TwitterPhoto;
import dorrarix.util.DateTimeUtil;
import dorrarix.util.ExceptionLogger;
import dorrarix.util.L;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.common.images.WebImage;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Unknown keys are skipped when Jackson maps JSON onto this class, so extra fields in the input do
 * not fail the mapping.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Photo {

    public static final int IMAGE_TOLERANCE = 200;

	@JsonProperty("source")
	public PhotoSource source;
	@JsonProperty("id")
	public String id;
	@JsonProperty("user")
	public User user;
	@JsonProperty("caption")
	public Caption caption;
	/**
	 * Ordered largest first: getLargestImage takes index 0 and getSmallestImage the last entry,
	 * and the Instagram constructor adds standard, low and thumbnail resolutions in that order.
	 */
	@JsonProperty("images")
	public ArrayList<Image> images;
	@JsonProperty("comments")
	public Comments comments;
	@JsonProperty("likes")
	public Likes likes;
	/**
	 * A decimal string, epoch seconds where a constructor converts a date; sortByCreateTime parses
	 * it with Long.parseLong and treats null as 0.
	 */
	@JsonProperty("createdTime")
	public String createdTime;
	
	@JsonProperty("albumId")
	public String albumId;
	
	// for Facebook
	@JsonProperty("postId")
	public String postId;
	@JsonProperty("objectId")
	public String objectId;
	@JsonProperty("nextUrl")
	public String nextUrl;
	
	// for Tumblr
	@JsonProperty("reblogKey")
	public String reblogKey;

	// for 500px and Flickr
	@JsonProperty("page")
	public int page;
	
	// for Google +
	@JsonProperty("nextPageToken")
	public String nextPageToken;

	// for Gallery videos
	@JsonProperty("videoUri")
	public String videoUri;
	@JsonProperty("mimeType")
	public String mimeType;
	
	/**
	 * Cached by getPostUrl; Jackson maps it from the key postUrl, but toJson does not write it, so
	 * a photo rebuilt from toJson output builds the link again on demand.
	 */
	@JsonProperty("postUrl")
	public String mPostUrl;


	public boolean showLike;
	public boolean showComment;

    /**
     * Thrown by the source constructors when the model has no image list, an empty one, or no file
     * path.
     */
    public class NoImagesException extends Exception {

		private static final long serialVersionUID = -5721188784229092259L;
    	
    }
    
	/**
	 * Reverses toJson. source and page are read with getString and getInt, so a missing key throws
	 * JSONException; the other strings use optString and become empty strings when absent.
	 * JSONObject.put drops null values, so a photo whose id was null comes back with id "". images
	 * stays null when there is no images array.
	 */
	public static Photo getInstanceFromJson(String json) throws JSONException {
		JSONObject photoJSON = new JSONObject(json);
		Photo photo = new Photo();

		photo.source = PhotoSource.fromString(photoJSON.getString("source"));
		photo.id = photoJSON.optString("id");
		photo.createdTime = photoJSON.optString("createdTime");
		photo.postId = photoJSON.optString("postId");
		photo.objectId = photoJSON.optString("objectId");
		photo.reblogKey = photoJSON.optString("reblogKey");
		photo.albumId = photoJSON.optString("albumId");
		photo.nextUrl = photoJSON.optString("nextUrl");
		photo.page = photoJSON.getInt("page");
		if (photoJSON.has("user") && !photoJSON.isNull("user")) {
			photo.user = User.getInstanceFromJson(photoJSON.getJSONObject("user"));
		}

		
		if (photoJSON.has("caption") && !photoJSON.isNull("caption")) {
			photo.caption = Caption.getInstanceFromJson(photoJSON.getJSONObject("caption"));
		}
		
		if (photoJSON.has("comments") && !photoJSON.isNull("comments")) {
			photo.comments = Comments.getInstanceFromJson(photoJSON.getJSONObject("comments"));
		}
		
		if (photoJSON.has("likes") && !photoJSON.isNull("likes")) {
			photo.likes = Likes.getInstanceFromJson(photoJSON.getJSONObject("likes"));
		}

		// After parsing, likes is always non-null, even when the JSON had no likes key.
		if (photo.likes == null) {
    		photo.likes = new Likes();
    	}
		
		if (photoJSON.has("images") && !photoJSON.isNull("images")) {
		    JSONArray imagesArray = photoJSON.getJSONArray("images");
		    photo.images = new ArrayList<Image>();
		    for (int i = 0; i < imagesArray.length(); i++) {
		        JSONObject imageJSON = imagesArray.getJSONObject(i);
		        // Array order is kept, so the largest-first order written by toJson survives the
		        // round trip.
		        photo.images.add(Image.getInstanceFormJson(imageJSON));
		    }
		}
		
		return photo;
	}

	public Photo(){
		
	}
	
	public Photo(DropboxPhoto d) throws NoImagesException{
		this.source = PhotoSource.Dropbox;
		this.id = d.id;
		
		try {
			// The client modification time is parsed to a Date and its milliseconds are divided
			// down to seconds; an unparsable value is logged and stored as "0", which sorts as
			// oldest.
			this.createdTime =  String.valueOf(DateTimeUtil.parseDropboxDateDateString(d.mEntry.clientMtime).getTime()/1000L);
		} catch (ParseException e) {
			ExceptionLogger.log(e);
			this.createdTime =  "0";
		}
		this.user = new User(d.mUser);
		
		if (d.imageList == null || d.imageList.size() == 0) {
			throw new NoImagesException();
		}
		this.images = new ArrayList<Image>();
		for (DropboxImage i : d.imageList) {
			images.add(new Image(i));
		}

		this.caption = new Caption(d.mCaption);
		
		// This source has no comments or likes, so toJson omits both keys.
		this.comments = null;
		this.likes = null;
		
	}
	
	public Photo(TumblrPhoto t) throws NoImagesException {
		this.source = PhotoSource.Tumblr;
		this.id = String.valueOf(t.id);
		this.createdTime =  String.valueOf(t.timestamp);
		
		TumblrUser tumblrUser = new TumblrUser();
		tumblrUser.name = t.blog_name;
		this.user = new User(tumblrUser);
		
		if (t.photoList == null || t.photoList.size() == 0) {
			throw new NoImagesException();
		}

		this.images = new ArrayList<Image>();
		for (TumblrImage i : t.photoList) {
			images.add(new Image(i));
		}

		this.caption = new Caption(t.captionDetails);
		
		// note_count becomes the like count; the list holds only the viewer's own like, when
		// t.liked is set and a like object exists.
		this.likes = new Likes();
		this.likes.count = t.note_count;
		this.likes.likeList = new ArrayList<Like>();
		if (t.liked && t.like != null) {
			this.likes.likeList.add(t.like);
		}

		this.reblogKey = t.reblog_key;
	}
	
	public Photo(FacebookPhoto f) throws NoImagesException {
		this.source = PhotoSource.Facebook;
		this.id = f.id;
		// Reads the time from f.caption, so the Facebook model must carry a non-null caption.
		this.createdTime = f.caption.createdTime;
		
		this.user = new User(f.from);

		this.images = new ArrayList<Image>();
		if (f.images == null || f.images.size() == 0) {
			throw new NoImagesException();
		}
		for (FacebookImage i : f.images) {
			this.images.add(new Image(i));
		}

		this.caption = new Caption(f.caption);

		this.comments = new Comments(f.comments);
		this.postId = f.postId;
		this.objectId = f.object_id;
		

		this.mPostUrl = f.link;
		// f.after is kept as nextUrl, which toJson writes and getInstanceFromJson restores.
		this.nextUrl = f.after;
		
		this.likes = new Likes(f.likes);
	}
	
	public Photo(InstagramPhoto i) throws NoImagesException {
		this.source = PhotoSource.Instagram;
		this.id = i.id;
		this.createdTime = i.created_time;
		
		this.user = new User(i.user);

		this.images = new ArrayList<Image>();
		// Only a null images holder is rejected; the three resolutions are then added without
		// checks, largest first.
		if (i.images == null) {
			throw new NoImagesException();
		}
		this.images.add(new Image(i.images.standardResolution));
		this.images.add(new Image(i.images.lowResolution));
		this.images.add(new Image(i.images.thumbnail));
		
		this.caption = new Caption(i.caption);

		this.comments = new Comments(i.comment);

		this.likes = new Likes(i.likes);

		this.nextUrl = i.nextUrl;
		this.mPostUrl = i.link;
	}
	
	public Photo(TwitterPhoto t) throws NoImagesException {
		this.source = PhotoSource.Twitter;
		this.id = "" +t.id;

		this.user = new User(t.twitterUser);
		
		if (t.photoList == null || t.photoList.size() == 0) {
			throw new NoImagesException();
		}
		
		this.images = new ArrayList<Image>();
		for (TwitterImage i : t.photoList) {
			images.add(new Image(i));
		}

		TwitterCaption tc = new TwitterCaption();
		tc.captionText = t.text;
		// Parses Twitter's created_at text with an English locale and a numeric zone, then divides
		// the epoch milliseconds to seconds.
		SimpleDateFormat sdf = new SimpleDateFormat("EEE MMM dd HH:mm:ss ZZZZZ yyyy", Locale.ENGLISH);
	    sdf.setLenient(true);
	    try {
	    	Date date = sdf.parse(t.created_at);
			Timestamp ts = new Timestamp(date.getTime());
			tc.createdTime =  String.valueOf(ts.getTime()/1000L);
			this.createdTime = tc.createdTime;	
	    } catch (ParseException ex) {
	    	// On failure only the caption receives a time, from the Date(String) constructor;
	    	// this.createdTime stays null, which sortByCreateTime treats as 0.
	    	ExceptionLogger.log(ex);
	    	tc.createdTime = ""+new Date(t.created_at).getTime();
	    }
		
		this.caption = new Caption(tc);

		this.likes = new Likes();
		// retweet_count serves as the like count; the list holds the viewer's like only when
		// t.favorited is set and a like object exists.
		this.likes.count = t.retweet_count;
		this.likes.likeList = new ArrayList<Like>();
		if (t.favorited && t.like != null) {
			this.likes.likeList.add(t.like);
		}
		
		
	}
	
	public Photo(FolderPhoto f) throws NoImagesException {
		this.source = PhotoSource.Folder;
		this.id = f.id;
		
		try {
			// dateModify is taken as milliseconds, so "1500000000000" becomes "1500000000"; any
			// failure, including a null or non-numeric value, is logged and gives "0".
			this.createdTime =  String.valueOf(Long.parseLong(f.dateModify)/1000L);
		} catch (Exception ex) {
			ExceptionLogger.log(ex);
			this.createdTime =  "0";
		}
		
		this.user = new User();

		if (f == null || f.path == null) {
			throw new NoImagesException();
		} else {
			this.images = new ArrayList<Image>();
			// The only image carries the file path as its url; width and height are not set here.
			Image image = new Image();
			image.url = f.path;
			this.images.add(image);

			this.caption = new Caption();
			this.caption.text = f.name;
			this.caption.createdTime = this.createdTime;
			// The caption and the photo share the seconds value set above.
			this.createdTime = this.caption.createdTime;
			
			this.comments = null;
			this.likes = null;
		}
		
		
	}
	
	public Photo(FlickrPhoto f) throws NoImagesException { 
		this.source = PhotoSource.Flickr;
		this.id = f.id;
		
		this.page = f.page;
		
		this.user = new User(f.photoOwner);

		if (f.images == null || f.images.size() == 0) {
			throw new NoImagesException();
		}
		this.images = new ArrayList<Image>();
		for (FlickrImage i : f.images) {
			this.images.add(new Image(i));
		}

		FlickrCaption fc = new FlickrCaption();
		fc.text = f.description;
		fc.createdTime = f.dateupload;
		this.createdTime = f.dateupload;
			
		this.caption = new Caption(fc);
		
		// The count starts at 0 and becomes 1 only when isfavorite is 1 and a like object exists,
		// which is then the only list entry.
		this.likes = new Likes();
		this.likes.likeList = new ArrayList<Like>();
		this.likes.count = 0;
		if(f.isfavorite == 1 && f.like != null){
			L.d("photo.like: %s", f.like);
			this.likes.count++;
			this.likes.likeList.add(f.like);
		}
		
		// Flickr photos get an empty comment list with no count.
		this.comments = new Comments();
		this.comments.commentList = new ArrayList<Comment>();

	}
	
	public Photo(FiveHundredPxPhoto p) throws NoImagesException {
		this.source = PhotoSource.FiveHundredPx;

		this.page = p.page; 
		
		this.id = "" + p.id;
		
		this.user = new User(p.user);

		if (p.images == null || p.images.size() == 0) {
			throw new NoImagesException();
		}

		this.images = new ArrayList<Image>();
		for (FiveHundredPxImage i : p.images) {
			this.images.add(new Image(i));
		}
		
		FiveHundredPxCaption fc = new FiveHundredPxCaption();
		fc.text = p.description;
		// created_at is parsed with a numeric zone suffix into epoch seconds; on failure the error
		// is logged, and both the caption time and createdTime stay null.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ", Locale.ENGLISH);
	    sdf.setLenient(true);
	    try {
	    	Date date = sdf.parse(p.created_at);
			Timestamp ts = new Timestamp(date.getTime());
			fc.createdTime =  String.valueOf(ts.getTime()/1000L);
			this.createdTime = fc.createdTime;
	    } catch (ParseException ex) {
	    	ExceptionLogger.log(ex);
	    }
		
		this.caption = new Caption(fc);

		this.likes = new Likes();
		// favorites_count becomes the like count, and the viewer's like is added when p.favorited
		// is set.
		this.likes.count = p.favorites_count;
		this.likes.likeList = new ArrayList<Like>();
		if (p.favorited) {
			this.likes.likeList.add(p.like);
		}

		// Only the comment count is known here; the list starts empty.
		this.comments = new Comments();
		this.comments.count = p.comments_count;
		this.comments.commentList = new ArrayList<Comment>();
	}

	public Photo(GooglePlusPhoto p) throws NoImagesException {
		this.source = PhotoSource.GooglePlus;
		this.id = p.id;

		this.user = new User(p.owner);

		if (p.images == null || p.images.size() == 0) {
			throw new NoImagesException();
		}

		this.images = new ArrayList<Image>();
		for (GooglePlusImage i : p.images) {
			this.images.add(new Image(i));
		}
		// Both dates share one try block. updatedTime is converted to seconds and written back
		// into p.caption before Caption is built, then published becomes createdTime. If
		// updatedTime fails to parse, published is never read and createdTime stays null. likes is
		// not set for this source.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",Locale.ENGLISH);
	    formatter.setLenient(true);
		try {
		    Date updateDate = formatter.parse(p.caption.updatedTime);
			Timestamp updateTime = new Timestamp(updateDate.getTime());
			p.caption.updatedTime =  String.valueOf(updateTime.getTime()/1000L);
			Date date = formatter.parse(p.published);
			Timestamp ts = new Timestamp(date.getTime());
			this.createdTime =  String.valueOf(ts.getTime()/1000L);
		} catch (ParseException ex) {
			ExceptionLogger.log(ex);
		}
		this.caption = new Caption(p.caption);

		this.comments = new Comments();
		this.albumId = p.albumId;
		this.comments.count = p.commentCount;
		this.comments.commentList = new ArrayList<Comment>();
		// nextPageToken lives only on the object; toJson does not write it.
		this.nextPageToken = p.nextPageToken;
		
	}
	
	public Photo(GalleryPhoto p) throws NoImagesException {
		this.source = PhotoSource.Gallery;
		this.id = p.id;
		
		this.user = new User();

		if (p == null) {
			throw new NoImagesException();
		}

		this.images = new ArrayList<Image>();
		// One image holds the file path together with the stored width and height.
		this.images.add(new Image(p.path,p.width,p.height));
		// An empty or null videoPath leaves videoUri null, which is what isVideo() checks;
		// mimeType falls back to "video/mp4" when empty or null, for pictures as well.
		videoUri = !"".equals(p.videoPath) && p.videoPath != null ? p.videoPath : null;
		mimeType = !"".equals(p.mimeType) && p.mimeType != null ? p.mimeType : "video/mp4";

		this.caption = new Caption();
		this.caption.text = p.title;
		this.caption.createdTime = p.dateAdded;
		this.createdTime = this.caption.createdTime;

	}
	 
	/**
	 * Sorts the list in place, newest first, by numeric createdTime; null counts as 0, so
	 * createdTime values "200", null and "100" end up ordered 200, 100, null. Each non-null value
	 * must parse as a long, or Long.parseLong throws NumberFormatException.
	 */
	public static void sortByCreateTime(List<Photo> photos) {
		Collections.sort(photos, new Comparator<Photo>() {
			@Override
			public int compare(Photo lhs, Photo rhs) {
				long lhsValue = (lhs.createdTime == null ? 0 :
					Long.parseLong(lhs.createdTime));
				long rhsValue = (rhs.createdTime == null ? 0 : 
					Long.parseLong(rhs.createdTime));
				// newest first
				return (rhsValue > lhsValue) ? 1
                		: ((lhsValue > rhsValue) ? -1
                				: 0);
			}
        });
	}
	
	/**
	 * Photos match on an equal, non-null id. Outside Gallery, when both photos have a user and at
	 * least one fullName is set, the two fullNames must also be equal. If both fullNames are null,
	 * or either user is missing, the id alone decides.
	 */
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Photo)) {
			return false;
		} else {
			Photo p = (Photo) o;
			if (id == null || p == null || !id.equals(p.id)) {
				return false;
			}
			if (!source.equals(PhotoSource.Gallery) && user != null && p.user != null &&
					(user.fullName != null || p.user.fullName != null) &&
					(user.fullName == null || p.user.fullName == null ||
					!user.fullName.equals(p.user.fullName))) {
				return false;
			}
			return true;
		}
	}
	
	/**
	 * With three or more images this returns the second entry, one size below the largest; with
	 * exactly two it returns the first.
	 */
	public Image get500pxThumbnail() {
		if (images != null && images.size() > 2) {
			return images.get(1);
		} else if (images != null && images.size() > 1) {
			return images.get(0);
		}
		return null;
	}

	/**
	 * Builds Cast metadata with the caption text as the title and an empty subtitle and studio,
	 * adding each image url as artwork. videoUri becomes the content id and mimeType the content
	 * type of a buffered stream. caption must be non-null, and for a photo where isVideo() is
	 * false the content id is null.
	 */
	public MediaInfo getCastMediaInfo(){
		
		MediaMetadata movieMetadata = new MediaMetadata();
        movieMetadata.putString(MediaMetadata.KEY_SUBTITLE, "");
        movieMetadata.putString(MediaMetadata.KEY_TITLE, caption.text);
        movieMetadata.putString(MediaMetadata.KEY_STUDIO, "");
        if(images !=null){
        	for(Image i:images){
        		Uri temp = Uri.parse(i.url);
        		movieMetadata.addImage(new WebImage(temp));
        	}
        }
               
        MediaInfo mediaInfo = new MediaInfo.Builder(
                videoUri)
                .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                .setContentType(mimeType)
                .setMetadata(movieMetadata)
                .build();
        
		return mediaInfo;
		
	}
	
	/**
	 * Picks the image for a 1920x1080 target with the lenient tolerance. Local sources build the
	 * JSON against basePath, other sources use the image's own address, and the entry's id is set
	 * to getUniqueId(). The photo needs at least one image, since the chosen image is
	 * dereferenced.
	 */
	public JSONObject getChromecastJson(String basePath) throws JSONException {
		JSONObject imageJson;
		Image image = getOptimalImage(1920, 1080, false);
		if (source.isLocal()) {
			imageJson = image.getChromecastJson(basePath);
		} else {
			imageJson = image.getChromecastJson();
		}
		imageJson.put("id", getUniqueId());
		
		return imageJson;
	}
	
	/**
	 * Walks the largest-first list and returns the image just before the first one under both
	 * bounds, or that image itself when it is the first. For 1280x960, 640x480 and 150x150 with a
	 * bound of 800x600, 640x480 is the first to fit, so 1280x960 is returned. If nothing fits, the
	 * first image comes back; a null or empty list gives null.
	 */
	public Image getImage(int maxWidth, int maxHeight) {
		Image last = null;
		if (images == null || images.size() <= 0) {
			return null;
		}
		for (Image image : images) {
			int imageWidth = image.width;
			int imageHeight = image.height;
			if (imageWidth < maxWidth && imageHeight < maxHeight) {
				if (last == null) {
					return image;
				}
				return last;
			}
			last = image;
		}
		return images.get(0);
	}
	
	
	/**
	 * Index 0 is the largest because of the list's ordering.
	 */
	public Image getLargestImage() {
		if (images != null && images.size() > 0) {
			return images.get(0);
		}
		return null;
	}

	/**
	 * Looks for the point in the largest-first list where sizes drop below the screen. A first
	 * image that already fits is returned at once, and larger images are remembered in last. At
	 * the first smaller image, last is kept only if both its sides are under the screen size times
	 * the tolerance (1.0 strict, 1.5 otherwise); otherwise the smaller image is used. If the loop
	 * ends without a choice, the first image is returned.
	 */
	public Image getOptimalImage(int screenWidth, int screenHeight, boolean strict) {
		float tolerance;
		if (strict) {
			tolerance = 1.0f;
		} else {
			tolerance = 1.5f;
		}
		if (images == null || images.size() <= 0) {
			return null;
		}
		Image last = null;
		for (Image image : images) {
			int imageWidth = image.width;
			int imageHeight = image.height;
			if (last == null && 
					imageWidth <= screenWidth && imageHeight <= screenHeight) {
				return image;
			} else if (imageWidth > screenWidth && imageHeight > screenHeight ||
					imageWidth >= screenWidth && imageHeight < screenHeight ||
					imageWidth < screenWidth && imageHeight >= screenHeight ||
					imageWidth >= screenWidth || imageHeight >= screenWidth) {
				last = image;
			} else if (last != null) {
				// Worked case on a 1920x1080 screen with images 2048x1536 and 1024x768: leniently
				// the limit is 2880x1620, so 2048x1536 is kept; under strict the limit is
				// 1920x1080, 2048 is not below 1920, and 1024x768 is returned.
				if (last.width < screenWidth*tolerance && last.height < screenHeight*tolerance) {
					return last;
				} else {
					return image;
				}
			}
		}
		return images.get(0);
	}

	/**
	 * Uses the display's pixel size with the lenient 1.5 tolerance.
	 */
	public Image getOptimalImage(Context context) {
		return getOptimalImage(context, false);
	}
	
	public Image getOptimalImage(Context context, boolean strict) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return getOptimalImage(metrics.widthPixels, metrics.heightPixels, strict);
	}

	/**
	 * Returns the cached link when one is set; otherwise it builds one from source, user and id
	 * and stores it in mPostUrl. Facebook and sources without a branch leave it null, so they
	 * return null and try again on every call, while Gallery and Dropbox cache an empty string.
	 * The Tumblr, Flickr, Twitter and Google+ branches read user, which must be non-null.
	 */
	public String getPostUrl() {
		if (mPostUrl != null) {
			return mPostUrl;
		}
		if (PhotoSource.Instagram.equals(source)) {
			if (mPostUrl == null || mPostUrl.length() == 0) {
			    mPostUrl = "http://www.gramfeed.com/instagram/" + id;
			}
		} else if (PhotoSource.Facebook.equals(source)) {
			// Facebook photos carry their link from the API
		} else if (PhotoSource.Tumblr.equals(source)) {
			mPostUrl = "http://" + user.username + ".tumblr.com/post/" + id;
		} else if (PhotoSource.Flickr.equals(source)) {
			// Only the part of id before the first underscore is used: "123_456" gives "123".
			mPostUrl = "http://m.flickr.com/#/photos/" 
					+ user.id + "/" + id.split("_")[0];
		} else if (PhotoSource.Twitter.equals(source)) {
			mPostUrl = "https://twitter.com/" + user.id
					+ "/status/" + id;
		} else if (PhotoSource.FiveHundredPx.equals(source)) {
			mPostUrl = "https://500px.com/photo/" + id;
		} else if (PhotoSource.GooglePlus.equals(source)) {
			mPostUrl = "https://plus.google.com/photos/" + user.id 
					+ "/albums/posts/" + id;
		} else if (PhotoSource.Gallery.equals(source)) {
			mPostUrl = "";
		} else if (PhotoSource.Dropbox.equals(source)) {
			mPostUrl = "";
		} 
		return mPostUrl;
	}
	
	/**
	 * Scans from the largest image down and returns the first that passes the display-width check,
	 * falling back to the first image; a null or empty list gives null.
	 */
	public Image getSafeImage(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		if (images == null || images.size() <= 0) {
			return null;
		}
		for (Image image : images) {
			int imageWidth = image.width;
			int imageHeight = image.height;
			if (imageWidth < metrics.widthPixels && imageHeight < metrics.widthPixels) {
				return image;
			}
		}
		return images.get(0);
	}

	/**
	 * The last entry is the smallest because of the largest-first order; a null or empty list
	 * gives null.
	 */
	public Image getSmallestImage() {
		if (images != null && images.size() > 0) {
			return images.get(images.size()-1);
		}
		return null;
	}
	
	/**
	 * Joins source and id with a slash, so equal ids from different sources stay distinct;
	 * getChromecastJson uses it as the entry id.
	 */
	public String getUniqueId() {
		return source + "/" + id;
	}

	/**
	 * id must be a numeric MediaStore video id, or Long.parseLong throws; the MINI_KIND thumbnail
	 * is read through the content resolver at full sample size.
	 */
	public Bitmap getVideoThumbnailBitmap(Context context) {
		Bitmap bitmap = null;
		ContentResolver crThumb = context.getContentResolver();
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = 1;
		options.inPurgeable = true;
		options.inInputShareable = true;
		bitmap = MediaStore.Video.Thumbnails.getThumbnail(crThumb, Long.parseLong(id), MediaStore.Video.Thumbnails.MINI_KIND, options);
		return bitmap;
	}
	
	public boolean isVideo() {
		return videoUri != null;
	}
	
	/**
	 * Writes the fields getInstanceFromJson reads back; JSONObject.put drops null values, and they
	 * return as empty strings. mPostUrl, videoUri, mimeType and nextPageToken are not written.
	 * images is iterated without a check, so it must be non-null.
	 */
	public JSONObject toJson() throws JSONException {
    	JSONObject obj = new JSONObject();
    	obj.put("source", source.getCode());
    	obj.put("id", id);
    	obj.put("createdTime", createdTime);
    	obj.put("postId", postId);
    	obj.put("objectId", objectId);
    	obj.put("reblogKey", reblogKey);
    	obj.put("albumId", albumId);
    	if (user != null) {
        	obj.put("user", user.toJson());	
    	}
    	if (caption != null) {
        	obj.put("caption", caption.toJson());
    	}
    	if (comments != null) {
        	obj.put("comments", comments.toJson());
    	}
    	if (likes != null) {
        	obj.put("likes", likes.toJson());
    	}
    	JSONArray imagesArray = new JSONArray();
    	for (Image image : images) {
    		imagesArray.put(image.toJson());
    	}
    	obj.put("images", imagesArray);
    	obj.put("nextUrl", nextUrl);
    	obj.put("page", page);
    	return obj;
    }

}
