/*
 * Callback contract that hands the caller the list of GalleryPhoto objects on success.
 */
package dorrarix.photos.gallery.callback;

import dorrarix.photos.callback.BaseListener;
import dorrarix.photos.gallery.model.GalleryPhoto;

import java.util.List;

public interface PhotoListener extends BaseListener {

	public void onSuccess(List<GalleryPhoto> photos);
}
