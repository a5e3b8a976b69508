package dorrarix.photos.flickr.callback;

import dorrarix.photos.callback.BaseListener;
import dorrarix.photos.flickr.model.FlickrComment;

import java.util.List;

/**
 * Callback for a request that yields the comments of a Flickr photo.
 */
public interface CommentListener extends BaseListener {
	/**
	 * This interface adds only the success call; anything else comes from BaseListener.
	 */
	public void onSuccess(List<FlickrComment> comments);
}
