/*
 * Streams the Twitter home timeline: the first load and each next page both request it with the
 * page size and the getMaxCalls value, the next page also passing the last loaded photo's id from
 * getLastId, and results arrive through the inherited photo callback.
 */
package dorrarix.dayframe.model.photostreams.twitter;

import android.content.Context;

import dorrarix.dayframe.R;
import dorrarix.dayframe.model.photostreams.Photostream;
import dorrarix.photos.PhotoApp;
import dorrarix.photos.twitter.TwitterPhotos;
import dorrarix.util.L;

import org.json.JSONObject;

public class TwitterHome extends TwitterPhotostream {
	
	public static final String ID = "TwitterHome";
	public static final int NAME_RES = R.string.twitter_home;
	public static final boolean AUTHENTICATION_REQUIRED = true;
	public static final boolean CAN_PAGINATE = true;
	public static final boolean STATIC = true;

	public TwitterHome(Context ctx, TwitterPhotos twitter, JSONObject dayframeJson) throws Exception {
		super(ctx, twitter, NAME_RES, AUTHENTICATION_REQUIRED, CAN_PAGINATE, STATIC, dayframeJson);
	}
	
	public static JSONObject getJson() {
		return getStreamJson(ID);
	}

	/**
	 * The base load runs before the timeline request starts.
	 */
	@Override
	public void load(PhotoApp app, OnPhotoFeedListener onPhotoFeedListener) {
		super.load(app, onPhotoFeedListener);
		L.d();
		mTwitter.getHomeTimeLine((Context) app, getPageSize(), getMaxCalls(), mProcessPhotosCallback);
	}

	@Override
	public void loadNextPage(PhotoApp app, OnPhotoFeedListener onPhotoFeedListener) {
		super.loadNextPage(app, onPhotoFeedListener);
		L.d();
		mTwitter.getHomeTimeLine((Context) app, getLastId(), getPageSize(), getMaxCalls(), mProcessPhotosCallback);
	}
	
	/**
	 * The name shown comes from the my_photos string, not from NAME_RES.
	 */
	@Override
	public String getNameResource(Context ctx) {
		return ctx.getString(R.string.my_photos);
	}

}
