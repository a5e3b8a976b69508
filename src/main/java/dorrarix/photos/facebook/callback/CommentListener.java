/*
 * Callback interface that receives the list of Facebook comments when a request succeeds.
 */
package dorrarix.photos.facebook.callback;

import dorrarix.photos.callback.BaseListener;
import dorrarix.photos.facebook.model.FacebookComment;

import java.util.List;

public interface CommentListener extends BaseListener {
	public void onSuccess(List<FacebookComment> commentList);
}
