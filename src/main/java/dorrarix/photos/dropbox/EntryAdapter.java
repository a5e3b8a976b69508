/*
 * Shows a mixed list of Dropbox entries and plain strings, reusing recycled rows and putting the
 * entry's file name or the string into the row's text1 TextView.
 */
package dorrarix.photos.dropbox;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.dropbox.client2.DropboxAPI;

import java.util.List;

class EntryAdapter extends ArrayAdapter<Object> {

	private LayoutInflater mInflater;

	private int mLayout;

	public EntryAdapter(Context context, int resource, List<Object> objects) {
		super(context, resource, objects);
		mLayout = resource;
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View ret = convertView;
		if (ret == null) {
			ret = mInflater.inflate(mLayout, null);
		}
		TextView tv = (TextView) ret.findViewById(android.R.id.text1);

		Object o = getItem(position);

		// Items of any other type leave the recycled row's old text in place.
		if (o instanceof DropboxAPI.Entry) {
			tv.setText(((DropboxAPI.Entry) o).fileName());
		} else if (o instanceof String) {
			tv.setText((String) o);
		}

		return ret;
	}
}
