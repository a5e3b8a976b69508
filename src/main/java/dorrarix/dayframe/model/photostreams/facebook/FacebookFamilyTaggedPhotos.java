/*
 * Builds a fixed stream of photos in which family members are tagged, with no fields of its own.
 * The first load requests one page by page size. Later pages add the base's last timestamp to the
 * same request. Photos go to the base's shared callback.
 */
package dorrarix.dayframe.model.photostreams.facebook;

import android.content.Context;

import dorrarix.dayframe.R;
import dorrarix.photos.PhotoApp;
import dorrarix.photos.facebook.FacebookPhotos;
import dorrarix.util.L;

import org.json.JSONObject;

public class FacebookFamilyTaggedPhotos extends FacebookPhotostream {

	public FacebookFamilyTaggedPhotos(Context ctx, FacebookPhotos facebook, JSONObject json) throws Exception{
		super(ctx, facebook, NAME_RES, CAN_PAGINATE, AUTHENTICATION_REQUIRED, STATIC, json);
	}
	
	public static final String ID = "FacebookFamilyTaggedPhotos";
	public static final int NAME_RES = R.string.facebook_family_tagged_photos;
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
		mFacebook.getFamilyTaggedPhoto((Context) app, getPageSize(), mProcessPhotosCallback);
	}
	
	@Override
	public void loadNextPage(final PhotoApp app, final OnPhotoFeedListener cb) {
		super.loadNextPage(app, cb);
		L.d();
		// Same request as load, continuing from the base's last timestamp.
		mFacebook.getFamilyTaggedPhoto((Context) app, getLastTimestamp(), getPageSize(), mProcessPhotosCallback);
	}
	
}
