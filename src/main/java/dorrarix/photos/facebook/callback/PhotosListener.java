/*
 * Callback interface that receives the list of Facebook photos when a request succeeds.
 */
package dorrarix.photos.facebook.callback;

import dorrarix.photos.callback.BaseListener;
import dorrarix.photos.facebook.model.FacebookPhoto;

import java.util.List;

public interface PhotosListener extends BaseListener {
	public void onSuccess(List<FacebookPhoto> photoList);
}
