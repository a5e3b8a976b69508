/*
 * Pairs two row actions with action strings, which toString returns in place of the constant's
 * name.
 */
package dorrarix.switches.activities;

public enum CustomRowAction {
	ADD("dorrarix.coustom.switches.ADD_ROW"),
	EDIT("dorrarix.coustom.switches.EDIT_ROW");
	
	private String mActionString;
	
	private CustomRowAction(String actionString) {
		mActionString = actionString;
	}
	
	@Override
	public String toString() {
		return mActionString;
	}
}
