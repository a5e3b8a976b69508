/*
 * Defines the fixed stream of the signed-in user's Instagram feed, which needs authentication and
 * can page. It adds no state of its own, so getJson returns only the base stream JSON. load
 * fetches the first page at getPageSize(), and loadNextPage follows the next URL kept by the base
 * class. Both send results to mProcessPhotosCallback.
 */
package dorrarix.dayframe.model.photostreams.instagram;

import android.content.Context;
import android.text.TextUtils;

import dorrarix.dayframe.R;
import dorrarix.dayframe.model.photostreams.Photostream;
import dorrarix.photos.PhotoApp;
import dorrarix.photos.instagram.InstagramPhotos;
import dorrarix.photos.model.User;
import dorrarix.util.L;

import org.json.JSONObject;

public class InstagramSelfFeed extends InstagramPhotostream {
	
	public static final boolean AUTHENTICATION_REQUIRED = true;
	public static final boolean CAN_PAGINATE = true;
	public static final boolean STATIC = true;
	public static final String ID = "InstagramSelfFeed";
	public static final int NAME_RES = R.string.instagram_self_feed;
	
	public InstagramSelfFeed(Context c, InstagramPhotos instagram, JSONObject json) throws Exception {
		super(c, instagram, NAME_RES, STATIC, CAN_PAGINATE, AUTHENTICATION_REQUIRED, json);
		L.d("id: %s, source: %s", getId(), getPhotoSource());
	}

	public static JSONObject getJson() {
		JSONObject json = getStreamJson(ID);
		return json;
	}
	
	@Override
	public String getNameResource(Context c) {
		// The application context is cast to PhotoApp to look up the source user. If that user is
		// missing or has an empty username, the base class name is used instead.
		User sourceUser = getUser((PhotoApp)c.getApplicationContext());
		return (sourceUser != null && !TextUtils.isEmpty(sourceUser.username)) ? sourceUser.username : super.getNameResource(c);
	}
	
	@Override
	public void load(PhotoApp photoApp, Photostream.OnPhotoFeedListener listener) {
		super.load(photoApp, listener);
		L.d();
		mInstagram.getUsersFeed((Context) photoApp, getPageSize(), mProcessPhotosCallback);
	}
	
	@Override
	public void loadNextPage(PhotoApp photoApp, Photostream.OnPhotoFeedListener listener) {
		super.loadNextPage(photoApp, listener);
		L.d();
		mInstagram.getUsersFeed((Context) photoApp, mProcessPhotosCallback, getNextUrl(), getPageSize());
	}	
}
