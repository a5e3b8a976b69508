package dorrarix.photos.flickr.callback;

import dorrarix.photos.callback.BaseListener;
import dorrarix.photos.flickr.model.FlickrUser;

/**
 * Callback for a request that yields one Flickr user.
 */
public interface UserListener extends BaseListener {
	/**
	 * This interface adds only the success call; anything else comes from BaseListener.
	 */
	public void onSuccess(FlickrUser user);
}
