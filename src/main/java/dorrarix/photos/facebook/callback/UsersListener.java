/*
 * Callback interface that receives a list of Facebook users when a request succeeds.
 */
package dorrarix.photos.facebook.callback;

import dorrarix.photos.callback.BaseListener;
import dorrarix.photos.facebook.model.FacebookUser;

import java.util.List;

public interface UsersListener extends BaseListener {
	public void onSuccess (List<FacebookUser> userList);
}
