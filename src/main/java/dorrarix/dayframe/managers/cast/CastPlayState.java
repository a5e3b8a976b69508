package dorrarix.dayframe.managers.cast;

/**
 * Enum that represents the possible states the Chromecast speaker can be in: playing, paused, or stopped
 */
public enum CastPlayState {

    /**
     * Each id is the lower-case form of its constant.
     */
    Playing("playing"),
	Paused("paused"),
	Stopped("stopped");

    private String mId;

    CastPlayState(String id) {
        mId = id;
    }

    public String getId() {
        return mId;
    }
}
