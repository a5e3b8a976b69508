/*
 * Reports and flips the Bluetooth radio through the default BluetoothAdapter. getState maps the
 * adapter state to 1, -1, 0 or -2 and caches the result in the static mState, which all instances
 * share. The state is read again only when refresh is true or nothing is cached yet. toggle
 * disables an adapter that is on or enables one that is off, and leaves transitional states alone.
 * getSwitchValueText builds a localized Bluetooth on/off label from the state.
 */
package dorrarix.switches.model;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

import dorrarix.switches.R;
import dorrarix.util.L;

public class Bluetooth extends SwitchModel {
    
    public static final String ID = "bluetooth";
    
    public static final String TOGGLE = "dorrarix.switches.TOGGLE_BLUETOOTH";
    public static final String STATE_CHANGED_INTENT = "dorrarix.switches.BLUETOOTH_STATE_CHANGED";
    
    /**
     * Static cache of the last mapped state. It stays null until the first getState call.
     */
    public static Integer mState = null;
    
    /**
     * Bluetooth switch state
     * 1: On
     * -1: Off
     * 0: Transition
     * -2: No state
     */
    @Override
    public int getState(Context context, boolean refresh) {
        // With refresh false, a cached value can be returned after the radio has changed, so
        // callers pass true to force a fresh read.
        if (refresh || mState == null) {
            mState = getBluetoothState(context);
        }
        return mState;
    }

    protected static int getBluetoothState(Context context) {
        // -2 remains when getDefaultAdapter returns null or the adapter reports a state other than
        // the four handled constants.
        int state = -2;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null) {
            int btState = adapter.getState();
            L.d("bluetooth state = " + btState);
            if (btState == BluetoothAdapter.STATE_ON) {
                state = 1;
            } else if (btState == BluetoothAdapter.STATE_OFF) {
                state = -1;
            } else if (btState == BluetoothAdapter.STATE_TURNING_ON ||
                    btState == BluetoothAdapter.STATE_TURNING_OFF) {
                state = 0;
            }
        }
        return state;
    }
    
    @Override
    public boolean toggle(Context context) {
        L.d("toggle bluetooth");
        // Starts as true, so with no adapter, or while the adapter is turning on or off, the
        // method returns true without changing anything.
        boolean currState = true;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null) {
            if (adapter.getState() == BluetoothAdapter.STATE_ON) {
                // The return value is the requested state, not a confirmed one. The adapter
                // switches asynchronously after disable or enable.
                adapter.disable();
                currState = false;
            } else if (adapter.getState() == BluetoothAdapter.STATE_OFF) {
                adapter.enable();
                currState = true;
            }
        }
        return currState;
    }

    public static boolean isBluetoothOn() {
        // Defaults to true, so a device without an adapter counts as on. STATE_TURNING_ON also
        // counts as on.
        boolean btOn = true;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null) {
            L.d("bluetooth state = " + adapter.getState());
            if (adapter.getState() != BluetoothAdapter.STATE_ON && adapter.getState() != BluetoothAdapter.STATE_TURNING_ON) {
                btOn = false;
            }
        }
        return btOn;
    }
    
    @Override
    public String getSwitchValueText(Context paramContext, int state) {
        // Any state other than 1, including 0 and -2, gets the off label.
        return state == 1 ? 
                new StringBuilder(String.valueOf(paramContext.getString(R.string.bluetooth))).append(" ").append(
                        paramContext.getString(R.string.on)).toString() : 
                new StringBuilder(String.valueOf(paramContext.getString(R.string.bluetooth))).append(" ").append(
                                paramContext.getString(R.string.off)).toString();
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
        return STATE_CHANGED_INTENT;
    }
}
