/*
 * A stateless switch whose toggle opens the system search UI and whose label is the localized
 * search string; getState always returns -1.
 */
package dorrarix.switches.model;

import android.app.SearchManager;
import android.content.Context;

import dorrarix.switches.R;
import dorrarix.util.L;

public class Search extends SwitchModel {
	public static final String ID = "search";
	
	public static final String STATE_CHANGED = "dorrarix.switches.SEARCH_STATE_CHANGED";
	public static final String TOGGLE = "dorrarix.switches.TOGGLE_SEARCH";
	
	@Override
	public int getState(Context context, boolean actual) {
		return -1;
	}

	@Override
	public boolean toggle(Context context) {
		Search.openSearch(context);
		return true;
	}

	@Override
	public String getSwitchValueText(Context context, int state) {
		return context.getString(R.string.search);
    }

	@Override
	public String getId() {
		return ID;
	}

	@Override
	public String getToggleIntent() {
		return TOGGLE;
	}

	@Override
	public String getStateIntent() {
		return STATE_CHANGED;
	}
	
	public static void openSearch(Context context) {
		try {
			SearchManager searchManager = (SearchManager) context.getSystemService(Context.SEARCH_SERVICE);
			// Starts with an empty, unselected query, no launching component and no extra data;
			// the last argument asks for global search rather than an app-specific one.
			searchManager.startSearch("", false, null, null, true);
		} catch (Exception e) {
			L.e("Error while opening search: " + e.getMessage());
		}
	}
	
}
