/*
 * Links each touch mode to a fixed int code, and maps a code back to its mode.
 */
package dorrarix.dayframe.helper;

public enum SlidingMenuTouchMode { 
	MARGIN(0),
	FULLSCREEN(1),
	NONE(2);
	private int mMode; 
	SlidingMenuTouchMode(int mode) {
		mMode = mode;
	}
	
	public int getMode() {
		return mMode;
	}
	
	/**
	 * Linear search over the values; a code with no match, such as 3, returns null.
	 */
	public static SlidingMenuTouchMode getMode(int mode) {
		SlidingMenuTouchMode slidingMode = null;
		for(SlidingMenuTouchMode sMode : SlidingMenuTouchMode.values()) {
			if(sMode.getMode() == mode) {
				slidingMode = sMode;
				break;
			}
		}
		return slidingMode;
	}
}
