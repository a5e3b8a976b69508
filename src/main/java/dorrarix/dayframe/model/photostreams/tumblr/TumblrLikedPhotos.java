/*
 * Defines the fixed, login-only stream of photos the user liked on Tumblr, with no state beyond
 * the base stream JSON. load asks for the first getPageSize() items. loadNextPage uses the size of
 * mPhotoList as the offset, so with 20 held the request starts at 20. Both deliver results to
 * mProcessPhotosCallback.
 */
package dorrarix.dayframe.model.photostreams.tumblr;

import android.content.Context;

import dorrarix.dayframe.R;
import dorrarix.dayframe.model.photostreams.Photostream;
import dorrarix.photos.PhotoApp;
import dorrarix.photos.tumblr.TumblrPhotos;
import dorrarix.util.L;

import org.json.JSONObject;

public class TumblrLikedPhotos extends TumblrPhotostream{

	public static final boolean AUTHENTICATION_REQUIRED = true;
	public static final boolean CAN_PAGINATE = true;
	public static final boolean STATIC = true;
	public static final String ID = "TumblrLikedPhotos";
	public static final int NAME_RES = R.string.tumblr_liked_photos;
	
	public TumblrLikedPhotos(Context c, TumblrPhotos tumblr, JSONObject json) throws Exception {
		super(c, tumblr, NAME_RES, STATIC, CAN_PAGINATE, AUTHENTICATION_REQUIRED, json);
	}

	public static JSONObject getJson() {
		JSONObject json = getStreamJson(ID);
		return json;
	}
	
	@Override
	public void load(PhotoApp photoApp, Photostream.OnPhotoFeedListener listener) {
		super.load(photoApp, listener);
		L.d();
		mTumblr.getUserLikedPhotos((Context) photoApp, getPageSize(), mProcessPhotosCallback);
	}
	
	@Override
	public void loadNextPage(PhotoApp photoApp, Photostream.OnPhotoFeedListener listener) {
		super.loadNextPage(photoApp, listener);
		L.d();
		mTumblr.getUserLikedPhotos((Context) photoApp, mPhotoList.size(), getPageSize(), mProcessPhotosCallback);
	}
	
}
