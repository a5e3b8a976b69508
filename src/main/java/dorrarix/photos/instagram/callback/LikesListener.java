package dorrarix.photos.instagram.callback;

import dorrarix.photos.callback.BaseListener;

/**
 * Callback for a like request; LikeResponse gets true when the request succeeded.
 */
public interface LikesListener extends BaseListener {
	/**
	 * true if request is successful
	 */
	public void LikeResponse(boolean response);
}
