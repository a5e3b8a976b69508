package dorrarix.dayframe;

import java.lang.reflect.Field;

import org.robolectric.RuntimeEnvironment;

/**
 * Robolectric runs every test in one class loader, so the app's singletons would outlive the
 * application object of the test that made them. A test that goes through them calls
 * {@link #reset()} first, as a new process of the app would start without them.
 */
public final class NewProcess {

	/**
	 * Each pair is a class name and one of its static fields. A renamed class or field makes reset
	 * throw ClassNotFoundException or NoSuchFieldException, so keep this list in step.
	 */
	private static final String[][] SINGLETONS = {
			{ "dorrarix.dayframe.managers.SyncManager", "mInstance" },
			{ "dorrarix.dayframe.managers.PlaylistManager", "mInstance" },
			{ "dorrarix.dayframe.managers.PhotoAPIManager", "mInstance" },
			{ "dorrarix.dayframe.managers.LibraryManager", "mInstance" },
			{ "dorrarix.dayframe.managers.TimerManager", "mInstance" },
			{ "dorrarix.dayframe.deprecated.cache.CacheManager", "mInstance" },
			{ "dorrarix.photos.AccountManager", "mInstance" },
			{ "dorrarix.dayframe.model.photostreams.PhotostreamFactory", "mPhotoAPIManager" },
			{ "dorrarix.dayframe.DayFrameAppImpl", "mCastManager" },
			{ "com.google.sample.castcompanionlibrary.cast.DataCastManager", "mCastManager" },
			{ "android.support.v7.media.MediaRouter", "sInstance" },
			// receivers of earlier tests' activities would hear this test's local broadcasts
			{ "android.support.v4.content.LocalBroadcastManager", "mInstance" },
			// the billing stand-in answers unpaid again
			{ "com.android.vending.billing.library.IabHelper", "sTestPurchase" } };

	private NewProcess() {
	}

	public static void reset() throws Exception {
		for (String[] singleton : SINGLETONS) {
			Field field = Class.forName(singleton[0]).getDeclaredField(singleton[1]);
			field.setAccessible(true);
			// Static field, so the instance argument is null. The next use builds the object
			// again, as a new process would.
			field.set(null, null);
		}
		// the application of this test makes its cast manager again, as its onCreate does
		((DayFrameAppImpl) RuntimeEnvironment.getApplication()).getCastManager();
	}
}
