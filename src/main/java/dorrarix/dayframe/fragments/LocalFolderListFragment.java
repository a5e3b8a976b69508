/*
 * Lets the user browse local storage folders as a folder source. On activity creation it picks a
 * root directory, using external storage or falling back to internal storage, and lists its
 * subfolders asynchronously. Each subfolder is wrapped with a selected flag, and the root is
 * pushed onto the inherited entry stack. Then, on the UI thread, it either starts loading the
 * pictures folder or shows the root with no list. onLoadEntries lists a folder synchronously, and
 * setTitle builds the action bar text from the stack depth and the current entry.
 */
package dorrarix.dayframe.fragments;

import android.os.Bundle;
import android.os.Environment;

import dorrarix.dayframe.R;
import dorrarix.dayframe.activities.DayFrameMenuActivity;
import dorrarix.dayframe.model.photostreams.folder.FolderPhotostream;
import dorrarix.dayframe.util.DayFrameUtil;
import dorrarix.photos.PhotoApp;
import dorrarix.photos.constant.PhotoSource;
import dorrarix.photos.folder.callback.OnEntryListListener;
import dorrarix.photos.folder.model.Entry;
import dorrarix.util.ExceptionLogger;
import dorrarix.util.L;
import dorrarix.util.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class LocalFolderListFragment extends FolderListFragment {

	/**
	 * Android recreates fragments through their public no-argument constructor, so this one must
	 * stay.
	 */
	public LocalFolderListFragment() {
		super();
	}

	/**
	 * Hands the preselected paths and the selection callback to FolderListFragment.
	 */
	public LocalFolderListFragment(List<String> selected, OnFolderSelected listener) {
		super(selected, listener);
	}

	@Override
	public PhotoSource getPhotoSource() {
		return PhotoSource.Folder;
	}

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

        L.d();

        File extFile = Environment.getExternalStorageDirectory();

        // Internal storage is used only when no external directory is returned.
        if (extFile == null) {
            extFile = Util.getInternalStorage(getActivity());
        }

        // If the root is null or missing, nothing is loaded and no adapter is set.
        if (extFile != null && extFile.exists()) {
            L.d("extFile.getAbsolutePath(): %s", extFile.getAbsolutePath());

            final Entry entry = new Entry(extFile);
            FolderPhotostream.getFolderPhotos((PhotoApp)getActivity().
                            getApplicationContext()).getFolders(entry,
                    new OnEntryListListener() {
                public void onSuccess(List<Entry> entries) {

                    // The callback can arrive after the fragment has detached; returning here
                    // avoids using a null activity.
                    if (getActivity()==null) {
                        return;
                    }

                    sortEntries(entries);

                    List<EntryWrapper> list = new ArrayList<EntryWrapper>();
                    for (Entry e: entries) {
                        // An entry is marked selected only when mPaths is non-null and
                        // isEntrySelected matches it.
                        list.add(new EntryWrapper(e, mPaths != null && isEntrySelected(e)));
                    }

                    final StackItem si = new StackItem(entry, list);
                    // The root item is pushed before the pictures folder is loaded, so it stays at
                    // the bottom of the stack.
                    mEntryStack.push(si);

                    // Only the adapter or task start is posted to the UI thread; the wrapping
                    // above runs on whichever thread made the callback.
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {

                            File picFile = DayFrameUtil.getExternalPictureFolder(getActivity());

                            if (picFile == null) {
                                picFile = DayFrameUtil.getInternalPictureFolder(getActivity());
                            }

                            if (picFile != null && picFile.exists()) {
                            // This inner entry for the pictures folder hides the outer root entry
                            // within this block.
                            final  Entry entry = new Entry(picFile);
                                startAsyncTask(entry);
                            }
                            else {
                                // With no pictures folder, the root entry is shown with a null
                                // list.
                                StackItem si = new StackItem(entry, null);
                            setAdapter(getActivity(), si);
                            }
                        }
                    });

                }

                public void onFailure(int code, String message) {
                    // On failure the root entry is shown with a null list. Like onSuccess, it stops
                    // when the fragment is detached and posts the adapter work to the UI thread.
                    if (getActivity()==null) {
                        return;
                    }

                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            StackItem si = new StackItem(entry, null);
                            setAdapter(getActivity(), si);
                        }
                    });
                }


            });

        }
    }

	/**
	 * Lists the folders of _entry synchronously. Any exception is logged and gives null, so
	 * callers must handle a null result.
	 */
	public List<Entry> onLoadEntries(Entry _entry) {


		List<Entry> list = null;
		try {
			list = FolderPhotostream.getFolderPhotos((PhotoApp)getActivity().
					getApplicationContext()).getFolders(_entry);
		} catch (Exception e1) {
			ExceptionLogger.log(e1);
			e1.printStackTrace();
		}

		return list;
	}
	
	/**
	 * At stack depth 1 the title is "Folders/". Otherwise it is the last path segment, so a path
	 * of /storage/emulated/0/DCIM gives "DCIM/", and the second argument is the parent path
	 * "/storage/emulated/0/".
	 */
	public void setTitle() {
		if (mEntryStack != null) {
			String title;
			if (mEntryStack.size() == 1) {
				title = "Folders/";
			}
			else {
				title = mEntry.getPath().substring(mEntry.getPath().lastIndexOf("/") + 1) + "/";
			}

			if (getActivity() != null) {
				((DayFrameMenuActivity) getActivity()).setupActionbarFromFragment(title,
					mEntry.getPath().substring(0, mEntry.getPath().lastIndexOf("/")) + "/",
					R.drawable.ic_social_folder, false, false);
			}
		}
	}

}
