/*
 * Callback contract that hands the comments of a photo to a caller once loading succeeds.
 */
package dorrarix.photos.instagram.callback;

import dorrarix.photos.callback.BaseListener;
import dorrarix.photos.instagram.model.InstagramComment;

import java.util.List;

public interface CommentListener extends BaseListener {
	/**
	 * return comments list for photo
	 */
	public void onSuccess(List<InstagramComment> listComment);
}
