package dorrarix.photos.flickr.callback;

import dorrarix.photos.callback.BaseListener;
import dorrarix.photos.flickr.model.FlickrPhoto;

import java.util.List;

/**
 * Callback for a request that yields a list of Flickr photos.
 */
public interface PhotoListener extends BaseListener {
	/**
	 * This interface adds only the success call; anything else comes from BaseListener.
	 */
	public void onSuccess(List<FlickrPhoto> photos);
}
