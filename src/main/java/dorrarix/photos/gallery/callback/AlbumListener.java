/*
 * Callback contract that hands the caller the list of GalleryAlbum objects on success.
 */
package dorrarix.photos.gallery.callback;

import dorrarix.photos.callback.BaseListener;
import dorrarix.photos.gallery.model.GalleryAlbum;

import java.util.List;

public interface AlbumListener extends BaseListener {

	public void onSuccess(List<GalleryAlbum> albums);
}
