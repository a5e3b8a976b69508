package dorrarix.dayframe.activities;

import dorrarix.dayframe.helper.DayframeIAPHelper;

/**
 * An activity that owns the purchase helper, so that its screens and dialogs can start the
 * purchase flow.
 */
public interface IIAPHelperAcitivty {
	/**
	 * The activity's own helper, shared by the screens it shows.
	 */
	public DayframeIAPHelper getIAPHelper();
}
