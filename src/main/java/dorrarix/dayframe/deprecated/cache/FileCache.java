package dorrarix.dayframe.deprecated.cache;

import android.content.Context;
import android.os.Environment;

import dorrarix.util.ExceptionLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Downloaded images kept as files, one per URL, in the named folder on external storage (or in
 * the app's cache dir when that is not mounted). A file is named after its URL, so the cache can
 * be cleared by host (CacheManager.clearCacheOnSubString).
 */
public class FileCache {

	protected File mCacheDir;

	public FileCache(Context context, String cacheDirName) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			mCacheDir = new File(Environment.getExternalStorageDirectory(), cacheDirName);
		} else {
			mCacheDir = new File(context.getCacheDir(), cacheDirName);
		}
		if (!mCacheDir.exists()) {
			mCacheDir.mkdirs();
		}
	}

	/**
	 * The URL without its scheme, with every character that is not safe in a file name replaced
	 * by "_"; a very long name is cut and ends with the URL's hash.
	 */
	protected String getFileName(String url) {
		// A URL with scheme "https", host "h" and path "/a b.jpg" gives "h_a_b.jpg".
		String name = url.replaceFirst("^[a-zA-Z]+://", "").replaceAll("[^A-Za-z0-9._-]", "_");
		if (name.length() > 200) {
			// 150 characters, "_" and at most 8 hex digits keep the name under 160. Long URLs that
			// share their first 150 characters are told apart only by the hash.
			name = name.substring(0, 150) + "_" + Integer.toHexString(url.hashCode());
		}
		return name;
	}

	/**
	 * The cache file for the URL, whether or not it exists yet.
	 */
	public File getFile(String url) {
		return new File(mCacheDir, getFileName(url));
	}

	/**
	 * Writes the stream to the URL's cache file and closes it.
	 */
	public void putFile(String url, InputStream is) {
		File file = getFile(url);
		try {
			OutputStream os = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[8 * 1024];
				int count;
				while ((count = is.read(buffer)) != -1) {
					os.write(buffer, 0, count);
				}
			} finally {
				os.close();
				// The caller's stream is closed here as well, so it cannot be used after the call.
				is.close();
			}
		} catch (Exception e) {
			ExceptionLogger.log(e);
			// A half-written file is deleted, so a later getFile does not find a truncated image.
			file.delete();
		}
	}

	public void clear() {
		File[] files = mCacheDir.listFiles();
		// listFiles gives null when the folder is missing or cannot be read.
		if (files == null) {
			return;
		}
		for (File f : files) {
			// Clears only the top level: delete() does not remove a folder that still has files in
			// it.
			f.delete();
		}
	}
}
