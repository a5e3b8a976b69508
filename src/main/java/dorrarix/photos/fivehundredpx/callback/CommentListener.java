/*
 * Callback whose onSuccess receives loaded comments as a list, extending the BaseListener
 * contract.
 */
package dorrarix.photos.fivehundredpx.callback;

import dorrarix.photos.callback.BaseListener;
import dorrarix.photos.fivehundredpx.model.FiveHundredPxComment;

import java.util.List;

public interface CommentListener extends BaseListener {
	public void onSuccess(List<FiveHundredPxComment> comments);
}
