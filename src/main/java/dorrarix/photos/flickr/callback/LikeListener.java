package dorrarix.photos.flickr.callback;

import dorrarix.photos.callback.BaseListener;
import dorrarix.photos.flickr.model.FlickrUser;

import java.util.List;

/**
 * Callback for favorites: whether the request succeeded, the favorite count and the users, when
 * the call gives them (null otherwise).
 */
public interface LikeListener extends BaseListener {
	/**
	 * One call for both outcomes, so check success before relying on likesCount or users.
	 */
	public void onResponse(boolean success, int likesCount, List<FlickrUser> users);
}
