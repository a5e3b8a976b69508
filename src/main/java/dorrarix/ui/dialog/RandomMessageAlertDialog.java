/*
 * Picks one description resource from the array through Util.getRandom, with length minus one as
 * its argument, then behaves as MessageAlertDialog.
 */
package dorrarix.ui.dialog;

import android.content.Context;

import dorrarix.util.Util;

public class RandomMessageAlertDialog extends MessageAlertDialog{
	
	public RandomMessageAlertDialog(Context context, int titleRes,
			int[] descriptionResArray, int negBtnRes, int posBtnRes) {
		super(context, titleRes, descriptionResArray[Util.getRandom(descriptionResArray.length - 1)], negBtnRes, posBtnRes);
	}
}
