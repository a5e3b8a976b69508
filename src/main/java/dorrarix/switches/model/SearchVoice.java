/*
 * A stateless switch that starts voice web search by action string. It gives a long voice search
 * label for the full text and the plain search label through getSwitchShortText. getState always
 * returns -1.
 */
package dorrarix.switches.model;

import android.content.Context;
import android.content.Intent;

import dorrarix.switches.R;
import dorrarix.util.L;

public class SearchVoice extends SwitchModel {
	public static final String ID = "search_voice";
	
	public static final String STATE_CHANGED = "dorrarix.switches.SEARCH_VOICE_STATE_CHANGED";
	public static final String TOGGLE = "dorrarix.switches.TOGGLE_SEARCH_VOICE";
	
	@Override
	public int getState(Context context, boolean actual) {
		return -1;
	}

	@Override
	public boolean toggle(Context context) {
		SearchVoice.openVoiceSearch(context);
		return true;
	}

	@Override
	public String getSwitchValueText(Context context, int state) {
		return context.getString(R.string.search_voice);
    }
	
	@Override
	public String getSwitchShortText(Context context, int state) {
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
	
	public static void openVoiceSearch(Context context) {
		try {
	        Intent startVoiceIntent = new Intent("android.speech.action.WEB_SEARCH");
	        // A new-task flag lets the activity start from a context that is not an activity.
	        startVoiceIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(startVoiceIntent);
		} catch (Exception e) {
			L.e("Error while opening voice search: " + e.getMessage());
		}
	}
	
}
