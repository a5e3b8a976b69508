/*
 * Lists a local directory's subfolders and image files as Entry objects, and turns the images into
 * FolderPhoto records, either directly or on the executor inherited from PhotoAPI. The Entry and
 * String overloads all lead to getFolders(String), which does the file-system work.
 * getPhotoList(String) builds on it and keeps only image entries. The listener variants wrap the
 * direct calls in a Runnable, passing the result to onSuccess and reporting any exception as
 * onFailure with CODE_EXCEPTION.
 */
package dorrarix.photos.folder;

import android.text.TextUtils;

import dorrarix.photos.PhotoApp;
import dorrarix.photos.base.PhotoAPI;
import dorrarix.photos.folder.callback.OnEntryListListener;
import dorrarix.photos.folder.callback.PhotoListener;
import dorrarix.photos.folder.model.Entry;
import dorrarix.photos.folder.model.EntryType;
import dorrarix.photos.folder.model.FolderPhoto;
import dorrarix.util.ExceptionLogger;
import dorrarix.util.Util;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.List;

public class FolderPhotos extends PhotoAPI {

	/**
	 * Failure code given to both listener types when the wrapped call throws or the entry is null.
	 */
	public static final int CODE_EXCEPTION = 1;

	protected static final String MSG_ERROR = "Error in getting files";

	public FolderPhotos(PhotoApp photoApp) {
		super(photoApp);
	}

	public List<Entry> getFolders(Entry file) throws Exception {
		if (file != null){
			return getFolders(file.getPath());
		} else {
			return null;
		}
	}

	public List<Entry> getFolders(String path) throws Exception {
		List<Entry> tmp = null;
		// A null or empty path yields null rather than an empty list. A path that is not a
		// readable directory makes listFiles return null, which yields an empty list.
		if(!TextUtils.isEmpty(path) ) {
			File dir = new File(path);
			tmp = new ArrayList<Entry>();
			File[] files = dir.listFiles(new FileFilter() {
				@Override
				public boolean accept(File file) {
					return (file.isDirectory() || Util.isImageFile(file));
				}
			});
			if (files != null){
				for(File f : files){
					Entry entry = new Entry(f);
					// A file accepted by Util.isImageFile is kept only if EntryType also classes
					// its extension as IMAGE; for example "a.JPG" matches "jpg" because case is
					// ignored.
					if (entry.isDir() || EntryType.IMAGE.equal(entry.getType())){
						tmp.add(entry);
					}
				}
			}
		}
		return tmp;
	}

	public void getFolders(Entry file, final OnEntryListListener listener) {
		if (file != null) {
			getFolders(file.getPath(), listener);
		} else {
			if (listener != null){
				listener.onFailure(CODE_EXCEPTION, new NullPointerException().getMessage());
			}
		}
	}

	public void getFolders(final String path, final OnEntryListListener listener) {
		Runnable runnable = new Runnable() {
			public void run() {
				try {
					List<Entry> list = getFolders(path);
					if (listener != null) {
						listener.onSuccess(list);
					}
				} catch (Exception e) {
					ExceptionLogger.log(e);
					if (listener != null) {
						listener.onFailure(CODE_EXCEPTION, MSG_ERROR);
					}
				}
			}
		};
		mExecutor.execute(runnable);
	}

	public List<FolderPhoto> getPhotoList(String path) throws Exception {
		List<FolderPhoto> tmp = new ArrayList<FolderPhoto>();

		List<Entry> list = getFolders(path);
		if (list != null) {
			for (Entry entry : list) {
				if (EntryType.IMAGE.equal(entry.getType())) {
					// The modification time is stored as its millisecond count, written as decimal
					// text.
					File file = new File(entry.getPath()); 
					tmp.add(new FolderPhoto(entry.getFileName(), 
							entry.getPath(),
							String.valueOf(file.lastModified()) ));
				}
			}
		}
		return tmp;
	}

	public void getPhotoList(final String path, final PhotoListener listener) {
		Runnable runnable = new Runnable() {
			public void run() {
				try {
					List<FolderPhoto> list = getPhotoList(path);
					if (listener != null) {
						listener.onSuccess(list);
					}
				} catch (Exception e) {
					ExceptionLogger.log(e);
					if (listener != null) {
						listener.onFailure(CODE_EXCEPTION, MSG_ERROR, null);
					}
				}
			}
		};
		mExecutor.execute(runnable);
	}

	@Override
	public boolean isAuthenticated() {
		return true;
	}

}
