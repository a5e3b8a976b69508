/*
 * Describes one browsable item for a picker dialog: a local file or folder, or a Dropbox entry.
 * Every constructor derives the type from the path's extension. The File and Dropbox constructors
 * also count the image files and subfolders directly inside. Entries compare equal by path,
 * ignoring case. The thumbnail address depends on the photo source.
 */
package dorrarix.dialog;

import dorrarix.photos.constant.PhotoSource;
import dorrarix.photos.dropbox.DropboxPhotos;
import dorrarix.util.Util;

import com.dropbox.client2.DropboxAPI;

import java.io.File;
import java.io.FileFilter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class Entry {
	public static final int LOCAL_FOLDER=0;	
	public static final int DROPBOX=1;	
	protected String mFileName;
	protected String mPath;
	protected EntryType mType;
	protected boolean mIsDir;
	protected int mNoOfFiles;
	protected int mNoOfFolder;
	protected long mModifiedTime;
	
	public Entry(String fileName, String path, boolean isDir) {
		this.mFileName = fileName;
		this.mPath = path;
		this.mIsDir = isDir;
		// The type comes from the path, not from fileName.
		this.mType = EntryType.getEntryType(path, isDir);
	}
	
	public Entry(String fileName, String path, boolean isDir, int noOfFolder, int noOfFiles) {
		this.mFileName = fileName;
		this.mPath = path;
		this.mIsDir = isDir;
		this.mType = EntryType.getEntryType(path, isDir);
		this.mNoOfFolder = noOfFolder;
		this.mNoOfFiles = noOfFiles;
	}

	public Entry(File f) {
		this(f.getName(), f.getAbsolutePath(), f.isDirectory());
		FileFilter imageFilters = new FileFilter() {
			@Override
			public boolean accept(File file) {	
				return Util.isImageFile(file);
			}
		};
		FileFilter folderFilters = new FileFilter() {
			@Override
			public boolean accept(File file) {
				return file.isDirectory();
			}
		};
		// listFiles returns null when f is not a directory or cannot be read, which the counts
		// below turn into 0.
		File[] dirs = f.listFiles(folderFilters); 
		File[] files = f.listFiles(imageFilters); 
		setNoOfFolder(dirs != null ? dirs.length : 0);
		setNoOfFiles(files != null ? files.length : 0);
	}
	
	public Entry(DropboxAPI.Entry dropboxEntry) {
		this(dropboxEntry.fileName(), dropboxEntry.path, dropboxEntry.isDir);
		int imgCount = 0, folderCount = 0;
		// With no contents both counts stay 0; a folder child is never also counted as an image.
		if (dropboxEntry.contents != null) {
			for (DropboxAPI.Entry entry : dropboxEntry.contents) {
				if(entry.isDir) {
					folderCount++;
				} else if (DropboxPhotos.isImageFile(entry)) {
					imgCount++;
				}
			}
		}
		setNoOfFolder(folderCount);
		setNoOfFiles(imgCount);
	}
	
	/**
	 * @return the mFileName
	 */
	public String getFileName() {
		return mFileName;
	}
	/**
	 * @param fileName the mFileName to set
	 */
	public void setFileName(String fileName) {
		this.mFileName = fileName;
	}
	/**
	 * @return the mPath
	 */
	public String getPath() {
		return mPath;
	}
	/**
	 * @param path the mPath to set
	 */
	public void setPath(String path) {
		this.mPath = path;
	}
	/**
	 * @return the mType
	 */
	public EntryType getType() {
		return mType;
	}
	/**
	 * @param type the mType to set
	 */
	public void setType(EntryType type) {
		this.mType = type;
	}
	/**
	 * @return the mIsDir
	 */
	public boolean isDir() {
		return mIsDir;
	}
	/**
	 * @param isDir the mIsDir to set
	 */
	public void setDir(boolean isDir) {
		this.mIsDir = isDir;
	}
	/**
	 * @return the mNoOfFiles
	 */
	public int getNoOfFiles() {
		return mNoOfFiles;
	}
	/**
	 * @param noOfFiles the mNoOfFiles to set
	 */
	public void setNoOfFiles(int noOfFiles) {
		this.mNoOfFiles = noOfFiles;
	}
	/**
	 * @return the mNoOfFolder
	 */
	public int getNoOfFolder() {
		return mNoOfFolder;
	}
	/**
	 * @param noOfFolder the mNoOfFolder to set
	 */
	public void setNoOfFolder(int noOfFolder) {
		this.mNoOfFolder = noOfFolder;
	}
	
	
	public String getThumbnailUrl(PhotoSource photoSource) {
		String url = "";
		if(PhotoSource.Dropbox.equals(photoSource)) {
			String path = getPath();
			try {
				// Example: "/Photos/My pic*.jpg" loses its leading slash and encodes to
				// "Photos%2FMy+pic*.jpg". Slashes are then restored, giving "Photos/My+pic*.jpg",
				// and the result is "Photos/My%20pic%2A.jpg". The replacements are needed because
				// the form encoder turns spaces into + and leaves * unescaped.
				if(path.startsWith("/")) {
					path = path.replaceFirst("/", "");
				}
				path = URLEncoder.encode(path, "UTF-8");
				path = path.replace("%2F", "/");
				path = path.replace("+", "%20").replace("*", "%2A");
				
			} catch (UnsupportedEncodingException e) {
				// UTF-8 is always supported by Java, so this branch does not run in practice.
				e.printStackTrace();
			}
			url = "https://api-content.dropbox.com/1/thumbnails/dropbox/" + path;
		} else {
			// Any other source, including null, returns the path itself.
			url = getPath();
		}
		return url;
	}

	@Override
	public boolean equals(Object o) {
		if(o != null && o instanceof Entry) {
			Entry entry = (Entry)o;
			// Paths match ignoring case; a non-Entry, including null, falls back to identity and
			// is unequal.
			return getPath().equalsIgnoreCase(entry.getPath());
		} else {
			return super.equals(o);
		}
	}
	
}
