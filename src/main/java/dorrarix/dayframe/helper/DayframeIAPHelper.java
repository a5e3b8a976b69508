package dorrarix.dayframe.helper;

import android.content.Context;

/**
 * The purchase helper of DayFrame under the name its screens use; all of it is IAPHelper.
 */
public class DayframeIAPHelper extends IAPHelper {

	/**
	 * Adds nothing; the context goes straight to IAPHelper.
	 */
	public DayframeIAPHelper(Context ctx) {
		super(ctx);
	}
}
