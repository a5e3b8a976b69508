/*
 * Lifecycle states for a timer, each with a numeric code for storage. The codes are 0, 1, 3 and 4,
 * and getTimerState maps a code back to its state or returns null for any other value, such as 2.
 */
package dorrarix.dayframe.model.timers;

/**
 * 
 *         A class enumerating all possible state for a {@link Timer} object.
 */

public enum TimerState {

	DISABLED(0), READY(1), ACTIVE(3), PRESTART(4);
	
	private int mState;
		
	private TimerState(int state){
		mState = state;
	}
	
	public int getState(){
		return mState;
	}
	
	public static TimerState getTimerState(int state){
		
		TimerState timerState = null;
		TimerState [] states = TimerState.values();
		
		for(TimerState ts : states){
			if(ts.getState() == state){
				timerState = ts;
				break;
			}
		}
		
		return timerState;	
	}
	
	/**
	 * Returns the upper-case label for each constant. The default branch is unreachable for the
	 * four values.
	 */
	public String getStateText(){
		
		String stateText = "";
		
		switch(this){
		
		case DISABLED: stateText = "DISABLED"; break;
		case READY: stateText = "READY"; break;
		case PRESTART: stateText = "PRESTART"; break;
		case ACTIVE: stateText = "ACTIVE"; break;
		default: stateText = "NOT FOUND";
		}
		
		return stateText;				
	}
	
	/**
	 * This overload compares codes and throws NullPointerException for a null argument.
	 */
	public boolean equals(TimerState state){
		return this.getState() == state.getState();
	}
}
