/*
 * Defines a fixed stream of Tumblr dashboard photos fetched with the class's own token and secret
 * constants instead of the user's login. Paging works by offset: each later page starts at the
 * number of photos already held in mPhotoList. For example, with 20 held the request asks from 20
 * for getPageSize() more. The comment button is turned off for this stream.
 */
package dorrarix.dayframe.model.photostreams.tumblr;

import android.content.Context;

import dorrarix.dayframe.R;
import dorrarix.dayframe.model.photostreams.Photostream;
import dorrarix.photos.PhotoApp;
import dorrarix.photos.tumblr.TumblrPhotos;
import dorrarix.util.L;

import org.json.JSONObject;

public class TumblrDayframeDashboard extends TumblrPhotostream{

	/**
	 * Token and secret passed with both the first-page and next-page dashboard requests in place
	 * of a user login.
	 */
	protected static final String TOKEN = "YOUR_TUMBLR_TOKEN";
	protected static final String SECRET = "YOUR_TUMBLR_TOKEN_SECRET";
	
	public static final boolean AUTHENTICATION_REQUIRED = false;
	public static final boolean CAN_PAGINATE = true;
	public static final boolean STATIC = true;
	public static final String ID = "TumblrDayframeDashboard";
	public static final int NAME_RES = R.string.tumblr_dayframe_dashboard;
	
	public TumblrDayframeDashboard(Context c, TumblrPhotos tumblr, JSONObject json) throws Exception {
		super(c, tumblr, NAME_RES, AUTHENTICATION_REQUIRED, CAN_PAGINATE, STATIC, json);
	}

	public static JSONObject getJson() {
		JSONObject json = getStreamJson(ID);
		return json;
	}
	
	@Override
	public void load(PhotoApp photoApp, Photostream.OnPhotoFeedListener listener) {
		super.load(photoApp, listener);
		L.d();
		mTumblr.getTumblrDashbordPhotos((Context) photoApp, mProcessPhotosCallback, TumblrDayframeDashboard.TOKEN, TumblrDayframeDashboard.SECRET, getPageSize());
	}

	@Override
	public void loadNextPage(PhotoApp photoApp, Photostream.OnPhotoFeedListener listener) {
		super.loadNextPage(photoApp, listener);
		L.d();
		mTumblr.getTumblrDashbordPhotos((Context) photoApp, mProcessPhotosCallback, TumblrDayframeDashboard.TOKEN, TumblrDayframeDashboard.SECRET, mPhotoList.size(), getPageSize());
	}
	
	/**
	 * Returns false whatever the app state, so this stream never offers a comment button.
	 */
	@Override
	public boolean showCommentButton(PhotoApp photoApp)
	{
		return false;
	}
}
