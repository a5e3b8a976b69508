/*
 * Callback interface that delivers a list of Dropbox photo models when loading succeeds.
 */
package dorrarix.photos.dropbox.callback;

import dorrarix.photos.callback.BaseListener;
import dorrarix.photos.dropbox.model.DropboxPhoto;

import java.util.List;

public interface PhotoListener extends BaseListener {
	public void onSuccess(List<DropboxPhoto> photoList);
}
