package dorrarix.util;

import android.content.Context;

/**
 * Checks for what differs between devices.
 */
public class CompatibilityUtil {

	public static boolean isTablet(Context context) {
		// Same test as Util.isTablet: a large or extra-large screen layout.
		return Util.isTablet(context);
	}
}
