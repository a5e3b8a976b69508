/*
 * Exercises the playlists screens of the menu activity under Robolectric. It covers creating a
 * playlist and picking its streams, adding a stream to a new playlist and taking it out again,
 * dialogs over the menu across recreation, and a free user being offered Prime. Before each test,
 * process state is reset and one empty folder stream is put into the Photostreams playlist. After
 * each, the spinner property and the test purchase are cleared. Prime comes from a test purchase
 * plus one menu start before the menu that is used. The name, ok and dialog helpers drive the
 * latest alert dialog and the main frame's fragment tagged "dialog".
 */
package dorrarix.dayframe.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;
import android.widget.ListView;

import com.android.vending.billing.library.IabHelper;
import com.android.vending.billing.library.Purchase;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import dorrarix.dayframe.DayFramePrefsUtil;
import dorrarix.dayframe.NewProcess;
import dorrarix.dayframe.R;
import dorrarix.dayframe.activities.DayFrameMenuActivity;
import dorrarix.dayframe.managers.PlaylistManager;
import dorrarix.dayframe.model.Playlist;
import dorrarix.dayframe.model.photostreams.Photostream;
import dorrarix.dayframe.model.photostreams.PhotostreamFactory;
import dorrarix.dayframe.model.photostreams.folder.FolderPhotostream;
import dorrarix.dayframe.dialogs.AddToPlaylistDialogFragment;
import dorrarix.dayframe.dialogs.AddUserDialogFragment;
import dorrarix.photos.PhotoApp;
import dorrarix.photos.constant.PhotoSource;
import dorrarix.photos.model.User;
import dorrarix.ui.dialog.InputDialogFragment;

/**
 * The playlists screen of the left drawer: a Prime user names a new playlist, picks its streams
 * in the dialog that follows, and finds it again in the next process.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistScreensTest {

	private final PhotoApp app = (PhotoApp) RuntimeEnvironment.getApplication();
	/**
	 * The folder stream placed in the Photostreams playlist before each test; assertions compare
	 * stream keys against it.
	 */
	private Photostream folder;

	@Before
	public void aStreamInThePhotostreams() throws Exception {
		// the drawer's playlist spinner reports a selection only when it changes, as on a device
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
		NewProcess.reset();
		File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "beach");
		dir.mkdirs();
		PlaylistManager playlists = PlaylistManager.getInstance(app);
		folder = PhotostreamFactory.createPhotostream(app, FolderPhotostream.getJson(dir.getPath()));
		// This is the only stream in the Photostreams playlist, so the stream picker lists exactly
		// one row.
		playlists.addStream(playlists.getPhotostreamsPlaylist(), folder);
		DayFramePrefsUtil.setShowOnBoardingPref(RuntimeEnvironment.getApplication(), false);
	}

	@After
	public void unpaid() {
		System.clearProperty("robolectric.useRealSpinnerSelection");
		// Clearing the test purchase keeps Prime from carrying over into tests that expect a free
		// user.
		IabHelper.setTestPurchase(null);
	}

	private ActivityController<DayFrameMenuActivity> menuController() {
		ActivityController<DayFrameMenuActivity> controller = Robolectric.buildActivity(DayFrameMenuActivity.class).setup();
		// Running the main looper after setup lets posted fragment work finish before tests look
		// up the main frame.
		ShadowLooper.idleMainLooper();
		return controller;
	}

	private DayFrameMenuActivity menu() {
		return menuController().get();
	}

	private DayFrameMenuActivity primeMenu() {
		return primeMenuController().get();
	}

	private ActivityController<DayFrameMenuActivity> primeMenuController() {
		IabHelper.setTestPurchase(new Purchase("dayframe_prime", ""));
		// a returning Prime user: the first start records the purchase
		menu().finish();
		// The controller returned is a second, separate menu, so tests see the state that a later
		// start finds.
		return menuController();
	}

	@Test
	public void primeUserCreatesAPlaylistAndPicksItsStreams() throws Exception {
		DayFrameMenuActivity menu = primeMenu();
		menu.findViewById(R.id.playlists).performClick();
		ShadowLooper.idleMainLooper();
		shadowOf(menu).clickMenuItem(R.id.add);
		name("Beach");

		// the new playlist opens with the dialog to pick its streams
		DialogFragment picker = dialog(menu);
		ListView streams = (ListView) picker.getDialog().findViewById(R.id.all_photostream_list);
		assertEquals(1, streams.getAdapter().getCount());
		// Clicking the row's name view ticks the stream; the positive button then stores the
		// choice.
		streams.getAdapter().getView(0, null, streams).findViewById(R.id.name).performClick();
		ok(picker);

		// A second reset stands for a new process, so the playlist found next is read back rather
		// than taken from the previous instances.
		NewProcess.reset();
		Playlist beach = findPlaylist("Beach");
		assertNotNull(beach);
		assertEquals(1, beach.getStreams().size());
		assertEquals(folder.getKey(), beach.getStreams().get(0).getKey());
	}

	@Test
	public void dialogsOverTheMenuSurviveItsRecreation() throws Exception {
		ActivityController<DayFrameMenuActivity> controller = primeMenuController();
		DayFrameMenuActivity menu = controller.get();
		menu.findViewById(R.id.playlists).performClick();
		ShadowLooper.idleMainLooper();
		shadowOf(menu).clickMenuItem(R.id.add);
		name("Beach");
		assertNotNull(dialog(menu));
		// These dialogs are shown on the menu's own fragment manager, while the playlist picker
		// sits in the main frame's child manager.
		new InputDialogFragment("Tag", "a tag", "Add", null).show(menu.getSupportFragmentManager());
		new AddToPlaylistDialogFragment(null, folder).show(menu.getSupportFragmentManager());
		new AddUserDialogFragment<User>(app, PhotoSource.Twitter, "username", null).show(menu.getSupportFragmentManager());
		ShadowLooper.idleMainLooper();

		// re-created, the menu opens its gallery again; the search dialog over the whole menu
		// stays, and those that lost their stream or listener close
		menu = controller.recreate().get();
		ShadowLooper.idleMainLooper();
		assertTrue(menu.getSupportFragmentManager().findFragmentById(R.id.main_frame_layout) instanceof GalleryFragment);
		// Only the input dialog is asserted to come back; it is found by its tag and checked by
		// its title.
		DialogFragment search = (DialogFragment) menu.getSupportFragmentManager().findFragmentByTag("dialog");
		assertEquals("Tag", shadowOf((AlertDialog) search.getDialog()).getTitle().toString());
	}

	@Test
	public void aStreamGoesIntoANewPlaylistAndOutAgain() throws Exception {
		DayFrameMenuActivity menu = primeMenu();
		// Opens the Photostreams playlist's screen directly. Its streams list lives in the child
		// fragment_layout of the main frame's fragment.
		menu.openPhotostreamsFragment(PlaylistManager.getInstance(app).getPhotostreamsPlaylist(), false);
		ShadowLooper.idleMainLooper();
		PhotostreamsFragment streams = (PhotostreamsFragment) menu.getSupportFragmentManager()
				.findFragmentById(R.id.main_frame_layout).getChildFragmentManager().findFragmentById(R.id.fragment_layout);

		// the stream's "add to playlist": its first row makes a new playlist holding the stream
		streams.onAddToPlaylistClick(folder);
		ShadowLooper.idleMainLooper();
		// With no user playlists yet, the picker has a single row, and that row creates a new
		// playlist.
		ListView rows = (ListView) dialog(menu).getDialog().findViewById(R.id.all_photostream_list);
		assertEquals(1, rows.getAdapter().getCount());
		rows.getAdapter().getView(0, null, rows).performClick();
		name("Garden");
		Playlist garden = findPlaylist("Garden");
		assertEquals(folder.getKey(), garden.getStreams().get(0).getKey());
		// Creating the playlist from that row also closes the picker, so no tagged dialog remains.
		assertNull(dialog(menu));

		// opened again, the new playlist is ticked; unticked and confirmed, it loses the stream
		streams.onAddToPlaylistClick(folder);
		ShadowLooper.idleMainLooper();
		DialogFragment again = dialog(menu);
		rows = (ListView) again.getDialog().findViewById(R.id.all_photostream_list);
		// There are now two rows: the new-playlist row, then Garden at position 1.
		assertEquals(2, rows.getAdapter().getCount());
		android.view.View gardenRow = rows.getAdapter().getView(1, null, rows);
		assertTrue(((android.widget.CheckBox) gardenRow.findViewById(R.id.check)).isChecked());
		gardenRow.performClick();
		ok(again);
		// Unticking removes the stream from Garden only; the Photostreams playlist still holds its
		// one stream.
		assertTrue(garden.getStreams().isEmpty());
		assertEquals(1, PlaylistManager.getInstance(app).getPhotostreamsPlaylist().getStreams().size());
	}

	@Test
	public void aFreeUserIsOfferedPrimeInsteadOfANewPlaylist() {
		DayFrameMenuActivity menu = menu();
		menu.findViewById(R.id.playlists).performClick();
		ShadowLooper.idleMainLooper();
		// The playlist count is read before the add action, so it can be checked unchanged after
		// Prime is offered.
		int before = PlaylistManager.getInstance(app).getPlaylists().size();
		shadowOf(menu).clickMenuItem(R.id.add);
		ShadowLooper.idleMainLooper();
		assertEquals(menu.getString(R.string.prime_alert_title),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertEquals(before, PlaylistManager.getInstance(app).getPlaylists().size());
	}

	/** Types the name into the shown playlist dialog and saves. */
	private static void name(String name) {
		// Works on whichever alert dialog was shown last, so it must run right after the naming
		// dialog appears.
		AlertDialog naming = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) naming.findViewById(R.id.text)).setText(name);
		naming.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	private static void ok(DialogFragment dialog) {
		((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** The dialog the playlist screen shows over its streams. */
	private static DialogFragment dialog(DayFrameMenuActivity menu) {
		// Returns null once the tagged dialog is gone; tests use this to check that the picker
		// closed.
		return (DialogFragment) menu.getSupportFragmentManager().findFragmentById(R.id.main_frame_layout)
				.getChildFragmentManager().findFragmentByTag("dialog");
	}

	private Playlist findPlaylist(String name) {
		for (Playlist p : PlaylistManager.getInstance(app).getPlaylists()) {
			// Returns the first playlist with exactly that name, or null if none has it.
			if (name.equals(p.getName())) {
				return p;
			}
		}
		return null;
	}
}
