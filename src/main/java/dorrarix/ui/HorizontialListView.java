/*
 * A horizontal scroll view that adds no behaviour; both constructors only pass their arguments on
 * to HorizontalScrollView.
 */
package dorrarix.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

/**
 * A list that scrolls horizontally.
 */
public class HorizontialListView extends HorizontalScrollView {

	public HorizontialListView(Context context) {
		super(context);
	}

	public HorizontialListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
