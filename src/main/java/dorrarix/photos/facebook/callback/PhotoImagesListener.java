/*
 * Callback interface that receives a list of Facebook photo image sets when a request succeeds.
 */
package dorrarix.photos.facebook.callback;

import dorrarix.photos.callback.BaseListener;
import dorrarix.photos.facebook.model.FacebookPhotoImages;

import java.util.List;

public interface PhotoImagesListener extends BaseListener {
	public void onSuccess(List<FacebookPhotoImages> photImagesList);
}
