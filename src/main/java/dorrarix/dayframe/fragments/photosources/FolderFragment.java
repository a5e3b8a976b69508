/*
 * Builds the screen for picking local folders as photo sources: a list of the folder streams
 * already known, plus an add button that opens a folder picker. setViews calls the base setViews,
 * hides header 1 and adds the view from getPhotosView, which fills mPhotosStreams from getStreams
 * and binds it to an adapter. The adapter's remove listener, the add button and the picker
 * callback all read or replace that same list field and push it back to the adapter. When folders
 * are picked, each one becomes a stream through PhotostreamFactory and is added or reactivated. It
 * is then merged into the list with addAndSort, and the screen is rebuilt by calling setViews
 * again.
 */
package dorrarix.dayframe.fragments.photosources;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;

import dorrarix.dayframe.R;
import dorrarix.dayframe.activities.DayFrameMenuActivity;
import dorrarix.dayframe.fragments.FolderListFragment;
import dorrarix.dayframe.fragments.LocalFolderListFragment;
import dorrarix.dayframe.model.photostreams.Photostream;
import dorrarix.dayframe.model.photostreams.PhotostreamFactory;
import dorrarix.dayframe.model.photostreams.folder.FolderPhotostream;
import dorrarix.photos.constant.PhotoSource;
import dorrarix.photos.folder.model.Entry;
import dorrarix.util.ExceptionLogger;
import dorrarix.util.Util;

import java.util.ArrayList;
import java.util.List;

public class FolderFragment  extends PhotosourceBaseFragment
{
    public FolderFragment ()
    {
        // The no-argument constructor passes false for showAsDetailFragment.
        super (false);
    }

    public FolderFragment (boolean showAsDetailFragment)
    {
        super (showAsDetailFragment);
    }

    /**
     * Holds wrappers for the folder streams shown in the list. Each getPhotosView call rebuilds
     * it, and addAndSort replaces it, so callbacks read the field at call time instead of keeping
     * a copy.
     */
    protected List<StreamWrapper> mPhotosStreams;

    /**
     * Set by getPhotosView, and null when getPhotosAdapter was given a null list, which is why
     * onRemove checks it before use.
     */
    protected PhotostreamAdapter mPhotosAdapter;
    public PhotostreamAdapter getPhotosAdapter (List<StreamWrapper> items, final ListView lvStreams)
    {
        // Returns null for a null list. Otherwise the remove listener edits the mPhotosStreams
        // field rather than the items argument, then resets the adapter and re-measures the list.
        if (items != null)
            return new PhotostreamAdapter (getActivity(), R.layout.list_item_photo_source, items, new
                                                   RemoveStreamListener() {
                                                       @Override
                                                       public void onRemove (StreamWrapper streamWrapper) {
                                                           // Removal goes by equality, so nothing happens if an
                                                           // equal wrapper is no longer in the field list.
                                                           if (mPhotosStreams.contains(streamWrapper)) {
                                                               mPhotosStreams.remove(streamWrapper);
                                                               if (mPhotosAdapter != null) {
                                                                   mPhotosAdapter.setItems(mPhotosStreams);
                                                                   // The list height is recomputed from its rows after
                                                                   // the row count changes.
                                                                   Util.setListViewHeightBasedOnChildren(lvStreams);
                                                               }
                                                           }
                                                       }
                                                   }, null);
        return null;
    }

    public View getPhotosView ()
    {
        View view = getBaseView(getString(R.string.photo_folders));

        //---------------------------------------------------------------------
        //  Hide Header 3
        //---------------------------------------------------------------------
        view.findViewById(R.id.header_3).setVisibility(View.GONE);

        //---------------------------------------------------------------------
        //  Button to add folders
        //---------------------------------------------------------------------
        final ImageButton btnAdd = (ImageButton) view.findViewById(R.id.add_btn);

        //---------------------------------------------------------------------
        //  ListViews
        //---------------------------------------------------------------------
        final ListView lvStreams = (ListView) view.findViewById(R.id.photo_stream_list);

        //---------------------------------------------------------------------
        //  Streams
        //---------------------------------------------------------------------
        mPhotosStreams = new ArrayList<>();
        // Only streams of type "FolderPhotostream" are loaded; a null result leaves the list
        // empty.
        List<Photostream> streams = getStreams("FolderPhotostream");
        if (streams != null)
        {
            for (Photostream stream : streams)
                mPhotosStreams.add(getStreamWrapper(stream, false, true));
        }

        //---------------------------------------------------------------------
        //  Setup add folder button
        //---------------------------------------------------------------------
        btnAdd.setVisibility(View.VISIBLE);
        btnAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Paths of the folders already in the list are handed to the picker.
                List<String> folders = new ArrayList<>();
                for (StreamWrapper wrapper : mPhotosStreams)
                {
                    if (wrapper.stream instanceof FolderPhotostream)
                    {
                        FolderPhotostream stream = (FolderPhotostream) wrapper.stream;
                        folders.add(stream.getFolderPath());
                    }
                }
                LocalFolderListFragment fragment = new LocalFolderListFragment(folders, new FolderListFragment.OnFolderSelected() {
                    @Override
                    public void onSelected(List<Entry> items) {
                        try {
                            for (Entry entry : items) {
                                Photostream stream = PhotostreamFactory.createPhotostream(
                                        getApp(), FolderPhotostream.getJson(entry.getPath()));
                                // A wrapper is built only to test membership. A stream not yet
                                // listed is added and activated; one already listed is activated
                                // and loaded from 0.
                                if (!mPhotosStreams.contains(getStreamWrapper(stream, false, true))) {
                                    addActivateStream(stream);
                                }
                                else
                                    activateStreamAndLoad (stream, 0);

                                // addAndSort returns the list that replaces the field, and the
                                // adapter is reset after each entry.
                                mPhotosStreams = addAndSort(mPhotosStreams, getStreamWrapper(
                                        stream, false, true));
                                mPhotosAdapter.setItems(mPhotosStreams);
                            }
                            // The list is re-measured once after all entries, and setViews then
                            // rebuilds the whole screen.
                            Util.setListViewHeightBasedOnChildren(lvStreams);
                            setViews();
                        }
                        catch (Exception e)
                        {
                            // A failure partway through is logged, and entries handled before it
                            // stay added.
                            ExceptionLogger.log(e);
                            e.printStackTrace();
                        }
                    }
                });
                // The host activity is cast to DayFrameMenuActivity, and the picker is pushed onto
                // the back stack.
                DayFrameMenuActivity activity = (DayFrameMenuActivity) getActivity();
                activity.setFragmentWithBackStack(fragment, false);
            }
        });

        //---------------------------------------------------------------------
        //  Setup ListViews
        //---------------------------------------------------------------------
        mPhotosAdapter = getPhotosAdapter(mPhotosStreams, lvStreams);
        lvStreams.setAdapter(mPhotosAdapter);
        Util.setListViewHeightBasedOnChildren(lvStreams);

        return view;
    }

    @Override
    public boolean isAuthenticated ()
    {
        // Local folders need no sign-in, so this always reports true.
        return true;
    }

    @Override
    public PhotoSource getPhotosource ()
    {
        return PhotoSource.Folder;
    }

    @Override
    public void updateActionBar ()
    {
        getDfActivity().updateActionBar(R.string.folders, null, R.drawable.ic_social_folder);
    }

    @Override
    public void setViews()
    {
        super.setViews();

        setHeader1Visibility(false);
        // The photos view is built afresh on every setViews call, including the call made after
        // folders are picked.
        addView(getPhotosView());
    }

    /**
     * There is no account to sign out of, so this does nothing.
     */
    @Override
    public void logout()
    {

    }
}
