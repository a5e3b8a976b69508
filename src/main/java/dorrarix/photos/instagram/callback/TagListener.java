/*
 * Callback contract that delivers a list of InstagramTag results to the caller on success.
 */
package dorrarix.photos.instagram.callback;

import dorrarix.photos.callback.BaseListener;
import dorrarix.photos.instagram.model.InstagramTag;

import java.util.List;

public interface TagListener extends BaseListener {
	/**
	 * return a list of tags
	 */
	public void onSuccess(List<InstagramTag> list);
}
