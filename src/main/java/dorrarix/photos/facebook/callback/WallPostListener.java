/*
 * Callback interface that receives a status string after a Facebook wall post.
 */
package dorrarix.photos.facebook.callback;

import dorrarix.photos.callback.BaseListener;

public interface WallPostListener extends BaseListener {
	public void onSuccess(String status);
}
