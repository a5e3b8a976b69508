/*
 * Callback that hands a single TwitterUser to onSuccess, extending BaseListener.
 */
package dorrarix.photos.twitter.callback;

import dorrarix.photos.callback.BaseListener;
import dorrarix.photos.twitter.model.TwitterUser;

public interface UserListener extends BaseListener {
    void onSuccess(TwitterUser user);
}
