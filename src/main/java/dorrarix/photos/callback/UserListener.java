/*
 * Callback delivering a User on success, or a failure through BaseListener.
 */
package dorrarix.photos.callback;

import dorrarix.photos.model.User;

public interface UserListener extends BaseListener {
	public void onSuccess(User user);
}
