/*
 * Defines the fixed, login-only stream of the user's Tumblr dashboard photos, with no state beyond
 * the base stream JSON. load requests the first getPageSize() items. loadNextPage passes the count
 * of photos already in mPhotoList as the offset, so with 40 held the next request starts at 40.
 * Both hand results to mProcessPhotosCallback.
 */
package dorrarix.dayframe.model.photostreams.tumblr;

import android.content.Context;

import dorrarix.dayframe.R;
import dorrarix.dayframe.model.photostreams.Photostream;
import dorrarix.photos.PhotoApp;
import dorrarix.photos.tumblr.TumblrPhotos;
import dorrarix.util.L;

import org.json.JSONObject;

public class TumblrDashboard extends TumblrPhotostream{

	public static final boolean AUTHENTICATION_REQUIRED = true;
	public static final boolean CAN_PAGINATE = true;
	public static final boolean STATIC = true;
	public static final String ID = "TumblrDashboard";
	public static final int NAME_RES = R.string.tumblr_dashboard;
	
	public TumblrDashboard(Context c, TumblrPhotos tumblr, JSONObject json) throws Exception {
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
		mTumblr.getDashboard((Context) photoApp, getPageSize(), mProcessPhotosCallback);
	}
	
	@Override
	public void loadNextPage(PhotoApp photoApp, Photostream.OnPhotoFeedListener listener) {
		super.loadNextPage(photoApp, listener);
		L.d();
		mTumblr.getDashboard((Context) photoApp, mPhotoList.size(), getPageSize(), mProcessPhotosCallback);
	}
	
}
