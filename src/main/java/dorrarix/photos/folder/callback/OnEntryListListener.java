/*
 * Callback for asynchronous folder listings: a list of entries, or a failure code and message.
 */
package dorrarix.photos.folder.callback;

import dorrarix.photos.folder.model.Entry;

import java.util.List;

public interface OnEntryListListener {

	public void onSuccess(List<Entry> files);

	public void onFailure(int code, String message);
}
