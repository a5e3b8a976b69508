/*
 * Callback contract that delivers one TumblrUser on success, on top of the BaseListener contract.
 */
package dorrarix.photos.tumblr.callback;

import dorrarix.photos.callback.BaseListener;
import dorrarix.photos.tumblr.model.TumblrUser;

public interface UserListener extends BaseListener {

	public void onSuccess(TumblrUser response);
}
