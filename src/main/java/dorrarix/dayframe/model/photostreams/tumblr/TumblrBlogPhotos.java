/*
 * Defines a saved stream of photo posts from one Tumblr blog, shown by blog name with an optional
 * profile picture. getJson puts the name and picture URL into the stream JSON. The constructor
 * reads them back via fromJson, and toJson writes them out, with toJsonForKey lowercasing them.
 * Pages are fetched by offset. The first load asks for one page of getPageSize(), and each later
 * page starts at the number of photos already in mPhotoList.
 */
package dorrarix.dayframe.model.photostreams.tumblr;

import android.content.Context;

import dorrarix.dayframe.R;
import dorrarix.dayframe.model.photostreams.Photostream;
import dorrarix.photos.PhotoApp;
import dorrarix.photos.tumblr.TumblrPhotos;
import dorrarix.util.ExceptionLogger;
import dorrarix.util.L;

import com.android.volley.toolbox.NetworkImageView;

import org.json.JSONException;
import org.json.JSONObject;

public class TumblrBlogPhotos extends TumblrPhotostream {
	
	public static final boolean AUTHENTICATION_REQUIRED = false;
	public static final boolean CAN_PAGINATE = true;
	public static final boolean STATIC = false;
	public static final String ID = "TumblrBlogPhotos";
	public static final int NAME_RES = R.string.user_photos;	
	
	/**
	 * Blog whose photo posts are fetched; it also serves as the stream's display name when set.
	 */
	protected String mBlogName;
	protected String mBlogProfilePic;
	
	public TumblrBlogPhotos(Context c, TumblrPhotos tumblr, JSONObject json) throws Exception {
		super(c, tumblr, NAME_RES, STATIC, CAN_PAGINATE, AUTHENTICATION_REQUIRED, json);
		fromJson(json);
	}
	
	public static JSONObject getJson(String blogName, String profilePic) throws JSONException {
		JSONObject json = getStreamJson(ID);
		json.put("blogName", blogName);
		if (profilePic != null)
			json.put("profilePicUrl", profilePic);
		return json;
	}
	
	protected void fromJson(JSONObject json) throws JSONException {
		if (json.has("blogName"))
			mBlogName = json.getString("blogName");
		if (json.has("profilePicUrl"))
			mBlogProfilePic = json.optString("profilePicUrl");
	}
	
	@Override
	public String getNameResource(Context c) {
		return mBlogName != null ? mBlogName : c.getString(mNameRes);
	}
	
	@Override
	public void load(PhotoApp photoApp, Photostream.OnPhotoFeedListener listener) {
		super.load(photoApp, listener);
		L.d();
		mTumblr.getBlogPhotosPosts((Context) photoApp, mBlogName, mProcessPhotosCallback, getPageSize());
	}
	
	@Override
	public void loadNextPage(PhotoApp photoApp, Photostream.OnPhotoFeedListener listener) {
		super.loadNextPage(photoApp, listener);
		L.d();
		// Offset example: with 20 photos already loaded, the next request starts at post 20 and
		// asks for another getPageSize() posts.
		mTumblr.getBlogPhotosPosts((Context) photoApp, mBlogName, mProcessPhotosCallback, getPageSize(), mPhotoList.size());
	}
	
	@Override
	public void setIcon(PhotoApp photoApp, NetworkImageView icon) {
		L.d("BlogProfilePic :%s", mBlogProfilePic);
		// An empty or missing picture URL falls back to the base class icon.
		if (mBlogProfilePic != null && mBlogProfilePic.length() > 0)
			icon.setImageUrl(mBlogProfilePic, photoApp.getImageLoader());
		else
			super.setIcon(photoApp, icon);
	}
	
	@Override
	public JSONObject toJson() {
		JSONObject json = super.toJson();
		try {
			json.put("blogName", mBlogName);
			if (mBlogProfilePic != null) {
				json.put("profilePicUrl", mBlogProfilePic);
			}
	    } catch (JSONException e) {
	        ExceptionLogger.log(e);
	        e.printStackTrace();
	    }
		return json;
	}

	@Override
	public JSONObject toJsonForKey() {
		JSONObject json = super.toJsonForKey();
		try {
			// Lowercased so blog names that differ only in case give the same key.
			json.put("blogName", mBlogName.toLowerCase());
			if (mBlogProfilePic != null) {
				json.put("profilePicUrl", mBlogProfilePic.toLowerCase());
			}
		} catch (JSONException e) {
			ExceptionLogger.log(e);
			e.printStackTrace();
		}
		return json;
	}
}
