/*
 * Builds a fixed stream of photos in which close friends are tagged, with no fields of its own.
 * The first load requests one page by page size. Later pages repeat the request with the base's
 * last timestamp as the paging point. Results go to the base's shared photo callback.
 */
package dorrarix.dayframe.model.photostreams.facebook;

import android.content.Context;

import dorrarix.dayframe.R;
import dorrarix.photos.PhotoApp;
import dorrarix.photos.facebook.FacebookPhotos;
import dorrarix.util.L;

import org.json.JSONObject;

public class FacebookCloseFriendsTaggedPhotos extends FacebookPhotostream {

	public FacebookCloseFriendsTaggedPhotos(Context ctx, FacebookPhotos facebook, JSONObject json) throws Exception{
		super(ctx, facebook, NAME_RES, CAN_PAGINATE, AUTHENTICATION_REQUIRED, STATIC, json);
	}
	
	public static final String ID = "FacebookCloseFriendsTaggedPhotos";
	public static final int NAME_RES = R.string.facebook_close_friends_tagged;
	public static final boolean CAN_PAGINATE = true;
	public static final boolean AUTHENTICATION_REQUIRED = true;
	public static final boolean STATIC = true;
	
	/**
	 * Only the stream id is stored, since this stream takes no parameters.
	 */
	public static JSONObject getJson() {
		return getStreamJson(ID);
	}
	
	@Override
	public void load(final PhotoApp app, final OnPhotoFeedListener cb) {
		super.load(app, cb);
		L.d();
		mFacebook.getCloseFriendsTaggedPhoto((Context) app, getPageSize(), mProcessPhotosCallback);
	}
	
	@Override
	public void loadNextPage(final PhotoApp app, final OnPhotoFeedListener cb) {
		super.loadNextPage(app, cb);
		L.d();
		// Same request as load, continuing from the base's last timestamp.
		mFacebook.getCloseFriendsTaggedPhoto((Context) app, getLastTimestamp(), getPageSize(), mProcessPhotosCallback);
	}
	

}
