/*
 * Callback that hands a list of TwitterUser objects to onSuccess, extending BaseListener.
 */
package dorrarix.photos.twitter.callback;

import dorrarix.photos.callback.BaseListener;
import dorrarix.photos.twitter.model.TwitterUser;

import java.util.List;

public interface UsersListener extends BaseListener {
    void onSuccess(List<TwitterUser> users);
}
