/*
 * Browses Dropbox folders starting at the root and fills the shared folder list from Dropbox
 * metadata. The root entry is set in onActivityCreated, and each onStart loads whatever entry is
 * current, so onActivityCreated must run first. onLoadEntries turns non-deleted Dropbox entries
 * into Entry objects, and setTitle puts the current folder name in the action bar.
 */
package dorrarix.dayframe.fragments;

import android.os.Bundle;
import android.text.TextUtils;

import dorrarix.dayframe.R;
import dorrarix.dayframe.activities.DayFrameMenuActivity;
import dorrarix.dayframe.model.photostreams.dropbox.DropboxPhotostream;
import dorrarix.photos.PhotoApp;
import dorrarix.photos.dropbox.DropboxPhotos;
import dorrarix.photos.constant.PhotoSource;
import dorrarix.photos.folder.model.Entry;
import dorrarix.util.ExceptionLogger;

import com.crashlytics.android.Crashlytics;
import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.exception.DropboxException;

import java.util.ArrayList;
import java.util.List;

/**
 * Dropbox system folder class handles the view and navigation of the photos
 */
public class DropboxFolderListFragment extends FolderListFragment {

    public DropboxFolderListFragment() {
    }

    /**
     * Creates a new instance with a given navigation path
     */
    public DropboxFolderListFragment(List<String> entryKeys, OnFolderSelected listener) {
        super(entryKeys, listener);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        hasOptionsMenu();

        mEntry = new Entry("/", "/", true); // the starting entry is the root directory
        setTitle();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, reloading the entry held at that moment.
        startAsyncTask(mEntry);
    }

    @Override
    public List<Entry> onLoadEntries(Entry entry) {
        // Stays null if the Dropbox call throws, so a failure yields null rather than an empty
        // list.
        List<Entry> items = null;
        try {
            DropboxPhotos dropbox = DropboxPhotostream.getDropboxPhotos((PhotoApp) getActivity().getApplication());
            List<DropboxAPI.Entry> dropEntries = dropbox.getFolders(entry.getPath());
            items = new ArrayList<>();
            for (DropboxAPI.Entry dropEntry : dropEntries) {
                if (!dropEntry.isDeleted) { // ignore deleted files
                    items.add(new Entry(dropEntry));
                }
            }
        } catch (DropboxException e) {
            ExceptionLogger.log(e);
            e.printStackTrace();

            Crashlytics.log("Dropbox unable load files");
        }
        return items;
    }

    @Override
    public void setTitle() {
        String title;
        // The root, meaning a stack of one or an empty path, shows "Dropbox/". Otherwise the title
        // is the last path segment, so "/Photos/Trips" gives "Trips/".
        if (mEntryStack.size() == 1 || TextUtils.isEmpty(mEntry.getPath())) {
            title = "Dropbox/";
        } else {
            title = mEntry.getPath().substring(mEntry.getPath().lastIndexOf("/") + 1) + "/";
        }

        // Skipped when the fragment is detached, since there is then no activity to set the action
        // bar on.
        if (getActivity() != null) {
            DayFrameMenuActivity dfActivity = ((DayFrameMenuActivity) getActivity());
            dfActivity.setupActionbarFromFragment(title, null, R.drawable.ic_social_dropbox, false, false);
        }
    }

    @Override
    public PhotoSource getPhotoSource() {
        return PhotoSource.Dropbox;
    }
}
