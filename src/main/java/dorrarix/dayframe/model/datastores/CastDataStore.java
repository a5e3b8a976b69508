package dorrarix.dayframe.model.datastores;

import android.content.Context;

import dorrarix.dayframe.managers.cast.CastSlideshowType;
import dorrarix.util.SharedPrefDataStore;

/**
 * Cast settings, kept in the "cast" shared preferences file. The slideshow type is stored by its
 * id and reads back as null until it is first written.
 */
public class CastDataStore extends SharedPrefDataStore {
	public static final String PREF_NAME = "cast";

	public CastDataStore(Context ctx) {
		super(ctx, PREF_NAME);
	}

	public CastSlideshowType getSlideshowType() {
		// Null while nothing is stored; the stored id is mapped back by CastSlideshowType.
		return CastSlideshowType.getSlideshowType(getString("slideshowType", null));
	}

	public void setSlideshowType(CastSlideshowType slideshowType) {
		// Stores the id, not the enum name; a null type throws here.
		putString("slideshowType", slideshowType.getId());
	}
}
