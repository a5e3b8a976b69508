/*
 * Saves a boolean flag and an int brightness level under two keys of one named shared-preferences
 * store, so they can be read back, checked for presence and removed together.
 */
package dorrarix.switches;

import android.content.Context;

import dorrarix.util.SharedPrefDataStore;

public class BrightnessDataStore
{
    private static final String PREF_BRIGHTNESS = "pref-brightness";
    private static final String PREF_KEY_AUTOBIRGHTNESS = "autobright";
    private static final String PREF_KEY_BRIGHTNESS = "brightness";

    private SharedPrefDataStore mDataStore;

    public BrightnessDataStore(Context ctx)
    {
        mDataStore = new SharedPrefDataStore(ctx, PREF_BRIGHTNESS);
    }

    public void saveBrightness(boolean isAutoBrightness, int brightness)
    {
        mDataStore.putBoolean(PREF_KEY_AUTOBIRGHTNESS, isAutoBrightness);
        mDataStore.putInt(PREF_KEY_BRIGHTNESS, brightness);
    }

    public boolean isAutobrightness()
    {
        // Returns false when nothing is saved, so a stored false can't be told apart from absence
        // without isBrightnessStored.
        return mDataStore.getBoolean(PREF_KEY_AUTOBIRGHTNESS, false);
    }

    public int getBrightnessValue()
    {
        // Likewise returns 0 when unsaved.
        return mDataStore.getInt(PREF_KEY_BRIGHTNESS, 0);
    }

    public void removeBrightnessData()
    {
        mDataStore.remove(PREF_KEY_AUTOBIRGHTNESS);
        mDataStore.remove(PREF_KEY_BRIGHTNESS);
    }

    public boolean isBrightnessStored()
    {
        // Both keys must exist; if only one does, this reports false.
        if(mDataStore.containsKey(PREF_KEY_AUTOBIRGHTNESS) && mDataStore.containsKey(PREF_KEY_BRIGHTNESS))
        {
            return true;
        }

        return false;
    }
}
