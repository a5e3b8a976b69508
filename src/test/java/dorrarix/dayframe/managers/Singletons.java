package dorrarix.dayframe.managers;

import java.lang.reflect.Field;

import dorrarix.dayframe.model.photostreams.PhotostreamFactory;
import dorrarix.photos.AccountManager;

/**
 * The managers are process-wide singletons; Robolectric gives each test a new application, so a
 * test drops the instances of the previous one (as a new process would).
 */
public final class Singletons {
	private Singletons() {
	}

	public static void reset() throws Exception {
		for (Class<?> c : new Class<?>[] { PlaylistManager.class, AccountManager.class, SyncManager.class,
				PhotoAPIManager.class, LibraryManager.class }) {
			Field f = c.getDeclaredField("mInstance");
			f.setAccessible(true);
			f.set(null, null);
		}
		PhotostreamFactory.mPhotoAPIManager = null;
	}
}
