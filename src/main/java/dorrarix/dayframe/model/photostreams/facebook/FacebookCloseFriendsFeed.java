/*
 * Builds a fixed close-friends feed stream that has no fields of its own beyond what the stream
 * base holds. The first load asks for one page by page size. Each later page sends the same
 * request with the base's last timestamp as the paging point. All photos are handled by the base's
 * shared callback.
 */
package dorrarix.dayframe.model.photostreams.facebook;

import android.content.Context;

import dorrarix.dayframe.R;
import dorrarix.photos.PhotoApp;
import dorrarix.photos.facebook.FacebookPhotos;
import dorrarix.util.L;

import org.json.JSONObject;

public class FacebookCloseFriendsFeed extends FacebookPhotostream {

	public FacebookCloseFriendsFeed(Context ctx, FacebookPhotos facebook, JSONObject json) throws Exception{
		super(ctx, facebook, NAME_RES, CAN_PAGINATE, AUTHENTICATION_REQUIRED, STATIC, json);
	}
	
	public static final String ID = "FacebookCloseFriendsFeed";
	public static final int NAME_RES = R.string.facebook_close_friends_feed;
	public static final boolean CAN_PAGINATE = true;
	public static final boolean AUTHENTICATION_REQUIRED = true;
	public static final boolean STATIC = true;
	
	/**
	 * Only the stream id is needed, since this stream takes no parameters.
	 */
	public static JSONObject getJson() {
		return getStreamJson(ID);
	}
	
	@Override
	public void load(final PhotoApp app, final OnPhotoFeedListener cb) {
		super.load(app, cb);
		L.d();
		mFacebook.getCloseFriendsPhoto((Context) app, getPageSize(), mProcessPhotosCallback);
	}
	
	@Override
	public void loadNextPage(final PhotoApp app, final OnPhotoFeedListener cb) {
		super.loadNextPage(app, cb);
		L.d();
		// Same request as load, with the last timestamp added as the paging point.
		mFacebook.getCloseFriendsPhoto((Context) app, getLastTimestamp(), getPageSize(), mProcessPhotosCallback);
	}
	

}
