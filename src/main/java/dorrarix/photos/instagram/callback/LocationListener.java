/*
 * Callback contract that delivers a list of InstagramLocation results to the caller on success.
 */
package dorrarix.photos.instagram.callback;

import dorrarix.photos.callback.BaseListener;
import dorrarix.photos.instagram.model.InstagramLocation;

import java.util.List;

public interface LocationListener extends BaseListener {
	/**
	 * return a list of locations
	 */
	public void onSuccess(List<InstagramLocation> locations);
}
