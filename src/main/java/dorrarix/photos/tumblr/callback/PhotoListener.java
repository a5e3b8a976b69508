/*
 * Callback contract that delivers a list of TumblrPhoto on success, on top of the BaseListener
 * contract.
 */
package dorrarix.photos.tumblr.callback;

import dorrarix.photos.callback.BaseListener;
import dorrarix.photos.tumblr.model.TumblrPhoto;

import java.util.List;

public interface PhotoListener extends BaseListener {

	public void onSuccess(List<TumblrPhoto> response);
}
