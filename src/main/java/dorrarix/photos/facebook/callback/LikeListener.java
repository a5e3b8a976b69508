/*
 * Callback interface reporting whether a Facebook like was updated.
 */
package dorrarix.photos.facebook.callback;

import dorrarix.photos.callback.BaseListener;

public interface LikeListener  extends BaseListener {
	public void onSuccess (boolean likeUpdated);
}
