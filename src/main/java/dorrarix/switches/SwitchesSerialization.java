package dorrarix.switches;

/**
 * Switch id lists as stored in preferences and passed in intent extras: the ids joined by commas,
 * the same form SwitchRowModel.serialize uses for its ids.
 */
public class SwitchesSerialization {

	public static final String SEPARATOR = ",";

	/**
	 * For example, {"gps", "nfc"} gives "gps,nfc". An id containing a comma would come back split
	 * in two.
	 */
	public static String serialize(String[] ids) {
		StringBuilder result = new StringBuilder();
		for (int i = 0; i < ids.length; i++) {
			result.append(ids[i]);
			if (i < (ids.length - 1)) {
				result.append(SEPARATOR);
			}
		}
		return result.toString();
	}

	/**
	 * Returns null for null, and an empty array for an empty string.
	 */
	public static String[] deserializeSwitchIds(String serialized) {
		if (serialized == null) {
			return null;
		}
		if (serialized.length() == 0) {
			return new String[0];
		}
		// split drops trailing empty parts, so "gps,," reads back as {"gps"}.
		return serialized.split(SEPARATOR);
	}
}
