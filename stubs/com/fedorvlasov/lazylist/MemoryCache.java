/*
 * Stand-in for LazyList's MemoryCache (fedorvlasov's sample code, not served by any registry): an
 * in-memory bitmap cache keyed by URL that drops its least recently used bitmaps once they take
 * more than a quarter of the heap.
 */
package com.fedorvlasov.lazylist;

import android.graphics.Bitmap;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class MemoryCache {
	// access-ordered, so iteration starts at the least recently used entry
	private final Map<String, Bitmap> mCache = Collections.synchronizedMap(
			new LinkedHashMap<String, Bitmap>(10, 1.5f, true));
	private long mSize = 0;
	private final long mLimit;

	public MemoryCache() {
		mLimit = Runtime.getRuntime().maxMemory() / 4;
	}

	public Bitmap get(String id) {
		return mCache.get(id);
	}

	public void put(String id, Bitmap bitmap) {
		synchronized (mCache) {
			Bitmap old = mCache.put(id, bitmap);
			mSize += getSizeInBytes(bitmap) - getSizeInBytes(old);
			Iterator<Map.Entry<String, Bitmap>> it = mCache.entrySet().iterator();
			while (mSize > mLimit && it.hasNext()) {
				mSize -= getSizeInBytes(it.next().getValue());
				it.remove();
			}
		}
	}

	public void clear() {
		synchronized (mCache) {
			mCache.clear();
			mSize = 0;
		}
	}

	private static long getSizeInBytes(Bitmap bitmap) {
		if (bitmap == null) {
			return 0;
		}
		return (long) bitmap.getRowBytes() * bitmap.getHeight();
	}
}
