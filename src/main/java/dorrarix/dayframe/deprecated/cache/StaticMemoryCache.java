/*
 * Decodes images out of a fixed ring of preallocated byte buffers instead of letting each decode
 * read its own. The constructor allocates the buffers up front. Each request reads the cached file
 * into the current slot under the instance lock, decodes from it, and advances the slot index,
 * wrapping to zero. Downloading, posting of results and the error codes come from MemoryCache.
 */
package dorrarix.dayframe.deprecated.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;

import dorrarix.util.ExceptionLogger;
import dorrarix.util.L;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class StaticMemoryCache extends MemoryCache {

	/**
	 * Static, so it is shared by every instance, and each constructor sets the same purgeable and
	 * shareable flags on it.
	 */
	private static final BitmapFactory.Options mOptions = new BitmapFactory.Options();

	public static final int ERROR_IMAGE_TOO_BIG_FOR_MEMORY = 2;

	private int mMaxSimultaneousImages = 10;

	private List<byte[]> mBytes = Collections.synchronizedList(new ArrayList<byte[]>());

	private int mCurrentImageIdx = 0;
	protected boolean usedTest=true;
	protected int mMaxImageSize;

	public StaticMemoryCache(Context context, String appName, int maxImageSize,
			int maxSimultaneousImages) {
		super(context, appName);
		mMaxSimultaneousImages = maxSimultaneousImages;
		mMaxImageSize = maxImageSize;

		mOptions.inPurgeable = true;
		mOptions.inInputShareable = true;
		int sim=0;
		try {
			// getMaxSimultaneousImages returns one less than the field, so a request for 10
			// allocates 9 buffers and then records 9. If allocation fails partway, the number of
			// buffers actually made is recorded, so the ring wraps at that count.
			for ( sim=0;  sim < getMaxSimultaneousImages(); sim++) {
				mBytes.add(new byte[mMaxImageSize]);
			}
			mMaxSimultaneousImages=sim;
		} catch (Exception e) {
			mMaxSimultaneousImages=sim;
			ExceptionLogger.log(e);
			e.printStackTrace();
		} catch (OutOfMemoryError e) {
			mMaxSimultaneousImages=sim;
			ExceptionLogger.log(e);
			e.printStackTrace();
		} catch (Throwable e) {
			mMaxSimultaneousImages=sim;
			e.printStackTrace();
		}
	}
	
	public void clear(){
		mBytes.clear();
		mBytes=null;
	}
	
	/**
	 * Convenience form that passes an empty tag.
	 */
	public synchronized void getImageAsync(final View view, final String url,
			final ImageCacheListener listener) {
		this.getImageAsync(view, url, listener, "");
	}

	@Override
	public synchronized void getImageAsync(final Object viewOrActivityObj, final String url,
			final ImageCacheListener listener, final String tag) {

		L.d("Getting image - url: %s", url);
		Thread thread = new Thread(new Runnable() {

			@SuppressWarnings("ConstantConditions")
			@Override
			public void run() {
				boolean hadFailure = false;
				int size = 0;
				Bitmap bitmap = null;

				try {
					File photo = getCachedFile(url);
				
					usedTest=!usedTest;
					InputStream in = new FileInputStream(photo);
					// Holding the instance lock keeps two threads from filling or decoding the
					// same slot at once, and guards the shared readBuffer and the slot index.
					synchronized (StaticMemoryCache.this) {
					try {
						size = readBytes(in, mBytes.get(mCurrentImageIdx));
					} finally {
						in.close();
					}
					bitmap = BitmapFactory.decodeByteArray(mBytes.get(mCurrentImageIdx), 0, size,
							mOptions);
					
					// Each decode moves to the next slot. With 9 slots the index runs 0 to 8, then
					// returns to 0.
					mCurrentImageIdx++;
					if (mCurrentImageIdx >= mMaxSimultaneousImages) {
						mCurrentImageIdx = 0;
					}
					}
				} catch (ArrayIndexOutOfBoundsException e) {
					L.e("Exception while getting the image - url: %s", url);
					ExceptionLogger.log(e);
					e.printStackTrace();
					hadFailure = true;
					listener.onFailure(ERROR_IMAGE_TOO_BIG_FOR_MEMORY, "Image too big", tag);
				} catch (Exception e) {
					L.e("Exception while getting the image - url: %s", url);
					ExceptionLogger.log(e);
					e.printStackTrace();
					hadFailure = true;
					listener.onFailure(ERROR_EXCEPTION, e.getMessage(), tag);
				} catch (OutOfMemoryError e) {
					L.e("Out of memory error while the image - url: %s", url);
					ExceptionLogger.log(e);
					e.printStackTrace();
					hadFailure = true;
					listener.onFailure(ERROR_OUT_OF_MEMORY, e.getMessage(), tag);
				} catch (Throwable e) {
					L.e("Out of memory error while the image - url: %s", url);
					e.printStackTrace();
					hadFailure = true;
					listener.onFailure(ERROR_OUT_OF_MEMORY, e.getMessage(), tag);
				}

				if (bitmap == null) {
					// They already got an error so don't send a new one
					if (hadFailure == false) {
						L.e("Unable to decode image - tag: %s, size: %d, url: %s", tag, size,
								url);
						listener.onFailure(ERROR_EXCEPTION, "Unable to decode image", tag);
					}
				} else {
					final Bitmap photoBitmap = bitmap;
					onSuccess(viewOrActivityObj, listener, photoBitmap, tag);
				}
			}
		});
		thread.start();

	}

	/**
	 * One less than the stored count, and the constructor depends on this when sizing the ring.
	 */
	public int getMaxSimultaneousImages() {
		return mMaxSimultaneousImages - 1;
	}

	byte[] readBuffer = new byte[1024];
	/**
	 * Copies the whole stream into dst through readBuffer, up to 1024 bytes per read, and returns
	 * the total byte count. Nothing limits pos to dst's length, so an oversized stream ends in an
	 * exception from the copy.
	 */
	public int readBytes(InputStream in, byte[] dst) throws IOException {
		int pos = 0;
		while (true) {
			int read = in.read(readBuffer);
			if (read == -1) {
				return pos;
			}
			System.arraycopy(readBuffer, 0, dst, pos, read);
			pos += read;
		}
	}

}
