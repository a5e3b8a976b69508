/*
 * Builds a fixed family feed stream with no fields of its own. The first load requests one page by
 * page size. Each later page repeats the request and adds the base's last timestamp as the paging
 * point. Photos are processed by the base's shared callback.
 */
package dorrarix.dayframe.model.photostreams.facebook;

import android.content.Context;

import dorrarix.dayframe.R;
import dorrarix.photos.PhotoApp;
import dorrarix.photos.facebook.FacebookPhotos;
import dorrarix.util.L;

import org.json.JSONObject;

public class FacebookFamilyFeed extends FacebookPhotostream {

	public FacebookFamilyFeed(Context ctx, FacebookPhotos facebook, JSONObject json) throws Exception{
		super(ctx, facebook, NAME_RES, CAN_PAGINATE, AUTHENTICATION_REQUIRED, STATIC, json);
	}
	
	public static final String ID = "FacebookFamilyFeed";
	public static final int NAME_RES = R.string.facebook_family_feed_photos;
	public static final boolean CAN_PAGINATE = true;
	public static final boolean AUTHENTICATION_REQUIRED = true;
	public static final boolean STATIC = true;
	
	/**
	 * Only the stream id is needed, because the stream has no parameters.
	 */
	public static JSONObject getJson() {
		return getStreamJson(ID);
	}
	
	@Override
	public void load(final PhotoApp app, final OnPhotoFeedListener cb) {
		super.load(app, cb);
		L.d();
		mFacebook.getFamilyFeedPhoto((Context) app, getPageSize(), mProcessPhotosCallback);
	}
	
	@Override
	public void loadNextPage(final PhotoApp app, final OnPhotoFeedListener cb) {
		super.loadNextPage(app, cb);
		L.d();
		// Same request as load, with the last timestamp marking where paging continues.
		mFacebook.getFamilyFeedPhoto((Context) app, getLastTimestamp(), getPageSize(), mProcessPhotosCallback);
	}
	

}
