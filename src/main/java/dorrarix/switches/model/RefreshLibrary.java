/*
 * Triggers a media library rescan of external storage as a switch whose on state means a refresh
 * is in progress. Code outside the class sets the static mStats flag through setRefreshLibrary,
 * which announces STATE_CHANGED only when the value actually changes. getState reads the flag as 1
 * only when it is true.
 */
package dorrarix.switches.model;

import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import dorrarix.switches.R;
import dorrarix.util.L;
import dorrarix.util.Util;

public class RefreshLibrary extends SwitchModel {
	public static final String ID = "refresh_library";
	public static final String TOGGLE = "dorrarix.switches.TOGGLE_REFRESH_LIBRARY";
	public static final String STATE_CHANGED = "dorrarix.switches.REFRESH_LIBRARY_STATE_CHANGED";
	
	public static Boolean mStats = null;
	
	@Override
	public String getId() {
		return ID;
	}

	@Override
	public int getState(Context ctx, boolean force) {
		if(mStats == null || !mStats) {
			return -1;
		}
		return 1;
	}
	
	@Override
	public String getSwitchValueText(Context ctx, int state) {
		if(state == 1) {
			return ctx.getString(R.string.updating);
		}
		
		// When no refresh is running, the switch shows its own title instead of an off text.
		return getTitle(ctx);
	}
	
	@Override
	public String getToggleIntent() {
		return TOGGLE;
	}

	@Override
	public String getStateIntent() {
		return STATE_CHANGED;
	}

	@Override
	public boolean toggle(Context ctx) {
		// Rescans external storage: before Android 4.4 through a media mounted broadcast, which
		// later versions allow only the system to send, and since then through the media scanner.
		if (Build.VERSION.SDK_INT < 19) {
			ctx.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + Environment.getExternalStorageDirectory())));
		} else {
			MediaScannerConnection.scanFile(ctx, new String[] { Environment.getExternalStorageDirectory().getPath() }, null, null);
		}
		// Announced right after the scan is started; toggle never sets mStats itself.
		Util.announceIntent(ctx, STATE_CHANGED);
        return true;
	}
	
	public static void setRefreshLibrary(Context ctx, boolean refreshing) {
		
		L.d("Refresh Library : " + refreshing);
		
		// A null flag counts as a change, so the first call always announces; repeating the same
		// value only writes the log line.
		if(mStats == null || mStats != refreshing) {
			mStats = refreshing;
			Util.announceIntent(ctx, STATE_CHANGED);
		}
	}
}
