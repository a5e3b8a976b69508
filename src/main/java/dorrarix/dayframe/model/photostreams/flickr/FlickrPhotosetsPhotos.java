/*
 * Provides a paginated Flickr stream of the photos in one photoset, and this stream requires a
 * login. The stream is identified by a photoset id and titled by an album name. Both values are
 * read from the stream's JSON after the base constructor runs, written back by toJson, and
 * lowercased into toJsonForKey. The load method fetches page 0, and loadNextPage asks the base
 * class which page comes next. Results come back through the photo callback inherited from the
 * base class.
 */
package dorrarix.dayframe.model.photostreams.flickr;

import android.content.Context;

import dorrarix.dayframe.R;
import dorrarix.photos.PhotoApp;
import dorrarix.photos.flickr.FlickrPhotos;
import dorrarix.util.ExceptionLogger;
import dorrarix.util.L;

import org.json.JSONException;
import org.json.JSONObject;

public class FlickrPhotosetsPhotos extends FlickrPhotostream {
	
	public final static boolean AUTHENTICATION_REQUIRED = true;
	public static final boolean STATIC = false;
	public static final String ID = "FlickrPhotosetsPhotos";
	public final static int NAME_RES = R.string.flickr_photosets_photos;
	public static final boolean CAN_PAGINATE = true;
	
	protected String mAlbumName;
	protected String photosetId;
	
	public FlickrPhotosetsPhotos(Context context, FlickrPhotos flickr,
			JSONObject json) throws Exception {
		super(context, flickr, NAME_RES, AUTHENTICATION_REQUIRED, CAN_PAGINATE, STATIC, json);
		// This runs after the base constructor has consumed the same JSON, so the subclass fields
		// are filled before the album flag is set.
		fromJson(json);
		mIsAlbum = true;
	}

	public static JSONObject getJson(String photosetId, String albumName) throws JSONException {
		JSONObject jsonObj = getStreamJson(ID);
		jsonObj.put("searchTerm", photosetId);
		jsonObj.put("albumName", albumName);
		return jsonObj;
	}
	
	/**
	 * The getJson method stores the id under "searchTerm", while toJson stores it under
	 * "photosetId". Both keys are read here. When both are present, "photosetId" wins because it
	 * is read second.
	 */
	protected void fromJson(JSONObject jsonObj) throws JSONException {
		if(jsonObj.has("searchTerm")) {
			photosetId = jsonObj.getString("searchTerm");
		}
		if(jsonObj.has("photosetId")) {
			photosetId = jsonObj.getString("photosetId");
		}
		if(jsonObj.has("albumName")) {
			mAlbumName = jsonObj.getString("albumName");
		}
	}
	
	@Override
	public String getNameResource(Context context) {
		// A null album name falls back to the localized stream name. An empty album name is still
		// returned as the title.
		return mAlbumName != null ?
				mAlbumName :
				context.getString(mNameRes);
	}
	
	@Override
	public void load(PhotoApp app, OnPhotoFeedListener listener) {
		super.load(app, listener);
		L.d();
		// The first request asks for page 0 with the configured page size. Results go to the
		// shared callback, which fills the photo list that getNextPage later reads.
		mFlickr.getPhotosetsPhotos((Context) app, photosetId, getPageSize(), 0, mProcessPhotosCallback);
	}
	
	@Override
	public void loadNextPage(PhotoApp app,	OnPhotoFeedListener listener) {
		super.loadNextPage(app, listener);
		L.d("getNextPage(): %s", getNextPage());
		// The page number comes from the last photo already loaded. For example, if that photo
		// came from page 2, this requests page 3.
		mFlickr.getPhotosetsPhotos((Context) app, photosetId, getPageSize(), getNextPage(), mProcessPhotosCallback);
	}
	
	public void setTerm(String photosetId, String albumName) {
		this.photosetId = photosetId;
		this.mAlbumName = albumName;
	}
	
	@Override
	public JSONObject toJson() {
		JSONObject jsonObj = super.toJson();
		try {
			// JSONObject.put with a null value removes the key. So an unset id or album name is
			// simply absent from the saved JSON rather than stored as null.
			jsonObj.put("photosetId", photosetId);
			jsonObj.put("albumName", mAlbumName);
		} catch (JSONException e) {
			ExceptionLogger.log(e);
			e.printStackTrace();
		}
		return jsonObj;
	}
	
	@Override
	public JSONObject toJsonForKey() {
		JSONObject jsonObj = super.toJsonForKey();
		try {
			// A photoset id or album name that was never set is left out of the key.
			jsonObj.put("photosetId", photosetId != null ? photosetId.toLowerCase() : null);
			jsonObj.put("albumName", mAlbumName != null ? mAlbumName.toLowerCase() : null);
		} catch (JSONException e) {
			ExceptionLogger.log(e);
			e.printStackTrace();
		}
		return jsonObj;
	}
}
