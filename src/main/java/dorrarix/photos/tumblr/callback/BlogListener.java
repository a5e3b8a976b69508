/*
 * Callback contract that delivers a list of TumblrBlogs on success, on top of the BaseListener
 * contract.
 */
package dorrarix.photos.tumblr.callback;

import dorrarix.photos.callback.BaseListener;
import dorrarix.photos.tumblr.model.TumblrBlogs;

import java.util.List;

public interface BlogListener extends BaseListener {

	public void onSuccess(List<TumblrBlogs> response);
}
