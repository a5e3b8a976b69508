/*
 * Callback for a Dropbox user lookup, reporting either the user or an error code with message.
 */
package dorrarix.photos.dropbox.callback;

import dorrarix.photos.dropbox.model.DropboxUser;

public interface UserListener {
	public void onSuccess(DropboxUser user);
	public void onFailure(int errorCode, String message);
}
