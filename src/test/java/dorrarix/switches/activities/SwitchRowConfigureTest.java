/*
 * Drives the switch row screens through Robolectric. Each intent started for result is taken from
 * the shadow, the next activity is built from it, and its result intent is fed back with
 * receiveResult or callOnActivityResult, so every step needs the one before it.
 * SwitchRowModelManager saves the rows, and a new SwitchRowActivity must list them again. The
 * tests cover a new row, ids handed in through extras, a result arriving after the rows screen is
 * recreated, and the numbering of new row titles.
 */
package dorrarix.switches.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import dorrarix.switches.R;
import dorrarix.switches.SwitchManager;
import dorrarix.switches.SwitchRowModelManager;
import dorrarix.switches.model.SwitchModel;
import dorrarix.switches.model.SwitchRowModel;

/**
 * The user builds a row of switches: SwitchRowActivity adds a row, SwitchRowConfigureActivity
 * changes a slot through SwitchSelectionDialog, and the row is saved and listed again.
 */
@RunWith(RobolectricTestRunner.class)
public class SwitchRowConfigureTest {

	/** Taps the row at slot in the configure screen and picks switchId in the selection dialog. */
	private void pickSwitch(SwitchRowConfigureActivity configure, int slot, String switchId, int listSize) {
		ListView rows = (ListView) configure.findViewById(android.R.id.list);
		// Clicking the row at position slot opens the selection dialog for result; the dialog's
		// intent decides which choices it offers.
		rows.performItemClick(null, slot, slot);
		IntentForResult select = shadowOf(configure).getNextStartedActivityForResult();
		assertEquals(SwitchSelectionDialog.class.getName(), select.intent.getComponent().getClassName());

		SwitchSelectionDialog dialog = Robolectric.buildActivity(SwitchSelectionDialog.class, select.intent).setup().get();
		ListAdapter choices = dialog.getListView().getAdapter();
		// The dialog offers every switch unless valueListSwitchIds limits the list, and listSize
		// is the count the caller expects.
		assertEquals(listSize, choices.getCount());
		int pos = -1;
		// The choice is found by id and not by position, so the test does not depend on the order
		// of the choices.
		for (int i = 0; i < choices.getCount(); i++) {
			if (switchId.equals(((SwitchModel) choices.getItem(i)).getId())) {
				pos = i;
			}
		}
		dialog.getListView().performItemClick(null, pos, pos);
		// The dialog's result goes back with the original request intent, as if the dialog had
		// returned to the configure screen.
		shadowOf(configure).receiveResult(select.intent, Activity.RESULT_OK, shadowOf(dialog).getResultIntent());
	}

	/**
	 * The ids shown in the configure list, in slot order.
	 */
	private static String[] shownIds(SwitchRowConfigureActivity configure) {
		ListAdapter adapter = ((ListView) configure.findViewById(android.R.id.list)).getAdapter();
		String[] ids = new String[adapter.getCount()];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = ((SwitchModel) adapter.getItem(i)).getId();
		}
		return ids;
	}

	@Test
	public void newRowWithAChangedSwitchIsSavedAndListedAgain() {
		Intent open = new Intent().putExtra("packageName", "dorrarix.dayframe");
		SwitchRowActivity rowsScreen = Robolectric.buildActivity(SwitchRowActivity.class, open).setup().get();
		// The fake menu item carries only the title of the add string and no item id.
		rowsScreen.onOptionsItemSelected(new RoboMenuItem().setTitle(rowsScreen.getString(R.string.add)));
		IntentForResult add = shadowOf(rowsScreen).getNextStartedActivityForResult();

		SwitchRowConfigureActivity configure = Robolectric.buildActivity(SwitchRowConfigureActivity.class, add.intent).setup().get();
		// No valueListSwitchIds is given, so the dialog offers the full switch list.
		int allSwitches = dorrarix.switches.SwitchManager.getSwitches(configure).length;
		pickSwitch(configure, 1, "flashlight", allSwitches);
		// Back finishes the configure screen and leaves its result intent ready to be handed to
		// the rows screen.
		configure.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(configure.isFinishing());
		shadowOf(rowsScreen).receiveResult(add.intent, Activity.RESULT_OK, shadowOf(configure).getResultIntent());

		// Slot 1 now holds flashlight, and the other seven slots keep the ids the new row started
		// with.
		String[] expected = { "airplane_mode", "flashlight", "wifi", "autobrightness", "tilt_lock", "battery", "weather", "wireless_settings" };
		SwitchRowModel listed = (SwitchRowModel) ((ListView) rowsScreen.findViewById(android.R.id.list)).getAdapter().getItem(0);
		assertArrayEquals(expected, listed.switchIds);

		// a fresh screen restores the saved row from the preferences, ahead of the presets
		SwitchRowActivity reopened = Robolectric.buildActivity(SwitchRowActivity.class, open).setup().get();
		SwitchRowModel restored = (SwitchRowModel) ((ListView) reopened.findViewById(android.R.id.list)).getAdapter().getItem(0);
		assertTrue(restored.isCustom);
		assertEquals(listed.id, restored.id);
		assertArrayEquals(expected, restored.switchIds);

		// editing it opens the saved switches
		Intent edit = new Intent(open).putExtra("numSwitches", 8).putExtra("id", restored.id);
		assertArrayEquals(expected, shownIds(Robolectric.buildActivity(SwitchRowConfigureActivity.class, edit).setup().get()));
	}

	@Test
	public void idsHandedInComeBackSerializedAndChoicesKeepToTheGivenList() {
		// The ids arrive as comma-separated strings; valueListSwitchIds limits the dialog to four
		// choices, and skipPresets is passed along.
		Intent in = new Intent().putExtra("packageName", "dorrarix.dayframe")
				.putExtra("skipPresets", true)
				.putExtra("switch-default-ids", "wifi,bluetooth,battery")
				.putExtra("valueListSwitchIds", "wifi,bluetooth,battery,gps");
		SwitchRowConfigureActivity configure = Robolectric.buildActivity(SwitchRowConfigureActivity.class, in).setup().get();
		assertArrayEquals(new String[] { "wifi", "bluetooth", "battery" }, shownIds(configure));

		pickSwitch(configure, 0, "gps", 4);
		configure.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Intent result = shadowOf(configure).getResultIntent();
		assertEquals(Activity.RESULT_OK, shadowOf(configure).getResultCode());
		// The edited ids come back comma-joined under the same switch-default-ids key, so the
		// result can be fed straight back in, as the next intent does.
		assertEquals("gps,bluetooth,battery", result.getStringExtra("switch-default-ids"));

		Intent again = new Intent(in).putExtra("switch-default-ids", result.getStringExtra("switch-default-ids"));
		assertArrayEquals(new String[] { "gps", "bluetooth", "battery" },
				shownIds(Robolectric.buildActivity(SwitchRowConfigureActivity.class, again).setup().get()));
	}

	@Test
	public void editResultAfterTheRowsScreenIsRecreatedReplacesTheRow() {
		// The row is saved before the screen opens, so it is listed first and its edit button is
		// on row 0.
		SwitchRowModelManager rows = new SwitchRowModelManager(RuntimeEnvironment.getApplication());
		SwitchRowModel row = rows.createNew();
		rows.add(row);
		Intent open = new Intent().putExtra("packageName", "dorrarix.dayframe");
		ActivityController<SwitchRowActivity> rowsScreen = Robolectric.buildActivity(SwitchRowActivity.class, open).setup();
		ListView list = (ListView) rowsScreen.get().findViewById(android.R.id.list);
		// getView builds row 0's view so that its edit button can be clicked.
		list.getAdapter().getView(0, null, list).findViewById(R.id.editBtn).performClick();
		IntentForResult edit = shadowOf(rowsScreen.get()).getNextStartedActivityForResult();

		SwitchRowConfigureActivity configure = Robolectric.buildActivity(SwitchRowConfigureActivity.class, edit.intent).setup().get();
		pickSwitch(configure, 1, "flashlight", SwitchManager.getSwitches(configure).length);
		configure.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// the rows screen is rebuilt (a rotation) before the result comes back
		rowsScreen.recreate();
		// The result is delivered to the rebuilt instance with the original request code. The
		// count of one row plus the presets shows that the row was replaced and not added again.
		shadowOf(rowsScreen.get()).callOnActivityResult(edit.requestCode, Activity.RESULT_OK, shadowOf(configure).getResultIntent());

		ListAdapter shown = ((ListView) rowsScreen.get().findViewById(android.R.id.list)).getAdapter();
		assertEquals(1 + SwitchManager.PRESETS.length, shown.getCount());
		SwitchRowModel edited = (SwitchRowModel) shown.getItem(0);
		assertEquals(row.id, edited.id);
		assertEquals("flashlight", edited.switchIds[1]);
	}

	@Test
	public void newRowTitleIsNeverAnExistingOne() {
		// Three titles are taken and then the second row is deleted. The next new row fills that
		// gap with the deleted row's title, and once three rows exist again the next title ends in
		// " 4".
		SwitchRowModelManager rows = new SwitchRowModelManager(RuntimeEnvironment.getApplication());
		SwitchRowModel first = rows.createNew();
		rows.add(first);
		SwitchRowModel second = rows.createNew();
		rows.add(second);
		SwitchRowModel third = rows.createNew();
		rows.add(third);
		rows.delete(second.id);
		// the gap is filled: the new row takes the deleted row's title
		SwitchRowModel refill = rows.createNew();
		assertEquals(second.customTitle, refill.customTitle);
		rows.add(refill);

		SwitchRowModel next = rows.createNew();
		assertFalse(next.customTitle.equals(third.customTitle));
		assertTrue(next.customTitle.endsWith(" 4"));
	}
}
