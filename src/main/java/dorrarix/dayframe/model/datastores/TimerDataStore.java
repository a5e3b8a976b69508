package dorrarix.dayframe.model.datastores;

import android.content.Context;

import dorrarix.photos.PhotoApp;
import dorrarix.util.SharedPrefDataStore;

/**
 * The timer list, kept as a JSON array string in the "timers" shared preferences file, with the
 * counter new timer ids are taken from.
 */
public class TimerDataStore extends SharedPrefDataStore {
	public static final String PREF_NAME = "timers";

	public TimerDataStore(PhotoApp app) {
		super((Context) app, PREF_NAME);
	}

	/**
	 * Null until timers are first saved.
	 */
	public String getTimers() {
		return getString("timers", null);
	}

	public void putTimers(String json) {
		putString("timers", json);
	}

	/**
	 * Ids start at 1; 0 is the id of the screensaver timer made on the first run.
	 */
	public long getNextTimerID() {
		// Reads, then stores the next value, so each call hands out a new id: 1, then 2, and so
		// on.
		long id = getLong("nextTimerID", 1);
		putLong("nextTimerID", id + 1);
		return id;
	}

	public long getScreensaverID() {
		// Only read here, so it is 0 unless the key was written elsewhere.
		return getLong("screensaverID", 0);
	}
}
