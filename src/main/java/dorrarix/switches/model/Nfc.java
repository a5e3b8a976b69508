package dorrarix.switches.model;

import android.content.Context;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.provider.Settings;

import dorrarix.switches.R;
import dorrarix.switches.SwitchManager;

/**
 * NFC switch. State is whether the NFC adapter is enabled. Apps cannot switch NFC themselves, so
 * toggling opens the system NFC settings.
 */
public class Nfc extends SwitchModel {

	public static final String ID = "nfc";
	public static final String TOGGLE = "dorrarix.switches.TOGGLE_NFC";
	public static final String STATE_CHANGED = "dorrarix.switches.NFC_STATE_CHANGED";

	/**
	 * Label shown with on/off; the name is the same in every language.
	 */
	public static final String LABEL = "NFC";

	/**
	 * Cached state shared by every instance; null forces a fresh read.
	 */
	public static Integer mState = null;

	@Override
	public int getState(Context ctx, boolean refresh) {
		// mState is static, so all instances share one reading; pass refresh after the adapter
		// state broadcast or the old value stays.
		if (refresh || mState == null) {
			mState = getNfcState(ctx);
		}
		return mState;
	}

	/**
	 * @return 1 when NFC is enabled, -1 when disabled, -2 when the device has no NFC
	 */
	protected static int getNfcState(Context ctx) {
		NfcAdapter adapter = NfcAdapter.getDefaultAdapter(ctx);
		if (adapter == null) {
			return -2;
		}
		return adapter.isEnabled() ? 1 : -1;
	}

	@Override
	public boolean toggle(Context ctx) {
		try {
			Intent intent = SwitchManager.getNewIntent();
			intent.setAction(Settings.ACTION_NFC_SETTINGS);
			ctx.startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The state only changes once the user switches NFC in the settings;
		// ACTION_ADAPTER_STATE_CHANGED then announces it.
		return false;
	}

	@Override
	public String getSwitchValueText(Context ctx, int state) {
		// Any state but 1 reads as off, so a device without NFC shows "NFC" with the off text.
		return state == 1 ? LABEL + " " + ctx.getString(R.string.on) : LABEL + " " + ctx.getString(R.string.off);
	}

	@Override
	public String getId() {
		return ID;
	}

	@Override
	public String getToggleIntent() {
		return TOGGLE;
	}

	@Override
	public String getStateIntent() {
		return STATE_CHANGED;
	}
}
