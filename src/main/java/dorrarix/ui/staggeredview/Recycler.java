/*
 * Pool of views handed out first-in first-out: getView removes and returns the oldest view, or
 * null when the pool is empty.
 */
package dorrarix.ui.staggeredview;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class Recycler {
	protected List<View> mViews = new ArrayList<View>();

	public void addView(View view) {
		mViews.add(view);
	}

	public View getView() {
		View view = null;
		if (mViews != null && mViews.size() > 0) {
			view = mViews.get(0);
			mViews.remove(0);
		}
		return view;
	}
}
