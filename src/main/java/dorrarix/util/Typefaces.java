/*
 * Creates each asset font once per path and serves later calls from a static table; the lock on
 * the table stops two threads from creating the same font twice.
 */
package dorrarix.util;

import android.content.Context;
import android.graphics.Typeface;

import java.util.Hashtable;

public class Typefaces {
	private static final Hashtable<String, Typeface> cache = new Hashtable<String, Typeface>();

	public static Typeface get(Context c, String assetPath) {
		synchronized (cache) {
			if (!cache.containsKey(assetPath)) {
				try {
					Typeface t = Typeface.createFromAsset(c.getAssets(),
							assetPath);
					cache.put(assetPath, t);
				} catch (Exception e) {
					L.e("Could not get typeface: %s because: %s", assetPath,
							e.getMessage());
					ExceptionLogger.log(e);
					// A failed load returns null and caches nothing, so the next call for that
					// path tries again.
					return null;
				}
			}
			return cache.get(assetPath);
		}
	}
}
