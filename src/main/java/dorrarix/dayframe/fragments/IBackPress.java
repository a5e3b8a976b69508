package dorrarix.dayframe.fragments;

/**
 * Lets an activity hand back presses to a fragment before applying its own behaviour.
 */
public interface IBackPress {

	/**
	 * Handles the back press.
	 * @return true if successful and false if it did not handle the event.
	 */
	public boolean handleBackPress();
}
