/*
 * Switch model that reports whether any sync is running and, when toggled, asks for an immediate
 * sync. The running flag is cached in a static field shared by all instances and is re-read only
 * when it is unset or a forced read is requested. A toggle matches each user-visible sync adapter
 * against an account of the same type on the device and asks for an expedited sync for each match.
 */
package dorrarix.switches.model;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SyncAdapterType;
import android.content.SyncInfo;
import android.os.Build;
import android.os.Bundle;

import dorrarix.switches.R;
import dorrarix.util.L;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A Model class for the Sync switch. Includes methods for state and toggling.
 */
public class Sync extends SwitchModel {

    public static final String ID = "sync";
    public static final String TOGGLE = "dorrarix.switches.TOGGLE_SYNC";
    public static final String STATE_CHANGED = "dorrarix.switches.SYNC_STATE_CHANGED";
    
    /**
     * Null until the first read succeeds; because it is static, every Sync instance sees the same
     * cached value.
     */
    public static Boolean mStats = null;
    
    @Override
    public String getId() {
        return ID;
    }
    
    @Override
    public String getStateIntent() {
        return STATE_CHANGED;
    }

    @Override
    public String getToggleIntent() {
        return TOGGLE;
    }
    
    @Override
    public int getState(Context ctx, boolean forced) {
        try {
            if (mStats == null || forced) {
                // Honeycomb and later report a list of running syncs, and any entry counts as on;
                // older releases expose only a single current sync.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    List<SyncInfo> syncStats = ContentResolver.getCurrentSyncs();
                    mStats = (syncStats != null && syncStats.size() > 0);    
                } else {
                    mStats = ContentResolver.getCurrentSync() != null;
                }
            }
        } catch (Exception e) {
            // After an exception the cached value is unchanged, so a first failed read leaves it
            // null and the state reads -1.
            L.e("Exception in isSyncOn: " + e.getMessage());
        }
        // Only 1 or -1 is returned, never the changing state 0.
        return (mStats != null && mStats) ? 1 : -1;
    }

    /**
     * Toggle for sync is a force-sync.
     */
    @Override
    public boolean toggle(Context c) {
        AccountManager am = AccountManager.get(c);
        Account[] accounts = am.getAccounts();
        // Keyed by account type, so when several accounts share a type, the one listed last by
        // getAccounts replaces the others and is the only one synced.
        Map<String,Account> accountsMap = new HashMap<String,Account>();
        for (Account ac : accounts) {
            accountsMap.put(ac.type, ac);    
        }
        
        try {
            Bundle b = new Bundle();
            // The expedited extra asks for the sync to start at once, and the "force" flag is also
            // set.
            b.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
            b.putBoolean("force",                               true);
            
            SyncAdapterType[] syncAdapters = ContentResolver.getSyncAdapterTypes();
            for (SyncAdapterType sat : syncAdapters) {
                // An adapter is skipped unless its account type matches a device account and it is
                // marked user-visible.
                if (accountsMap.containsKey(sat.accountType) && sat.isUserVisible()) {
                    ContentResolver.requestSync(accountsMap.get(sat.accountType), sat.authority, b);    
                }
            }   
        } catch (Exception e) {
            L.e("Error while force sync: " + e.getMessage());
        }
        return true;// always reports success
    }

    @Override
    public String getSwitchValueText(Context ctx, int state) {
        // While syncing the label shows the "syncing" string; otherwise it falls back to the
        // switch title.
        return (state == 1) 
                ? ctx.getString(R.string.syncing) : getTitle(ctx);
    }
}
