/*
 * Callback that hands a list of TwitterPhoto objects to onSuccess, on top of what BaseListener
 * declares.
 */
package dorrarix.photos.twitter.callback;

import dorrarix.photos.callback.BaseListener;
import dorrarix.photos.twitter.model.TwitterPhoto;

import java.util.List;

public interface PhotoListener extends BaseListener {
    void onSuccess(List<TwitterPhoto> photos);
}
