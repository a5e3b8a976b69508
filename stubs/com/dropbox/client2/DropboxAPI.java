/*
 * Stand-in for the Dropbox Android SDK 1.x DropboxAPI (not served by any registry). The real class
 * calls the Dropbox server; this one does the same work over a local folder instead, so browsing
 * folders and listing photos run on files you give it. The folder is named by the Java system
 * property "dropbox.root" and defaults to "Dropbox" in the user's home directory; Dropbox path "/"
 * is that folder. Calls need a linked session (see AndroidAuthSession), as the server would.
 */
package com.dropbox.client2;

import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.session.Session;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class DropboxAPI<SESS_T extends Session> {
	public static final String ROOT_PROPERTY = "dropbox.root";

	protected final SESS_T session;

	public DropboxAPI(SESS_T session) {
		this.session = session;
	}

	public SESS_T getSession() {
		return session;
	}

	/**
	 * A file or folder. Paths start with "/", relative to the Dropbox root; dates are in the
	 * Dropbox API's form, e.g. "Sat, 21 Aug 2010 22:31:20 +0000".
	 */
	public static class Entry {
		public String modified;
		public String clientMtime;
		public String path;
		public boolean isDir;
		public String mimeType;
		public String rev;
		public boolean isDeleted;
		/** The folder's children when it was listed, else null. */
		public List<Entry> contents;

		/** The last part of the path, "" for the root. */
		public String fileName() {
			return path.substring(path.lastIndexOf('/') + 1);
		}
	}

	public static class Account {
		public String country;
		public String displayName;
		public long quota;
		public long quotaNormal;
		public long quotaShared;
		public long uid;
		public String referralLink;
	}

	/**
	 * The entry at path; with list true a folder comes with its children. A folder with more
	 * than fileLimit children fails as on the server. A local folder keeps no history, so hash
	 * and rev are not used.
	 */
	public Entry metadata(String path, int fileLimit, String hash, boolean list, String rev)
			throws DropboxException {
		assertAuthenticated();
		path = normalize(path);
		File file = toFile(path);
		if (!file.exists()) {
			// For a path that is not found, the SDK throws a 404 DropboxServerException. This stub
			// throws the base DropboxException, so a catch on that subclass misses it.
			throw new DropboxException("Path not found: " + path);
		}
		Entry entry = toEntry(file, path);
		if (list && entry.isDir) {
			File[] children = file.listFiles();
			if (children == null) {
				throw new DropboxException("Could not list " + path);
			}
			// With fileLimit 0 or less, any non-empty folder fails here, while the SDK takes 0 or
			// less as 10,000. The SDK reports too many entries as a 406 DropboxServerException,
			// not a plain DropboxException.
			if (children.length > fileLimit) {
				throw new DropboxException("Too many entries in " + path + ": " + children.length);
			}
			Arrays.sort(children);
			entry.contents = new ArrayList<Entry>();
			for (File child : children) {
				String childPath = (path.equals("/") ? "" : path) + "/" + child.getName();
				entry.contents.add(toEntry(child, childPath));
			}
		}
		return entry;
	}

	/**
	 * The account behind the root folder: its quota is the size of the disk the folder is on and
	 * its normal quota the bytes the folder holds.
	 */
	public Account accountInfo() throws DropboxException {
		assertAuthenticated();
		File root = getRoot();
		if (!root.isDirectory()) {
			throw new DropboxException("Dropbox root folder not found: " + root);
		}
		Account account = new Account();
		try {
			account.uid = root.getCanonicalPath().hashCode() & 0x7fffffffL;
		} catch (IOException e) {
			throw new DropboxException(e);
		}
		account.displayName = System.getProperty("user.name", "");
		account.country = Locale.getDefault().getCountry();
		account.referralLink = "";
		account.quota = root.getTotalSpace();
		account.quotaNormal = usedBytes(root);
		account.quotaShared = 0;
		return account;
	}

	protected void assertAuthenticated() throws DropboxException {
		if (!session.isLinked()) {
			throw new DropboxException("Session is not linked");
		}
	}

	private static File getRoot() {
		String root = System.getProperty(ROOT_PROPERTY);
		if (root == null) {
			return new File(System.getProperty("user.home"), "Dropbox");
		}
		return new File(root);
	}

	private static String normalize(String path) {
		if (path == null || path.length() == 0) {
			return "/";
		}
		if (!path.startsWith("/")) {
			path = "/" + path;
		}
		while (path.length() > 1 && path.endsWith("/")) {
			path = path.substring(0, path.length() - 1);
		}
		return path;
	}

	private static File toFile(String path) {
		return path.equals("/") ? getRoot() : new File(getRoot(), path.substring(1));
	}

	private static Entry toEntry(File file, String path) {
		Entry entry = new Entry();
		entry.path = path;
		entry.isDir = file.isDirectory();
		entry.isDeleted = false;
		entry.mimeType = entry.isDir ? null : mimeType(file.getName());
		entry.rev = Long.toHexString(file.lastModified());
		SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		entry.modified = format.format(new Date(file.lastModified()));
		entry.clientMtime = entry.modified;
		return entry;
	}

	private static String mimeType(String name) {
		int dot = name.lastIndexOf('.');
		String ext = dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.US);
		if (ext.equals("jpg") || ext.equals("jpeg")) {
			return "image/jpeg";
		} else if (ext.equals("png") || ext.equals("gif") || ext.equals("bmp") || ext.equals("webp")) {
			return "image/" + ext;
		}
		String guessed = java.net.URLConnection.guessContentTypeFromName(name);
		return guessed != null ? guessed : "application/octet-stream";
	}

	private static long usedBytes(File dir) {
		long total = 0;
		File[] children = dir.listFiles();
		if (children != null) {
			for (File child : children) {
				total += child.isDirectory() ? usedBytes(child) : child.length();
			}
		}
		return total;
	}
}
