/*
 * Callback interface that receives a single Facebook user when a request succeeds.
 */
package dorrarix.photos.facebook.callback;

import dorrarix.photos.callback.BaseListener;
import dorrarix.photos.facebook.model.FacebookUser;

public interface UserListener extends BaseListener {
	public void onSuccess(FacebookUser user);
}
