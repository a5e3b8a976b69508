/*
 * Keeps key/value pairs in one named private SharedPreferences file, and gets that file from the
 * context again on every call instead of holding it. Reads return the caller's default when a key
 * is absent. Each write opens its own editor, applies one change and commits it synchronously, so
 * consecutive puts are stored one by one. getEditor lets a caller group several changes in one
 * editor, and toJson copies every stored entry into a JSONObject.
 */
package dorrarix.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple key / value data store wrapping shared preferences
 * 
 */
public class SharedPrefDataStore implements DataStore {
	/**
	 * Both fields are set only in the constructor, and every access reopens the file by mPrefsName
	 * in private mode.
	 */
	protected Context mCtx;
	protected String mPrefsName;

	public SharedPrefDataStore(Context ctx, String prefsName) {
		mCtx = ctx;
		mPrefsName = prefsName;
	}

	@Override
	public void clear() {
		L.d("mPrefsName: %s", mPrefsName);
		SharedPreferences prefs = getSharedPreferences();
		SharedPreferences.Editor edit = prefs.edit();
		edit.clear();
		// commit writes the change before it returns, so the file is already empty when clear
		// returns.
		edit.commit();
	}

	@Override
	public Boolean contains(String key) {
		// This makes the same check as containsKey, but returns the result boxed.
		return mCtx.getSharedPreferences(mPrefsName, Context.MODE_PRIVATE)
				.contains(key);
	}

	@Override
	public boolean containsKey(String key) {
		SharedPreferences prefs = getSharedPreferences();
		return prefs.contains(key);
	}

	public Map<String, ?> getAll() {
		SharedPreferences prefs = getSharedPreferences();
		return prefs.getAll();
	}

	@Override
	public Boolean getBoolean(String key, boolean def) {
		return mCtx.getSharedPreferences(mPrefsName, Context.MODE_PRIVATE)
				.getBoolean(key, def);
	}

	/**
	 * Nothing put on this editor is saved until the caller calls commit or apply on it.
	 */
	public SharedPreferences.Editor getEditor() {
		SharedPreferences prefs = getSharedPreferences();
		return prefs.edit();
	}

	@Override
	public int getInt(String key, int def) {
		L.d("key: %s", key);
		return mCtx.getSharedPreferences(mPrefsName, Context.MODE_PRIVATE)
				.getInt(key, def);
	}

	public Set<String> getKeySet() {
		Set<String> keys = null;
		Map<String, ?> all = getAll();
		if (all != null) {
			// keySet is a view backed by the map from getAll, and the method returns null only
			// when getAll returned null.
			keys = all.keySet();
		}
		return keys;
	}

	@Override
	public long getLong(String key, long def) {
		L.d("key: %s", key);
		return mCtx.getSharedPreferences(mPrefsName, Context.MODE_PRIVATE)
				.getLong(key, def);
	}

	public SharedPreferences getSharedPreferences() {
		return mCtx.getSharedPreferences(mPrefsName, Context.MODE_PRIVATE);
	}

	@Override
	public String getString(String key, String def) {
		L.d("key: %s", key);
		SharedPreferences prefs = getSharedPreferences();
		return prefs.getString(key, def);
	}

	@Override
	public void putBoolean(String key, Boolean val) {
		L.d("key: %s, value: %s", key, val);
		SharedPreferences prefs = getSharedPreferences();
		SharedPreferences.Editor edit = prefs.edit();
		// val is unboxed here, so a null Boolean throws NullPointerException.
		edit.putBoolean(key, val);
		edit.commit();
	}

	@Override
	public void putInt(String key, int val) {
		L.d("key: %s, value: %s", key, val);
		SharedPreferences prefs = getSharedPreferences();
		SharedPreferences.Editor edit = prefs.edit();
		edit.putInt(key, val);
		edit.commit();
	}

	@Override
	public void putLong(String key, long val) {
		L.d("key: %s, value: %s", key, val);
		SharedPreferences prefs = getSharedPreferences();
		SharedPreferences.Editor edit = prefs.edit();
		edit.putLong(key, val);
		edit.commit();
	}

	@Override
	public void putString(String key, String val) {
		L.d("key: %s, value: %s", key, val);
		SharedPreferences prefs = getSharedPreferences();
		SharedPreferences.Editor edit = prefs.edit();
		edit.putString(key, val);
		edit.commit();
	}

	@Override
	public void remove(String key) {
		L.d("key: %s", key);
		SharedPreferences prefs = getSharedPreferences();
		SharedPreferences.Editor edit = prefs.edit();
		edit.remove(key);
		edit.commit();
	}

	public JSONObject toJson() {
		Map<String, ?> map = getAll();

		Set<String> keys = map.keySet();

		JSONObject obj = new JSONObject();
		for (String key : keys) {
			try {
				// A put that throws JSONException, such as one with a non-finite Float value, is
				// logged and that key is skipped, so the loop goes on with the other keys.
				obj.put(key, map.get(key));
			} catch (JSONException e) {
				ExceptionLogger.log(e);
			}
		}

		return obj;
	}
}
