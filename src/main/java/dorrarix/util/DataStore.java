/*
 * Declares a key/value store with typed get and put methods for booleans, ints, longs and strings,
 * plus remove, clear and two key checks.
 */
package dorrarix.util;

/**
 * A key / value data store.
 */
public interface DataStore {
	public void clear();

	/**
	 * Returns a boxed Boolean, unlike containsKey's primitive boolean.
	 */
	public Boolean contains(String key);

	public boolean containsKey(String key);

	public Boolean getBoolean(String key, boolean def);

	public int getInt(String key, int def);

	public long getLong(String key, long def);

	public String getString(String key, String def);

	public void putBoolean(String key, Boolean val);

	public void putInt(String key, int val);

	public void putLong(String key, long val);

	public void putString(String key, String val);

	public void remove(String key);
}
