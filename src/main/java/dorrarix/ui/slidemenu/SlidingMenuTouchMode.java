/*
 * Touch modes for the sliding menu, each carrying an integer code; getMode(int) maps a code back
 * to its constant, or returns null when none matches.
 */
package dorrarix.ui.slidemenu;

public enum SlidingMenuTouchMode{
	MARGIN(0), FULLSCREEN(1), NONE(2);

	private int mMode;

	private SlidingMenuTouchMode(int mode) {
		mMode = mode;
	}

	public static SlidingMenuTouchMode getMode(int mode) {
		SlidingMenuTouchMode mOrientation = null;
		SlidingMenuTouchMode[] items = SlidingMenuTouchMode.values();
		for (SlidingMenuTouchMode item: items) {
			if (item.getMode() == mode) {
				mOrientation = item;
				break;
			}
		}
		return mOrientation;
	}

	public int getMode() {
		return mMode;
	}
}
