/*
 * The four timer kinds, each with a string code that matches the "timer_type" JSON value. Three
 * kinds form the basic subset, and getBasicTimerIndex gives a kind's position within it. Icon and
 * label lookups map each kind to its drawable and string resource.
 */
package dorrarix.dayframe.model.timers;

import android.content.Context;
import android.graphics.drawable.Drawable;

import dorrarix.dayframe.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 *         A class enumerating all possible timer types.
 */

public enum TimerType {

	SCREENSAVER("SCREENSAVER"),
	LAUNCH_AN_APP("LAUNCH_AN_APP"),
	BRIGHTNESS("BRIGHTNESS"),
	STOP_DEVICE("STOP_DEVICE");

	private String mType;

	private TimerType(String type) {
		mType = type;
	}

	public String getType() {
		return mType;
	}

	/**
	 * Matching is exact and case-sensitive. Null or unknown input returns null.
	 */
	public static TimerType getTimerType(String type) {

		TimerType timerType = null;
		for (TimerType type2 : values()) {

			if (type2.getType().equals(type)) {
				timerType = type2;
				break;
			}
		}
		return timerType;
	}

	public static List<TimerType> getBasicTimer() {

		List<TimerType> list = new ArrayList<TimerType>();
		for (TimerType type : values()) {
			if (type.isBasic()) {
				list.add(type);
			}
		}

		return list;
	}

	/**
	 * Indices follow enum order: LAUNCH_AN_APP 0, BRIGHTNESS 1, STOP_DEVICE 2. A null timer or a
	 * non-basic type such as SCREENSAVER also returns 0.
	 */
	public static int getBasicTimerIndex(BasicTimer basicTimer) {

		int index = 0;

		List<TimerType> list = getBasicTimer();

		if (list != null && list.size() != 0 && basicTimer != null) {
			for (int i = 0; i < list.size(); i++) {
				if (list.get(i).equals(basicTimer.getTimerType())) {
					index = i;
					break;
				}
			}
		}

		return index;
	}

	public boolean isBasic() {
		return this.equals(BRIGHTNESS) || this.equals(LAUNCH_AN_APP) || this.equals(STOP_DEVICE);
	}

	/**
	 * Compares string codes, and a null argument throws NullPointerException.
	 */
	public boolean equals(TimerType timerType) {
		return this.getType().equals(timerType.getType());
	}
	
	public Drawable getIcon(Context context){		
		// Context.getDrawable requires API level 21 or later.
		return this.equals(TimerType.BRIGHTNESS) ? context.getDrawable(R.drawable.ic_menu_light_brightness) : 
			this.equals(TimerType.SCREENSAVER) ? context.getDrawable(R.drawable.ic_menu_light_slideshow) :
				this.equals(TimerType.LAUNCH_AN_APP) ? context.getDrawable(R.drawable.ic_menu_light_app) : 
					this.equals(TimerType.STOP_DEVICE) ? context.getDrawable(R.drawable.ic_menu_light_screen_off) : null;             
	}	

	public String getText(Context context) {
		String title = "";
		if (this.equals(TimerType.BRIGHTNESS)) {
			title = context.getString(R.string.brightness);
		} else if (this.equals(TimerType.SCREENSAVER)) {
			title = context.getString(R.string.screensaver);
		} else if (this.equals(TimerType.LAUNCH_AN_APP)) {
			title = context.getString(R.string.launch_app);
		} else if (this.equals(TimerType.STOP_DEVICE)) {
			title = context.getString(R.string.stop_device);
		}
		return title;
	}
}
