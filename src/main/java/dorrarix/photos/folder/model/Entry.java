/*
 * Describes one file or folder, taken from the local file system or from a Dropbox API entry, with
 * its name, path, directory flag, an EntryType derived from the path, and counts of its direct
 * child folders and image files. Every constructor goes through the three-argument one, so the
 * type is always computed from the path and the directory flag. The File and Dropbox constructors
 * then fill in the counts from the children. getThumbnailUrl maps the path to a Dropbox thumbnail
 * URL, or returns the path unchanged for other sources.
 */
package dorrarix.photos.folder.model;

import dorrarix.photos.constant.PhotoSource;
import dorrarix.photos.dropbox.DropboxPhotos;
import dorrarix.util.ExceptionLogger;
import dorrarix.util.Util;

import com.dropbox.client2.DropboxAPI;

import java.io.File;
import java.io.FileFilter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class Entry {

	public static final int LOCAL_FOLDER = 0;
	public static final int DROPBOX = 1;

	protected String mFileName;
	protected String mPath;
	protected boolean mIsDir;
	protected EntryType mType;
	protected int mNoOfFiles;
	protected int mNoOfFolder;
	protected long mModifiedTime;

	public Entry(DropboxAPI.Entry entry) {
		this(entry.fileName(), entry.path, entry.isDir);
		int noOfFiles = 0;
		int noOfFolders = 0;
		// A null contents list leaves both counts at zero. Child files that are not images are not
		// counted.
		if (entry.contents != null){
			for (DropboxAPI.Entry child : entry.contents){
				if (child.isDir){
					noOfFolders++;
				} else {
					if (DropboxPhotos.isImageFile(child)){
						noOfFiles++;
					}
				}
			}
		}
		setNoOfFolder(noOfFolders);
		setNoOfFiles(noOfFiles);
	}

	public Entry(String fileName, String path, boolean isDir) {
		mFileName = fileName;
		mPath = path;
		mIsDir = isDir;
		mType = EntryType.getEntryType(path, isDir);        
	}

	public Entry(String fileName, String path, boolean isDir, int noOfFolder, int noOfFiles) {
		this(fileName, path, isDir);
		mNoOfFiles = noOfFiles;
		mNoOfFolder = noOfFolder;
	}

	public Entry(File file) {
		this(file.getName(), file.getAbsolutePath(), file.isDirectory());

		FileFilter fileFilter = new FileFilter() {
			@Override
			public boolean accept(File file) {
				return Util.isImageFile(file);
			}
		};

		FileFilter folderFilter = new FileFilter() {
			@Override
			public boolean accept(File file) {
				return file.isDirectory();
			}
		};

		// Only direct children are counted. For a plain file listFiles returns null, so both
		// counts become zero.
		File[] folder = file.listFiles(folderFilter);
		File[] files = file.listFiles(fileFilter);
		setNoOfFolder(folder != null ? folder.length : 0);
		setNoOfFiles(files != null ? files.length : 0);
	}

	@Override
	public boolean equals(Object o) {
		boolean result = false;
		if (o != null && o instanceof Entry) {
			Entry entry = (Entry) o;
			// Entries are equal when their paths match ignoring case, so "/A/b.jpg" equals
			// "/a/B.JPG". Any object that is not an Entry falls back to identity.
			result = getPath().equalsIgnoreCase(entry.getPath());
		} else {
			result = super.equals(o);
		}
		return result;
	}

	public String getFileName() {
		return mFileName;
	}

	public int getNoOfFiles() {
		return mNoOfFiles;
	}

	public int getNoOfFolder() {
		return mNoOfFolder;
	}

	public String getPath() {
		return mPath;
	}

	public String getThumbnailUrl(PhotoSource source){
		String url = "";

		if (PhotoSource.Dropbox.equals(source)) {
			String encodedAppKey = getPath();
			try {
				// Example: "/My Photos/a b.jpg" loses its leading slash and encodes to
				// "My+Photos%2Fa+b.jpg". Its slashes are then restored, and the plus signs become
				// %20, giving "My%20Photos/a%20b.jpg". URLEncoder leaves '*' as it is, which is
				// why the %2A step is needed.
				encodedAppKey = URLEncoder.encode(encodedAppKey.startsWith("/") ? encodedAppKey.replaceFirst("/", "") : encodedAppKey, "UTF-8");
				encodedAppKey = encodedAppKey.replace("%2F", "/");
				encodedAppKey = encodedAppKey.replace("+", "%20").replace("*", "%2A");
			} catch (UnsupportedEncodingException e) {
				ExceptionLogger.log(e);
			}
			url = "https://api-content.dropbox.com/1/thumbnails/dropbox/" + encodedAppKey;
		} else {
			url = getPath();
		}
		return url;
	}

	public EntryType getType() {
		return mType;
	}

	public boolean isDir() {
		return mIsDir;
	}

	public void setDir(boolean isDir) {
		this.mIsDir = isDir;
	}

	public void setFileName(String fileName) {
		this.mFileName = fileName;
	}

	public void setNoOfFiles(int noOfFiles) {
		this.mNoOfFiles = noOfFiles;
	}

	public void setNoOfFolder(int noOfFolder) {
		this.mNoOfFolder = noOfFolder;
	}

	public void setPath(String path) {
		this.mPath = path;
	}

	public void setType(EntryType type) {
		this.mType = type;
	}
}
