/*
 * Callback contract that delivers a list of InstagramPhoto results to the caller on success.
 */
package dorrarix.photos.instagram.callback;

import dorrarix.photos.callback.BaseListener;
import dorrarix.photos.instagram.model.InstagramPhoto;

import java.util.List;

public interface PhotoListener extends BaseListener {
	/**
	 * return a list of photos
	 */
	public void onSuccess(List<InstagramPhoto> list);
}
