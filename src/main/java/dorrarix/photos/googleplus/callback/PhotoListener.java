/*
 * Callback that hands a list of GooglePlusPhoto models to onSuccess, on top of the BaseListener
 * contract.
 */
package dorrarix.photos.googleplus.callback;

import dorrarix.photos.callback.BaseListener;
import dorrarix.photos.googleplus.model.GooglePlusPhoto;

import java.util.List;

public interface PhotoListener extends BaseListener {
    void onSuccess(List<GooglePlusPhoto> photos);
}
