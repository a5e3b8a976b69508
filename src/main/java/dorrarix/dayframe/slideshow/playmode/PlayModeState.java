/*
 * Names the five play modes, each carrying a string id that toString returns; the factory picks a
 * play mode by comparing ids through the equals overload.
 */
package dorrarix.dayframe.slideshow.playmode;

public enum PlayModeState {

	Sequential("Sequential"), // sequential
	ShuffleAll("ShuffleAll"), // shuffle all photos
	ShuffleEachStream("ShuffleEachStream"), // shuffle each stream
	SequentialOne("SequentialOne"), // sequential one stream
	ShuffleOne("ShuffleOne");

	private String mId = null;


	PlayModeState(String id) {
		mId = id;
	}


	/**
	 * Matches ids ignoring case and returns null when nothing matches.
	 */
	public static PlayModeState fromString(String pmId) {
		for (PlayModeState playMode : PlayModeState.values()) {
			if (playMode.getId().equalsIgnoreCase(pmId)) {
				return playMode;
			}
		}
		return null;
	}


	public boolean equals(PlayModeState playMode) {
		return (playMode != null && getId().equals(playMode.getId()));
	}


	public String getId() {
		return mId;
	}


	@Override
	public String toString() {
		return mId;
	}
}
