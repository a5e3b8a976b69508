package dorrarix.photos.flickr.callback;

import dorrarix.photos.callback.BaseListener;
import dorrarix.photos.flickr.model.FlickrGallery;

import java.util.List;

/**
 * Callback for a request that yields a list of Flickr galleries.
 */
public interface GalleryListener extends BaseListener {
	/**
	 * This interface adds only the success call; anything else comes from BaseListener.
	 */
	public void onSuccess(List<FlickrGallery> galleries);
}
