/*
 * A user-guide screen that supplies "view_tips_page" as its page prefix and, on each resume,
 * titles the menu activity's action bar with the tips title.
 */
package dorrarix.dayframe.fragments;

import dorrarix.dayframe.R;
import dorrarix.dayframe.activities.DayFrameMenuActivity;

public class UserTipsFragment  extends UserGuideFragment {

	@Override
	protected String getPrefix() {
		return "view_tips_page";
	}
	
	@Override
	public void onResume() {
		super.onResume();
		((DayFrameMenuActivity)getActivity()).setupActionbarFromFragment(getString(R.string.tips_tricks_title), null, 0, false, false);
	}

}
