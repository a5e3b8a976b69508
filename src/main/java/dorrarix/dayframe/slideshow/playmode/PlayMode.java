/*
 * Enumerates the slideshow ordering modes, each carrying a string code that doubles as its
 * toString form and can be parsed back case-insensitively.
 */
package dorrarix.dayframe.slideshow.playmode;

public enum PlayMode {
	Sequential("Sequential"),
	ShuffleAll("ShuffleAll"),
	ShuffleEachStream("ShuffleEachStream");

	private String mCode;
	private PlayMode(String code) {
		this.mCode = code;
	}
	
	public String getCode() {
		return mCode;
	}
	
	/**
	 * Scans every constant without stopping and keeps the last match, so an unknown or null code
	 * returns null.
	 */
	public static PlayMode fromString(String code) {
		PlayMode res=null;
		for (PlayMode c:values()) {
			if (c.getCode().equalsIgnoreCase(code))
				res=c;
		}
		return res;
	}

	public String toString() {
		return mCode;
	}
	
	public boolean equals(PlayMode playState) {
		return playState != null && getCode().equals(playState.getCode());
	}
}
