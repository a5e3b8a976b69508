package dorrarix.dayframe;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.Arrays;
import java.util.List;

/**
 * Test stand-in for the media store (authority "media"): the images table (rows newest first,
 * filtered by bucket name), the video table (newest first) and its thumbnail table, which has a
 * thumbnail for video 7 only.
 */
public class MediaStoreStandIn extends ContentProvider {
	static final List<String> IMAGE_COLUMNS = Arrays.asList("_id", "bucket_display_name", "_data", "date_added");
	/**
	 * Rows are listed by date_added descending (300, 200, 100), so callers get them newest first.
	 * The order argument is ignored.
	 */
	static final Object[][] IMAGES = { { 1, "Camera", "/sdcard/DCIM/Camera/1.jpg", "300" },
			{ 2, "Screenshots", "/sdcard/Pictures/Screenshots/2.png", "200" }, { 3, "Camera", "/sdcard/DCIM/Camera/3.jpg", "100" } };
	static final List<String> VIDEO_COLUMNS = Arrays.asList("_id", "_data", "title", "date_added");
	static final Object[][] VIDEOS = { { 7, "/sdcard/DCIM/Camera/new.mp4", "new", "200" },
			{ 5, "/sdcard/DCIM/Camera/old.mp4", "old", "100" } };

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
		// Columns follow the caller's projection.
		MatrixCursor cursor = new MatrixCursor(projection);
		if (uri.getPath().endsWith("/video/thumbnails")) {
			// args[0] is the video id. Only "7" has a thumbnail, so video 5 takes the no-thumbnail
			// path. The row has three values, so the projection must have exactly three columns,
			// or MatrixCursor refuses the row.
			if ("7".equals(args[0])) {
				cursor.addRow(new Object[] { "/sdcard/thumbs/7.jpg", "90", "160" });
			}
		} else if (uri.getPath().endsWith("/video/media")) {
			addRows(cursor, projection, VIDEO_COLUMNS, VIDEOS, null);
		} else if (selection == null || selection.equals("bucket_display_name=?")) {
			addRows(cursor, projection, IMAGE_COLUMNS, IMAGES, selection == null ? null : args[0]);
		}
		return cursor;
	}

	/** Adds the rows (those of the bucket, when one is given) with the projection's columns. */
	private static void addRows(MatrixCursor cursor, String[] projection, List<String> columns, Object[][] rows, String bucket) {
		for (Object[] row : rows) {
			// row[1] is bucket_display_name for image rows only. Video rows are always passed a
			// null bucket.
			if (bucket == null || row[1].equals(bucket)) {
				Object[] values = new Object[projection.length];
				for (int i = 0; i < projection.length; i++) {
					int c = columns.indexOf(projection[i]);
					// A column the table lacks comes back as null instead of failing.
					values[i] = c < 0 ? null : row[c];
				}
				cursor.addRow(values);
			}
		}
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return 0;
	}
}
