package dorrarix.dayframe.model.datastores;

import android.content.Context;

import dorrarix.util.SharedPrefDataStore;

/**
 * Which coachmarks were already shown, kept in the "coachmarks" shared preferences file.
 * Coachmarks are shown by default, and each screen's flag starts false, so clear() makes every
 * coachmark eligible again.
 */
public class CoachmarksDataStore extends SharedPrefDataStore {
	public static final String PREF_NAME = "coachmarks";

	public CoachmarksDataStore(Context ctx) {
		super(ctx, PREF_NAME);
	}

	public boolean shouldShowCoachmarks() {
		// True when unset, so a fresh install shows coachmarks until this is set false.
		return getBoolean("shouldShowCoachmarks", true);
	}

	public void setShouldShowCoachmarks(boolean show) {
		putBoolean("shouldShowCoachmarks", show);
	}

	public boolean wasGalleryShown() {
		// Each screen flag is false when unset, meaning not shown yet; renaming a key makes its
		// coachmark show again.
		return getBoolean("galleryShown", false);
	}

	public void setGalleryShown(boolean shown) {
		putBoolean("galleryShown", shown);
	}

	public boolean wasSideMenuShown() {
		return getBoolean("sideMenuShown", false);
	}

	public void setSideMenuShown(boolean shown) {
		putBoolean("sideMenuShown", shown);
	}

	public boolean wasTimersShown() {
		return getBoolean("timersShown", false);
	}

	public void setTimersShown(boolean shown) {
		putBoolean("timersShown", shown);
	}
}
