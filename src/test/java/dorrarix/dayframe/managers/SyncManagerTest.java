/*
 * Records every SYNC_COMPLETE local broadcast as its "tag state" text, in arrival order, and
 * checks that SyncManager's first sync reports the account store in progress and the playlist
 * store ready, with a later playlist sync reported as an update. The splash tests drive
 * SplashActivity lifecycles and check that it finishes once syncing is done: when shown again in
 * the same process, and when it was stopped while the sync ran. NewProcess.reset runs both before
 * and after each test.
 */
package dorrarix.dayframe.managers;

import dorrarix.dayframe.NewProcess;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import dorrarix.dayframe.R;
import dorrarix.dayframe.activities.SplashActivity;
import dorrarix.photos.AccountManager;
import dorrarix.photos.PhotoApp;
import dorrarix.util.Util;

/**
 * SyncManager tells SplashActivity, by local broadcast, when the account and playlist stores
 * have synced.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncManagerTest {
	/**
	 * Filled by the receiver below; the order of entries is part of what the tests compare.
	 */
	final List<String> heard = new ArrayList<String>();
	final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The state extra is read as Serializable and joined through its string form, giving
			// entries like "PlaylistManager READY".
			heard.add(intent.getStringExtra("tag") + " " + intent.getSerializableExtra("state"));
		}
	};

	@Before
	public void setUp() throws Exception {
		NewProcess.reset();
		// Only SYNC_COMPLETE reaches this receiver; tearDown unregisters it.
		Util.registerLocalReceiver(RuntimeEnvironment.getApplication(), receiver, SyncManager.SYNC_COMPLETE);
	}

	@After
	public void tearDown() throws Exception {
		Util.unregisterLocalSafe(RuntimeEnvironment.getApplication(), receiver);
		NewProcess.reset();
	}

	@Test
	public void bothStoresMakeReadyThenLaterSyncsAreUpdates() {
		PhotoApp app = (PhotoApp) RuntimeEnvironment.getApplication();
		// getInstance alone sends nothing; the broadcasts arrive only once the main looper runs.
		SyncManager.getInstance(app);
		assertTrue(heard.isEmpty());

		ShadowLooper.idleMainLooper();
		List<String> expected = new ArrayList<String>();
		expected.add(AccountManager.TAG + " IN_PROGRESS");
		// The account store's entry comes before the playlist store's.
		expected.add("PlaylistManager READY");
		assertEquals(expected, heard);
		// the playlists are restored before READY goes out
		assertTrue(PlaylistManager.getInstance(app).getPlaylists().size() > 0);

		// a later sync of the playlist store is an update
		PlaylistManager.getInstance(app).mDataStore.sync();
		ShadowLooper.idleMainLooper();
		// Index 2 is the third broadcast, the one after the two from the first sync.
		assertEquals("PlaylistManager UPDATED", heard.get(2));
	}

	@Test
	public void splashOpenedAgainInTheSameProcessMovesOn() {
		ActivityController<SplashActivity> first = Robolectric.buildActivity(SplashActivity.class).setup();
		ShadowLooper.idleMainLooper();
		assertTrue(first.get().isFinishing());
		// The first splash is destroyed before the second is built, so only one is alive.
		first.pause().stop().destroy();

		ActivityController<SplashActivity> again = Robolectric.buildActivity(SplashActivity.class).setup();
		ShadowLooper.idleMainLooper();
		TextView text = (TextView) again.get().findViewById(R.id.splash_text);
		// Syncing finished earlier in this process, so the second splash shows the done text and
		// finishes without waiting for a new broadcast.
		assertEquals(again.get().getString(R.string.splash_syncing_done), text.getText().toString());
		assertTrue(again.get().isFinishing());
	}

	@Test
	public void splashStoppedDuringTheSyncMovesOnWhenRestarted() {
		// the user leaves the splash before the first sync has run
		ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class)
				.create().start().resume();
		// Stopped before the looper runs, so READY goes out while the splash is not resumed.
		splash.pause().stop();
		// the stores sync and READY goes out while the splash is stopped
		ShadowLooper.idleMainLooper();
		// READY arriving while stopped did not move the splash on.
		assertFalse(splash.get().isFinishing());

		// After restart and resume, idling lets the splash act on the completed sync and finish.
		splash.restart().resume();
		ShadowLooper.idleMainLooper();
		assertTrue(splash.get().isFinishing());
	}
}
