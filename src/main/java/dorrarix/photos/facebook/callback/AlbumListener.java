/*
 * Callback interface that receives the list of Facebook albums when a request succeeds.
 */
package dorrarix.photos.facebook.callback;

import dorrarix.photos.callback.BaseListener;
import dorrarix.photos.facebook.model.FacebookAlbum;

import java.util.List;

public interface AlbumListener extends BaseListener {
	public void onSuccess(List<FacebookAlbum> albumList);
}
