/*
 * Pairs a cached thumbnail file with its decoded bitmap, which may be null.
 */
package dorrarix.photos.thumbnails;

import android.graphics.Bitmap;

import java.io.File;

public class Thumbnail {
	public File file;
	public Bitmap bitmap;
	
	public Thumbnail(File file, Bitmap bitmap) {
		this.file = file;
		this.bitmap = bitmap;
	}
}
