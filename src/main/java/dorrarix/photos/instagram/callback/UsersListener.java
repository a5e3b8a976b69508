/*
 * Callback contract that delivers a list of InstagramUser results to the caller on success.
 */
package dorrarix.photos.instagram.callback;

import dorrarix.photos.callback.BaseListener;
import dorrarix.photos.instagram.model.InstagramUser;

import java.util.List;

public interface UsersListener extends BaseListener {
	/**
	 * return user list
	 */
	public void onSuccess(List<InstagramUser> listUser);

}
