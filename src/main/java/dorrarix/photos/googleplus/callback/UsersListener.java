/*
 * Callback that hands a list of GooglePlusUser models to onSuccess, on top of the BaseListener
 * contract.
 */
package dorrarix.photos.googleplus.callback;

import dorrarix.photos.callback.BaseListener;
import dorrarix.photos.googleplus.model.GooglePlusUser;

import java.util.List;

public interface UsersListener extends BaseListener {
    void onSuccess(List<GooglePlusUser> users);
}
