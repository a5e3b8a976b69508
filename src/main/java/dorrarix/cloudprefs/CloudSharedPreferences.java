package dorrarix.cloudprefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.Map;
import java.util.Set;

/**
 * Shared preferences kept per account and name, in a local shared-preferences file of the app.
 *
 * STAND-IN for the cloud side: the original synced these preferences with a server that is not
 * available. sync() here reaches no server; it only reports to the SyncListener that the sync is
 * done and brought no new values. The local store works the same with or without it.
 */
public class CloudSharedPreferences implements SharedPreferences
{
    /**
     * Told when a sync is over. Calls arrive on the main thread, after sync() has returned.
     */
    public interface SyncListener
    {
	/**
	 * @param newValues true when the sync replaced local values with newer ones from the cloud
	 */
	public void onSuccess(boolean newValues);

	public void onFailure(int errorCode, String errorMessage);
    }

    protected final SharedPreferences mLocal;
    protected final SyncListener mSyncListener;

    /**
     * Protected: instances come from getSharedPreferences, which picks the file for each account.
     */
    protected CloudSharedPreferences(SharedPreferences local, SyncListener listener)
    {
	mLocal = local;
	mSyncListener = listener;
    }

    /**
     * @param accountName the account the preferences belong to; null keeps them in the file of the
     *        plain name
     * @param cloudFlag an option of the cloud side, which this stand-in does not have
     */
    public static CloudSharedPreferences getSharedPreferences(Context context, String accountName,
	    String name, int mode, SyncListener listener, boolean cloudFlag)
    {
	// One file per account: name "prefs" and account "x" give the file "prefs_x". A null account
	// uses the plain "prefs" file.
	String fileName = accountName == null ? name : name + "_" + accountName;
	// mode is passed to Context.getSharedPreferences unchanged.
	return new CloudSharedPreferences(context.getSharedPreferences(fileName, mode), listener);
    }

    /**
     * Stand-in sync: no server is reached, so no values change; the listener is told it is done.
     */
    public void sync()
    {
	// With no listener there is nothing to report, so nothing is posted.
	if (mSyncListener == null)
	{
	    return;
	}
	// Posted rather than called directly, so the listener runs on the main thread and only after
	// sync() has returned, as SyncListener states.
	new Handler(Looper.getMainLooper()).post(new Runnable()
	{
	    public void run()
	    {
		// false: no local value was changed.
		mSyncListener.onSuccess(false);
	    }
	});
    }

    @Override
    public Map<String, ?> getAll()
    {
	return mLocal.getAll();
    }

    @Override
    public String getString(String key, String defValue)
    {
	return mLocal.getString(key, defValue);
    }

    @Override
    public Set<String> getStringSet(String key, Set<String> defValues)
    {
	return mLocal.getStringSet(key, defValues);
    }

    @Override
    public int getInt(String key, int defValue)
    {
	return mLocal.getInt(key, defValue);
    }

    @Override
    public long getLong(String key, long defValue)
    {
	return mLocal.getLong(key, defValue);
    }

    @Override
    public float getFloat(String key, float defValue)
    {
	return mLocal.getFloat(key, defValue);
    }

    @Override
    public boolean getBoolean(String key, boolean defValue)
    {
	return mLocal.getBoolean(key, defValue);
    }

    @Override
    public boolean contains(String key)
    {
	return mLocal.contains(key);
    }

    @Override
    public SharedPreferences.Editor edit()
    {
	// Edits go straight to the local file once the editor's commit or apply runs.
	return mLocal.edit();
    }

    @Override
    public void registerOnSharedPreferenceChangeListener(
	    SharedPreferences.OnSharedPreferenceChangeListener listener)
    {
	// The local store holds listeners weakly, so callers must keep their own reference or the
	// listener may stop being called.
	mLocal.registerOnSharedPreferenceChangeListener(listener);
    }

    @Override
    public void unregisterOnSharedPreferenceChangeListener(
	    SharedPreferences.OnSharedPreferenceChangeListener listener)
    {
	mLocal.unregisterOnSharedPreferenceChangeListener(listener);
    }
}
