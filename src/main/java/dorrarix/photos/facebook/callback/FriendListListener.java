/*
 * Callback interface that receives a list of Facebook friend lists when a request succeeds.
 */
package dorrarix.photos.facebook.callback;

import dorrarix.photos.callback.BaseListener;
import dorrarix.photos.facebook.model.FacebookFriendList;

import java.util.List;

public interface FriendListListener extends BaseListener {
	public void onSuccess(List<FacebookFriendList> friendListList);
}
