/*
 * Lists the photostreams of one playlist in a drag-reorderable list, with actions to play, add,
 * remove and reorder them. onAttach creates the drop listener and onCreateView inflates the list,
 * both before onActivityCreated. onActivityCreated then gets the playlist from the "playlistKey"
 * argument through PlaylistManager, builds the adapter and sets the drop listener. After an add, a
 * remove or a drop, the adapter is reloaded from getStreams; after an add or a remove, the
 * optional OnPlaylistUpdateListener is also told. Per-row actions use a PopupMenu on Honeycomb and
 * later and an AlertDialog list otherwise, with adding to another playlist needing prime.
 */
package dorrarix.dayframe.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.PopupMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import dorrarix.dayframe.R;
import dorrarix.dayframe.activities.CoreDetailFragment;
import dorrarix.dayframe.activities.DayFrameMenuActivity;
import dorrarix.dayframe.activities.PrefsActivity;
import dorrarix.dayframe.dialogs.AddPhotostreamsDialogFragment;
import dorrarix.dayframe.dialogs.AddToPlaylistDialogFragment;
import dorrarix.dayframe.dialogs.PlaylistSettingDialog;
import dorrarix.dayframe.managers.PlaylistManager;
import dorrarix.dayframe.model.Playlist;
import dorrarix.dayframe.model.photostreams.Photostream;
import dorrarix.dayframe.util.DayFrameUtil;
import dorrarix.ui.TouchListView;
import dorrarix.util.L;
import dorrarix.util.Util;

import com.android.volley.toolbox.NetworkImageView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class PhotostreamsFragment extends CoreDetailFragment
{
    protected ListView mListView;
    protected PhotostreamAdapter mAdapter;
    protected Menu mMenu;

    /**
     * Captured only when this fragment's playlist was the selected playlist at creation; after a
     * drop it is re-applied so the selection follows the same stream.
     */
    protected Photostream mSelectedStream;
    protected Playlist mPlaylist;
    /**
     * Lets the host react when streams are added to or removed from the playlist here; every call
     * site checks for a null listener first.
     */
    public interface OnPlaylistUpdateListener {
        void onPlaylistUpdated();
    }
    protected OnPlaylistUpdateListener mListener;
    protected View mEditPlaylistView;
    protected PlaylistManager mPlaylistManager;
    /**
     * Flipped by onEditClick, which then redraws the list.
     */
    protected boolean mEditStateOn = false;
    /**
     * Toggled by onPlaybackClick, which also swaps the menu item's icon and title between shuffle
     * and loop.
     */
    protected boolean isLooping = true;
    /**
     * Set to true after each completed drop.
     */
    protected boolean mModificationDone = false;
    /**
     * When true, a drop first reorders mStreams in place and shifts both indices up by one before
     * they reach the manager.
     */
    protected boolean isCombinedPhotos = false;

    /**
     * When showAsDetailFragment is false, onActivityCreated sets up this fragment's own action
     * bar; listener may be null.
     */
    public PhotostreamsFragment(boolean showAsDetailFragment,    OnPlaylistUpdateListener listener)
    {
        super(showAsDetailFragment);
        mListener = listener;
    }

    /**
     * Used by the framework to re-create the fragment from its arguments; it has no listener.
     */
    public PhotostreamsFragment()
    {
        this(false, null);
    }

    @Override
    public DayFrameMenuActivity getDfActivity()
    {
        return ((DayFrameMenuActivity) getActivity());
    }

    protected List<Photostream> mStreams;
    /**
     * Reads "playlistKey" from the arguments on every call, so it always reflects the current
     * argument bundle. Returns the streams of the named playlist, or those of the photostreams
     * playlist when no key is given.
     */
    protected List<Photostream> getStreams()
    {
        String playlistKey = null;
        Bundle args = getArguments();
        if (null != args)
        {
            if (args.containsKey("playlistKey"))
            {
                playlistKey = args.getString("playlistKey");
            }
        }
        if (null != playlistKey)
            return mPlaylistManager.getPlaylist(playlistKey).getStreams();
        else
            return mPlaylistManager.getPhotostreamsPlaylist().getStreams();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        L.d();

        // Must be set before getStreams or any click handler runs, as they all go through the
        // manager.
        mPlaylistManager = PlaylistManager.getInstance(getDfActivity().getApp());

        Bundle args = getArguments();
        String playlistKey = null;
        boolean showAddDialog = false;
        if (null != args)
        {
            if (args.containsKey("playlistKey"))
                playlistKey = args.getString("playlistKey");
            if (args.containsKey("showAddNewDialog"))
                showAddDialog = args.getBoolean("showAddNewDialog");
        }

        mPlaylist = mPlaylistManager.getPlaylist(playlistKey);
        // A selected stream is remembered only when this is the active playlist, so a later
        // reorder can put the selection back on it.
        if (mPlaylistManager.getSelectedPlaylist().equals(mPlaylist))
            mSelectedStream = mPlaylist.getSelectedStream();

        // Kept in a field so the drop listener can reorder it directly in the combined case.
        mStreams = getStreams();

        mAdapter = new PhotostreamAdapter(getActivity(), R.layout.list_item_photostream, mStreams);
        mListView.setAdapter(mAdapter);
        // The layout's list must be a TouchListView; mOnDrop is already set because onAttach runs
        // before onActivityCreated.
        TouchListView tlv = (TouchListView) mListView;
        tlv.setDropListener(mOnDrop, Gravity.TOP | Gravity.RIGHT);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Opens the gallery for this playlist at the tapped row's position.
                getDfActivity().setGalleryFragment(mPlaylist, position, false);
            }
        });

        // The "showAddNewDialog" argument opens the add dialog at once; onAddClick then removes
        // the flag so a later onActivityCreated does not open it again.
        if (showAddDialog)
        {
            onAddClick();
        }

        /* Set up the action bar */
        setHasOptionsMenu(true);
        // As a detail fragment, the action bar is left to the host.
        if (!this.mShowAsDetailFragment)
        {
            setActionbar();
        }
    }

    /**
     * Opens the add dialog only when the arguments name a playlist. Its callback reloads mStreams
     * and the adapter, then notifies the listener. The flag removal at the end runs whether or not
     * a dialog was shown.
     */
    protected void onAddClick()
    {
        Bundle args = getArguments();
        if (null != args)
        {
            if (args.containsKey("playlistKey"))
            {
                final Playlist playlist = mPlaylistManager.getPlaylist(args.getString("playlistKey"));
                AddPhotostreamsDialogFragment fragment = new AddPhotostreamsDialogFragment(playlist, 
                        getDfActivity().getApp(), new AddPhotostreamsDialogFragment.OnAddToPlaylistListener() {
                    @Override
                    public void onAddedToPlaylist()
                    {
                        mStreams = getStreams();
                        mAdapter.setItems(mStreams);
                        mAdapter.notifyDataSetChanged();
                        if (mListener != null)
                            mListener.onPlaylistUpdated();
                    }
                });
                fragment.show(getFragmentManager());
            }
        }
        if (null != args)
            if (args.containsKey("showAddNewDialog"))
                args.remove("showAddNewDialog");
    }

    public void onAddToPlaylistClick(final Photostream stream)
    {
        // Without prime only a toast appears. With prime, a dialog adds the stream to a chosen
        // playlist, and afterwards the adapter is refreshed from getStreams while mStreams is left
        // as it was.
        if (DayFrameUtil.isPrimeEnabled(getActivity()) == false) {
            Util.makeToast(getDfActivity(), R.string.only_in_prime, Toast.LENGTH_SHORT);
        } else {
            final AddToPlaylistDialogFragment dialog = new AddToPlaylistDialogFragment(
                    mPlaylist, stream, new AddToPlaylistDialogFragment.OnAddToPlaylistListener() {
                @Override
                public void onAddedToPlaylist()
                {
                    mAdapter.setItems(getStreams());
                    mAdapter.notifyDataSetChanged();
                    if (mListener != null)
                        mListener.onPlaylistUpdated();
                }
            });
            dialog.show(getFragmentManager());
        }
    }

    protected TouchListView.DropListener mOnDrop;

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        L.d();

        // The listener holds the fragment through a WeakReference, so a drop arriving after the
        // fragment is gone is ignored.
        mOnDrop = new TouchListDropListener(this);

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);

        L.d();
        inflater.inflate(R.menu.menu_photostreams, menu);
        mMenu = menu;
        // The add item is shown only when the playlist allows editing its stream list; mPlaylist
        // is set in onActivityCreated, where setHasOptionsMenu is called.
        mMenu.findItem(R.id.add_photostreams).setVisible(mPlaylist.canEditStreamlist());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        L.d();
        mEditPlaylistView = inflater.inflate(R.layout.fragment_photostreams, container, false);

        mListView = (ListView) mEditPlaylistView.findViewById(R.id.list);

        return mEditPlaylistView;
    }

    protected void onEditClick()
    {
        mEditStateOn = !mEditStateOn;

        mAdapter.notifyDataSetChanged();
    }

    protected void onEditPlaylistSettings()
    {
        // On save, the dialog reference is cleared, the action bar title is set to the playlist's
        // possibly new name, and the playlists are saved before the dialog is dismissed. Cancel
        // only clears the reference and dismisses.
        PlaylistSettingDialog theDialog = new PlaylistSettingDialog(getActivity(), mPlaylist, mPlaylistManager, getString(R.string.playlist_settings), getString(R.string.save), getString(R.string.cancel), new PlaylistSettingDialog.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, Playlist playlist)
            {                 
                mCurrDialog = null;
                getDfActivity().setupActionbarFromFragment(playlist.getName(), null, R.drawable.ic_menu_light_slideshow, false, true);
                L.d("updated playlist: %s", playlist.toJson());
                mPlaylistManager.savePlaylists(0);
                dialogInterface.dismiss();
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i)
            {
                mCurrDialog = null;
                dialogInterface.dismiss();
            }
        });
        showAlertDialog(theDialog);        
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch (item.getItemId())
        {
            case R.id.settings:
                handled = true;
                onEditPlaylistSettings();
                break;
            case R.id.play:
                handled = true;
                onPlayClicked();
                break;
            case R.id.add_photostreams:
                handled = true;
                onAddClick();
                break;
            default:
                // Any other item id is left to the base class, whose result is returned.
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    public void onPause()
    {
        super.onPause();
        mIsPaused = true;
    }

    protected void onPlayClicked()
    {
        // Makes this playlist the selected one and rewinds it to its first stream and that
        // stream's first photo, then starts the slideshow with no extra arguments.
        mPlaylistManager.selectPlaylist(mPlaylist);
        mPlaylistManager.getSelectedPlaylist().setSelectedPhotostreamIndex(0);
        mPlaylistManager.getSelectedPhotostream().setSelectedPhotoIndex(0);
        getDfActivity().showSlideshow(true, false, null);
    }
    
    protected void onPlaySlideshowClick(Photostream photostream)
    {
        // Plays this one stream on its own, detached from the playlist, starting automatically at
        // photo 0.
        Bundle args = new Bundle();
        args.putBoolean("isConnectedToPlaylist",     false);
        args.putString("photostreamKey", photostream.getKey());
        args.putBoolean("autoPlay", true);
        args.putInt("photoIndex", 0);
        getDfActivity().showSlideshow(true, false, args);
    }

    protected void onPlaybackClick(MenuItem menuItem)
    {
        // Each call switches the mode and updates the item; the title strings are literal, not
        // resources.
        if (isLooping)
        {
            isLooping = false;
            menuItem.setIcon(getResources().getDrawable(R.drawable.ic_menu_shuffle));
            menuItem.setTitle("Shuffle");
        }
        else
        {
            isLooping = true;
            menuItem.setIcon(getResources().getDrawable(R.drawable.ic_menu_loop));
            menuItem.setTitle("Loop");
        }
    }

    public void onRemoveFromPlaylist(Photostream stream)
    {
        Bundle args = getArguments();
        // Expects arguments that carry "playlistKey".
        String playlistKey = args.getString("playlistKey");
        Playlist playlist = mPlaylistManager.getPlaylist(playlistKey);
        // If the removed stream is the selection of the active playlist, the selection is first
        // reset to index 0 so it does not refer to a removed stream.
        if (mPlaylistManager.getSelectedPlaylist().equals(playlist))
        {
            if (playlist.getSelectedStream().equals(stream))
                playlist.setSelectedPhotostreamIndex(0);
        }
        mPlaylistManager.removeStream(playlist, stream);
        mAdapter.setItems(getStreams());
        mAdapter.notifyDataSetChanged();
        if (mListener != null)
            mListener.onPlaylistUpdated();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        L.d();
        // Reloads because the playlist may have changed while the fragment was in the background.
        mStreams = getStreams();
        mAdapter.setItems(mStreams);
    }

    protected void onSettingsClick()
    {
        startActivity(new Intent(getActivity(), PrefsActivity.class));
    }

    @Override
    public void scrollToTop()
    {
        super.scrollToTop();
        if (null != mListView)
        {
            mListView.setSmoothScrollbarEnabled(true);
            mListView.smoothScrollToPosition(0);
        }
    }

    /**
     * Static, so the listener keeps no implicit reference to the fragment, only the weak one
     * below.
     */
    protected static class TouchListDropListener implements TouchListView.DropListener
    {
        protected WeakReference<PhotostreamsFragment> parentRef;

        public TouchListDropListener(PhotostreamsFragment parent)
        {
            parentRef = new WeakReference<PhotostreamsFragment>(parent);
        }

        @Override
        public void drop(int from, int to)
        {
            // A null referent means the fragment has been collected, and the drop is ignored.
            final PhotostreamsFragment parent = parentRef.get();
            if (null != parent)
            {       
                // Assumption: "from" and "to" are not index
                // adjusted for combined photostream.
                if (parent.isCombinedPhotos)
                {
                    // get the photostream
                    Photostream combinedStream = parent.mStreams.get(from);
                    // remove that photostream
                    parent.mStreams.remove(from);
                    // add that photostream to new location
                    parent.mStreams.add(to, combinedStream);

                    // adjust from and to 
                    from++;
                    // Example: a drop from 0 to 2 moves mStreams[0] to index 2 locally, then the
                    // manager is asked to move from 1 to 3.
                    to++;
                }
                // Final copies are needed so the Runnable can capture the possibly shifted
                // indices.
                final int fromFinal = from;
                final int toFinal = to;

                // The list and adapter are updated on the UI thread.
                parent.getActivity().runOnUiThread( new Runnable() {

                    @Override
                    public void run()
                    {
                        // keep the selection on the moved photostream
                        if (parent.mPlaylist.getSelectedStreamIndex() == fromFinal)
                        {
                            parent.mPlaylist.setSelectedPhotostreamIndex(toFinal);
                        }                        
                        // The manager performs the actual reorder of the playlist's streams.
                        parent.mPlaylistManager.moveStream(parent.mPlaylist, fromFinal, toFinal);

                        parent.mModificationDone = true;

                        // The adapter is reloaded from the manager's playlist, not from the
                        // locally reordered mStreams.
                        parent.mAdapter.setItems(parent.getStreams());
                        parent.mAdapter.notifyDataSetChanged();

                        // Only applied when a stream was captured in onActivityCreated, and it is
                        // set on the currently selected playlist.
                        if (parent.mSelectedStream != null)
                            parent.mPlaylistManager.getSelectedPlaylist().setSelectedStream(parent.mSelectedStream);
                    }
                });
            }
        }
    }

    @Override
    protected void setActionbar()
    {
        super.setActionbar();
        // Invalidating makes the menu rebuild, so the add item's visibility is set again from
        // mPlaylist.
        getActivity().supportInvalidateOptionsMenu();
        getDfActivity().setupActionbarFromFragment(mPlaylist.getName(), null, R.drawable.ic_menu_light_slideshow, false, true);
    }

    /**
     * Holds a reference to the list passed in; setItems swaps in a new list and redraws.
     */
    public class PhotostreamAdapter extends BaseAdapter
    {
        private List<Photostream> items;
        private Context context;

        public PhotostreamAdapter(Context context, int row, List<Photostream> items)
        {
            this.items = items;
            this.context = context;
        }

        @Override
        public int getCount()
        {
            return items.size();
        }

        @Override
        public Object getItem(int pos)
        {
            return items.get(pos);
        }

        @Override
        public long getItemId(int pos)
        {
            // Every row reports id 0, so rows are told apart only by position.
            return 0;
        }

        @Override
        public View getView(final int position, View view, ViewGroup parent)
        {
            View v = view;
            // A recycled row is reused as it is; a new one is inflated without a parent.
            if (v == null)
            {
                LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.list_item_photostream, null);
            }
            final Photostream stream = items.get(position);
            NetworkImageView icon = (NetworkImageView) v.findViewById(R.id.icon);
            // The icon comes from a local drawable resource chosen by the stream, not from the
            // network.
            icon.setImageDrawable(getResources().getDrawable(stream.getIconResource(context)));
            TextView label = (TextView) v.findViewById(R.id.label);
            label.setText(stream.getNameResource(context));
            ImageButton carot = (ImageButton) v.findViewById(R.id.carot);
            carot.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view)
                {
                    // PopupMenu is used on Honeycomb and later; older versions get an AlertDialog
                    // list with the same actions.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                    {                        
                        showPopup(context, view, stream);   
                    }
                    else
                    {
                        showDialog(context, stream);
                    }
                }
            });
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view)
                {
                    // A row tap makes this playlist active, selects the tapped stream and its
                    // first photo, then opens a gallery fragment for that stream.
                    mPlaylistManager.selectPlaylist(mPlaylist);
                    mPlaylistManager.getSelectedPlaylist().setSelectedPhotostreamIndex(position);

                    Photostream selectedStream = items.get(position);
                    selectedStream.setSelectedPhotoIndex(0);
                    GalleryFragment gf = getDfActivity().createGalleryFragment(selectedStream);
                    getDfActivity().setGalleryFragment(gf);
                }
            });
            return v;
        }

        public void setItems(List<Photostream> list)
        {
            // Already notifies observers, so callers that notify again only trigger an extra
            // redraw.
            items = list;
            notifyDataSetChanged();
        }
    }

    /**
     * The options list changes with prime status and playlist kind. Play is always first; add and
     * remove appear only with prime, and remove only for the photostreams playlist or a deletable
     * one. Because positions shift, the click handler matches by label text, not by index.
     */
    public void showDialog(Context context, final Photostream stream) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(getString(R.string.menu));
        List<String> menuOption = new ArrayList<String>();
        menuOption.add(getString(R.string.play_slideshow));
        if(DayFrameUtil.isPrimeEnabled(getActivity()) ) {
            menuOption.add(getString(R.string.add_to_playlist));
            if (mPlaylist.isPhotostreamsPlaylist() || mPlaylist.canDeletePlaylist(context))
                menuOption.add(getString(R.string.remove_from_playlist));
        }
        // The list always holds at least the play option, so the array is sized to the list.
        final String[] options = menuOption.toArray(new String[1]);
        builder.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                mCurrDialog = null;
                if (i < options.length) {
                    if (getString(R.string.play_slideshow).equalsIgnoreCase(options[i])) {
                        onPlaySlideshowClick(stream);
                    }
                    else if (getString(R.string.add_to_playlist).equalsIgnoreCase(options[i]) && DayFrameUtil.isPrimeEnabled(getActivity())) {
                        // Prime is checked again at click time before the add dialog opens.
                        onAddToPlaylistClick(stream);
                    }
                    else if (getString(R.string.remove_from_playlist).equalsIgnoreCase(options[i])) {
                        onRemoveFromPlaylist(stream);
                    }
                }
            }
        });
        showAlertDialog(builder);
    }

    /**
     * All three items come from the menu resource. Without prime the add item stays visible but
     * disabled, and remove is shown under the same playlist rule as in showDialog, with no prime
     * check.
     */
    public void showPopup(final Context context, View view, final Photostream stream) {
        PopupMenu popup = new PopupMenu(getActivity(), view);
        popup.inflate(R.menu.menu_context_playlist_photostream);
        if(DayFrameUtil.isPrimeEnabled(getActivity()) == false)
            popup.getMenu().findItem(R.id.menuAddToPlaylistBtn).setEnabled(false);
        popup.getMenu().findItem(R.id.menuRemoveFromPlaylistBtn).setVisible(mPlaylist.isPhotostreamsPlaylist() || mPlaylist.canDeletePlaylist(context) ? true : false);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                boolean handled = false;
                // Unknown ids return false, leaving the click unhandled.
                switch (menuItem.getItemId()) {
                    case R.id.menuPlaySlideshowBtn:
                        handled = true;
                        onPlaySlideshowClick(stream);
                        break;
                    case R.id.menuAddToPlaylistBtn:
                        handled = true;
                        onAddToPlaylistClick(stream);
                        break;
                    case R.id.menuRemoveFromPlaylistBtn:
                        handled = true;
                        onRemoveFromPlaylist(stream);
                        break;
                }
                return handled;
            }
        });
        popup.show();
    }
}
