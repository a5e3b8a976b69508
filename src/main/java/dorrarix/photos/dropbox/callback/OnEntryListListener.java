/*
 * Callback interface that hands the caller a list of Dropbox entries once a request succeeds.
 */
package dorrarix.photos.dropbox.callback;

import dorrarix.photos.callback.BaseListener;

import com.dropbox.client2.DropboxAPI;

import java.util.List;

public interface OnEntryListListener extends BaseListener {
	public void onSuccess(List<DropboxAPI.Entry> entryList);
}
