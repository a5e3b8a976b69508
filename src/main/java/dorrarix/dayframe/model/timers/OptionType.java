/*
 * Names the kinds of timer option, each carrying a string key that is used to look it up from
 * stored text.
 */
package dorrarix.dayframe.model.timers;

public enum OptionType {
	POWER_SOURCE("POWER_SOURCE"),
	WIFI_ONLY("WIFI_ONLY"),
	BATTERY_LEVEL("BATTERY_LEVEL"),
	USE_IF("USE_IF")
	;

	private String type;

	OptionType(String type) {
		this.type = type;
	}

	public String getType() {
		return type;
	}

	/**
	 * Overloads equals(Object) rather than overriding it, and compares the string keys; a null
	 * argument throws.
	 */
	public boolean equals(OptionType opt) {
		return getType().equals(opt.getType());
	}

	/**
	 * Returns null for an unknown or null key.
	 */
	public static OptionType getOptionType(String type) {
		OptionType res = null;

		for (OptionType o : OptionType.values()) {
			if (o.getType().equals(type)) {
				res = o;
				break;
			}
		}

		return res;
	}
}
