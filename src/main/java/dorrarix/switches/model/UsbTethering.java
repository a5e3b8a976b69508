/*
 * Reports and toggles USB tethering. The state comes from asking ConnectivityManager, by
 * reflection on its hidden methods, for the tethered interfaces and looking for one whose name
 * contains "usb". That answer is cached in the static mState until a fresh read is requested.
 * Before Ice Cream Sandwich, toggling calls the hidden tether or untether method directly; on
 * later releases it only opens the system tethering settings screen. The display text shows on for
 * state 1 and off for anything else.
 */
package dorrarix.switches.model;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Build;
import android.widget.Toast;

import dorrarix.switches.R;
import dorrarix.util.L;
import dorrarix.util.Util;

import java.lang.reflect.Method;

public class UsbTethering extends SwitchModel {
	
	// Class constants
	public static final String ID = "usb_tethering";
	public static final String TOGGLE = "dorrarix.switches.TOGGLE_USB_TETHERING";
	public static final String STATE_CHANGED = "dorrarix.switches.USB_TETHERING_STATE_CHANGED";
	/**
	 * Shared by all instances; null means not yet read, so the first getState call always queries
	 * the system.
	 */
	public static Boolean mState = null;
	
	@Override
	public int getState(Context ctx, boolean checkFresh) {
		if (mState == null || checkFresh) {
			// A null interface means no USB interface is tethered, so mState becomes false.
			mState = (null != getTetheredInterface(ctx));
		}
		if(mState){
			return 1;
		} else {
			return -1;
		}
    }
	
	@Override
	public boolean toggle(Context content) {
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH){
			ConnectivityManager conn = (ConnectivityManager) content.getSystemService(Context.CONNECTIVITY_SERVICE);
			String iface = null;
			Method method = null;
			try {
				// Forces a fresh read so the branch follows the current system state rather than
				// the cached value.
				if(getState(content, true) == 1){
					iface = getTetheredInterface(content);
					method = conn.getClass().getDeclaredMethod("untether", String.class);
				} else {
					Method tethering = conn.getClass().getDeclaredMethod("getTetherableIfaces");
                    String[] tetherableinterfaces = (String[]) tethering.invoke(conn, (Object[]) null); 
                    // When nothing can be tethered, only a toast is shown and iface stays null, so
                    // nothing is invoked below.
                    if((tetherableinterfaces == null) || (tetherableinterfaces.length == 0))
                    {
                    	Util.makeToast(content, R.string.usb_not_connected, Toast.LENGTH_LONG);
                    }
					else if(tetherableinterfaces.length > 0){
						// Only the first tetherable interface is tethered, whatever its name.
						iface = tetherableinterfaces[0];
						method = conn.getClass().getDeclaredMethod("tether", String.class);
					}
				}
				// Skips the call when no tetherable interface was found, and also when untethering
				// finds no USB interface.
				if(iface != null){
					method.invoke(conn, iface);
				}
			} catch (Exception e) {
				L.d("Error in toggleUSBTethering(ctx) :" + e.getMessage());
			}
		} else {
			openTetheringSettingScreen(content);
		}
		
		// Returns true on every path, including failures caught above.
		return true;
	}
	
	@Override
	public String getSwitchValueText(Context ctx, int state){
		if(state == 1){
			return ctx.getString(R.string.usb_tethering)+" "+ctx.getString(R.string.on);
		} else {
			return ctx.getString(R.string.usb_tethering)+" "+ctx.getString(R.string.off);
		}
	}
	
	@Override
	public String getId(){
		return ID;
	}
	
	@Override
	public String getToggleIntent(){
		return TOGGLE;
	}
	
	@Override
	public String getStateIntent(){
		return STATE_CHANGED;
	}
	
	protected String getTetheredInterface(Context ctx){
		String returnValue = null;
		ConnectivityManager conn = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		try {
            Method method = conn.getClass().getDeclaredMethod("getTetheredIfaces");
            String[] tetherinterfaces = (String[]) method.invoke(conn, (Object[]) null);
            // The match ignores case, so "USB0" lowercases to "usb0" and matches; the first match
            // wins.
            for(String iface : tetherinterfaces) {
            	if(iface.toLowerCase().contains("usb")){
					returnValue = iface;
									break;
			 }
            }
        } catch(Exception e) {
        	// Any reflection failure leaves returnValue null, which getState reads as off.
        	L.d("Error in getTetheredInterface(ctx) :" + e.getMessage());
        }
		return returnValue;
	}
	
	 private void openTetheringSettingScreen(Context ctx){
		 Intent tIntent = new Intent("android.intent.action.MAIN");
		 tIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		 tIntent.setClassName("com.android.settings", "com.android.settings.TetherSettings");
		 ctx.startActivity(tIntent);
	 }
}
