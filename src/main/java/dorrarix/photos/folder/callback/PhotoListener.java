/*
 * Callback that receives the FolderPhoto list built asynchronously; its three-argument onFailure
 * comes from BaseListener.
 */
package dorrarix.photos.folder.callback;

import dorrarix.photos.callback.BaseListener;
import dorrarix.photos.folder.model.FolderPhoto;

import java.util.List;

public interface PhotoListener extends BaseListener {
	
	public void onSuccess(List<FolderPhoto> results);
}
