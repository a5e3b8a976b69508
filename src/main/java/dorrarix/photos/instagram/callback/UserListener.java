/*
 * Callback contract that delivers a single InstagramUser to the caller when a request succeeds.
 */
package dorrarix.photos.instagram.callback;

import dorrarix.photos.callback.BaseListener;
import dorrarix.photos.instagram.model.InstagramUser;

public interface UserListener extends BaseListener {
	/**
	 * return user infomation
	 */
	public void onSuccess(InstagramUser Olduser);
}
