package dorrarix.dayframe.managers;

import android.content.Context;

import dorrarix.photos.PhotoApp;
import dorrarix.photos.constant.PhotoSource;
import dorrarix.util.SharedPrefDataStore;

import java.util.ArrayList;
import java.util.List;

/**
 * The photo sources of the library, in the order the user arranged them, and "my library": the
 * sources the user keeps as shortcuts in the drawer. Both lists are saved as JSON arrays of
 * source codes in the "library" shared preferences file.
 */
public class LibraryManager {
	/**
	 * All state is kept in this file; renaming a key loses the order and shortcuts already saved
	 * under it.
	 */
	public static final String PREF_NAME = "library";
	public static final String LIBRARY_LIST_KEY = "libraryList";
	public static final String MY_LIBRARY_LIST_KEY = "myLibraryList";

	/**
	 * Every source the library offers, in the order used until the user moves them.
	 */
	public static final PhotoSource[] DEFAULT_LIBRARY = {
		PhotoSource.Gallery,
		PhotoSource.Folder,
		PhotoSource.Facebook,
		PhotoSource.Instagram,
		PhotoSource.GooglePlus,
		PhotoSource.Flickr,
		PhotoSource.FiveHundredPx,
		PhotoSource.Tumblr,
		PhotoSource.Twitter,
		PhotoSource.Dropbox
	};

	/**
	 * Made once by getInstance; the app passed on later calls is ignored.
	 */
	private static LibraryManager mInstance;

	protected PhotoApp mApp;
	protected List<PhotoSource> mLibraryList;

	protected LibraryManager(PhotoApp app) {
		mApp = app;
	}

	public static synchronized LibraryManager getInstance(PhotoApp app) {
		if (mInstance == null) {
			mInstance = new LibraryManager(app);
		}
		return mInstance;
	}

	protected SharedPrefDataStore getDataStore(Context context) {
		return new SharedPrefDataStore(context.getApplicationContext(), PREF_NAME);
	}

	/**
	 * The same list is returned on every call, so a caller that reorders it hands it back to
	 * setLibraryList to save the new order.
	 */
	public List<PhotoSource> getLibraryList(Context context) {
		// Read from the preferences only on the first call; later calls return the list held here
		// without rereading.
		if (mLibraryList == null) {
			String json = getDataStore(context).getString(LIBRARY_LIST_KEY, null);
			if (json != null) {
				mLibraryList = PhotoSource.fromJsonString(json);
			} else {
				// A mutable copy, so reordering it leaves DEFAULT_LIBRARY unchanged.
				mLibraryList = new ArrayList<PhotoSource>();
				for (PhotoSource source : DEFAULT_LIBRARY) {
					mLibraryList.add(source);
				}
			}
		}
		return mLibraryList;
	}

	public void setLibraryList(List<PhotoSource> list) {
		mLibraryList = list;
		// Saved through the app passed to getInstance, whatever context the caller holds.
		getDataStore((Context) mApp).putString(LIBRARY_LIST_KEY, PhotoSource.toJsonString(list));
	}

	/**
	 * The gallery until the user picks sources.
	 */
	public List<PhotoSource> getMyLibraryList(Context context) {
		// Read fresh on every call, and a new list is returned, so changing it saves nothing.
		String json = getDataStore(context).getString(MY_LIBRARY_LIST_KEY, null);
		if (json != null) {
			return PhotoSource.fromJsonString(json);
		}
		List<PhotoSource> myLibraryList = new ArrayList<PhotoSource>();
		myLibraryList.add(PhotoSource.Gallery);
		return myLibraryList;
	}

	/**
	 * Saved in library order, so the shortcuts follow the order of the library.
	 */
	public void setMyLibraryList(Context context, List<PhotoSource> myLibraryList) {
		// Library order comes first. Example: library [Gallery, Folder, Facebook] and picks
		// [Facebook, Gallery] save as [Gallery, Facebook].
		List<PhotoSource> sorted = new ArrayList<PhotoSource>();
		for (PhotoSource source : getLibraryList(context)) {
			if (myLibraryList.contains(source)) {
				sorted.add(source);
			}
		}
		// Picks missing from the library follow, in their given order; a duplicate is kept once.
		for (PhotoSource source : myLibraryList) {
			if (!sorted.contains(source)) {
				sorted.add(source);
			}
		}
		getDataStore(context).putString(MY_LIBRARY_LIST_KEY, PhotoSource.toJsonString(sorted));
	}

	public void addSourceToMyLibrary(Context context, PhotoSource source) {
		List<PhotoSource> myLibraryList = getMyLibraryList(context);
		// An existing source leaves the saved list untouched.
		if (!myLibraryList.contains(source)) {
			myLibraryList.add(source);
			setMyLibraryList(context, myLibraryList);
		}
	}
}
