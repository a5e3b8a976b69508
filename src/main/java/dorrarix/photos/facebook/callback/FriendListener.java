/*
 * Callback interface that receives the list of Facebook friends when a request succeeds.
 */
package dorrarix.photos.facebook.callback;

import dorrarix.photos.callback.BaseListener;
import dorrarix.photos.facebook.model.FacebookFriend;

import java.util.List;

public interface FriendListener extends BaseListener {
	public void onSuccess(List<FacebookFriend> friendList);
}
