/*
 * A right-side drawer that shows a spinner of playlists above a list of the current playlist's
 * photostreams, and opens the activity's gallery when the user picks from either. The constructor
 * gets the shared PlaylistManager and registers a local receiver for sync completion.
 * initDrawerItems looks up the child views by id and builds both adapters, so it has to run once
 * those views exist. The selected playlist and stream index live in PlaylistManager, and the
 * drawer mirrors them. updateRightDrawer re-reads that state and sets mUpdateMenuOnly, so the
 * spinner callback it causes only refreshes the menu instead of reopening the gallery.
 */
package dorrarix.dayframe.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import dorrarix.dayframe.R;
import dorrarix.dayframe.activities.DayFrameMenuActivity;
import dorrarix.dayframe.managers.PlaylistManager;
import dorrarix.dayframe.managers.SyncManager;
import dorrarix.dayframe.model.Playlist;
import dorrarix.dayframe.model.photostreams.Photostream;
import dorrarix.dayframe.util.DayFrameUtil;
import dorrarix.photos.callback.AuthorizeListener;
import dorrarix.ui.slidemenu.SlidingMenuTouchMode;
import dorrarix.util.ExceptionLogger;
import dorrarix.util.L;
import dorrarix.util.Util;

import com.android.volley.toolbox.NetworkImageView;

import java.util.ArrayList;
import java.util.List;

public class RightDrawer extends LinearLayout {
    public static final String TAG = RightDrawer.class.getSimpleName();
    protected PlaylistManager mPlaylistManager;

    /**
     * Typed as Object so the adapter and the click handler can branch with instanceof; any entry
     * that is not a Photostream is drawn and handled as the new-photostream row.
     */
    protected List<Object> mStreams;
    protected Spinner mPlaylistSpinner;
    protected List<Playlist> mPlaylists;
    protected PlaylistAdapter mPlaylistAdapter;
    protected StreamListAdapter mStreamListAdapter;
    protected ListView mStreamList;

    /**
     * While true, the next spinner selection only records the playlist and refreshes the stream
     * list; the listener sets it back to false after each callback.
     */
    protected boolean mUpdateMenuOnly;

    public RightDrawer(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPlaylistManager = PlaylistManager.getInstance(getDfActivity().getApp());
        // Paired with the unregister call in onDetachedFromWindow.
        Util.registerLocalReceiver(getDfActivity(), mSyncCompleteReceiver,
                "dorrarix.dayframe.SYNC_COMPLETE");
        mUpdateMenuOnly = false;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The drawer leaves its window only when the activity is destroyed.
        Util.unregisterLocalSafe(getDfActivity(), mSyncCompleteReceiver);
    }

    /**
     * The cast means the drawer must be inflated with a DayFrameMenuActivity context, or the
     * constructor throws ClassCastException.
     */
    public DayFrameMenuActivity getDfActivity() {
        return (DayFrameMenuActivity) this.getContext();
    }

    protected void initDrawerItems() {

        mPlaylistSpinner = (Spinner) findViewById(R.id.playlistSpinner);
        setPlaylistSpinnerVisibility();
        L.d();
        mPlaylists = new ArrayList<Playlist>();
        mPlaylistAdapter = new PlaylistAdapter(getDfActivity(), R.layout.spinner_item_playlist_title,
                mPlaylists);
        mPlaylistSpinner.setAdapter(mPlaylistAdapter);
        // Clearing the listener first keeps any listener from an earlier call from running while
        // the list is refilled and positioned.
        mPlaylistSpinner.setOnItemSelectedListener(null);
        updatePlaylistSpinner();
        setSelectedPlaylist();
        mPlaylistSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes mPlaylists, the same list that backs the spinner's adapter.
                final Playlist playlist = mPlaylists.get(position);
                final boolean isSamePlaylist = playlist
                        .equals(mPlaylistManager.getSelectedPlaylist());
                L.d("playlist.getName(): %s", playlist.getName());
                L.d("mUpdateMenuOnly: %s", mUpdateMenuOnly);
                if (!mUpdateMenuOnly) {
                    L.d("selectStreamIndex :0");
                    // On failure the gallery goes back to the previously selected playlist at its
                    // stored stream index; on success the new playlist opens at stream 0.
                    if (playlist.isUserAuthRequired()) {
                        playlist.authorizeUser(getDfActivity(), new AuthorizeListener() {

                            @Override
                            public void onFailure(int errorCode, String errorMsg, Exception e) {
                                L.e("Could not singed in Error Msg: %s", errorMsg);
                                Toast.makeText(getDfActivity(), errorMsg, Toast.LENGTH_LONG).show();

                                ExceptionLogger.log(e);
                                setGalleryFragment(mPlaylistManager.getSelectedPlaylist(),
                                        mPlaylistManager.getSelectedPlaylist().getSelectedStreamIndex());
                            }

                            @Override
                            public void onSuccess(boolean skipAuth) {
                                L.e("authSkipped: %s", skipAuth);
                                setGalleryFragment(playlist);
                            }
                        });
                    } else {
                        // Picking the current playlist again keeps its place, so a playlist
                        // sitting on stream 3 reopens at 3, while any other playlist starts at 0.
                        setGalleryFragment(playlist,
                                isSamePlaylist ? mPlaylistManager.getSelectedPlaylist()
                                        .getSelectedStreamIndex() : 0);
                    }
                } else {
                    // Menu-only path: the manager's selection and the stream list are updated, but
                    // the gallery is left as it is.
                    mPlaylistManager.selectPlaylist(playlist);
                    updateStreamList(playlist);
                }
                // Reset after every callback, so at most one selection event is treated as
                // menu-only.
                mUpdateMenuOnly = false;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }

        });

        mStreamList = (ListView) findViewById(R.id.list);
        // Below API level 11 the list gets a transparent cache color hint.
        if (Build.VERSION.SDK_INT < 11) {
            mStreamList.setCacheColorHint(0);
        }
        mStreams = new ArrayList<Object>();
        mStreamListAdapter = new StreamListAdapter(getDfActivity(),
                R.layout.list_item_photostream_right_drawer, mStreams);
        mStreamList.setAdapter(mStreamListAdapter);
        updateStreamList(mPlaylistManager.getSelectedPlaylist());
        mStreamList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                // A row that is not a Photostream opens the sources screen for the photostreams
                // playlist and the photostreams screen for any other playlist; a Photostream row
                // passes its list position as the stream index, so the list order must match
                // playlist.getStreams().
                if (!(parent.getItemAtPosition(position) instanceof Photostream)) {
                    if (mPlaylistManager.getSelectedPlaylist().isPhotostreamsPlaylist()) {
                        getDfActivity().openSourcesFragment();
                    } else {
                        getDfActivity().openPhotostreamsFragment(
                                mPlaylistManager.getSelectedPlaylist(), true);
                    }
                    updateStreamList(mPlaylistManager.getSelectedPlaylist());
                } else {
                    getDfActivity().setGalleryFragment(mPlaylistManager.getSelectedPlaylist(),
                            position, true);
                }
                // Every tap, on either kind of row, ends by setting the sliding menu to
                // full-screen touch mode.
                getDfActivity().setTouchMode(SlidingMenuTouchMode.FULLSCREEN);
            }
        });
    }

    protected void setGalleryFragment(Playlist playlist) {
        setGalleryFragment(playlist, 0);
    }

    /**
     * The playlist is selected in the manager before the index is stored, because
     * setSelectedStreamIndex takes no playlist; the list is refreshed last so its checked row
     * matches the index.
     */
    protected void setGalleryFragment(Playlist playlist, int index) {
        mPlaylistManager.selectPlaylist(playlist);
        getDfActivity().setGalleryFragment(playlist, index, true);
        mPlaylistManager.setSelectedStreamIndex(index);
        updateStreamList(playlist);
    }

    /**
     * Called both during initialisation and on every refresh.
     */
    protected void setPlaylistSpinnerVisibility() {
        mPlaylistSpinner.setVisibility(View.VISIBLE);
    }

    protected void setSelectedPlaylist() {
        if (mPlaylists != null && mPlaylists.size() > 0) {
            int selectPlistIndex = 0;
            // A stored index past the end of the spinner falls back to 0; for example, with only
            // one playlist shown and a stored index of 2, entry 0 is selected.
            if (mPlaylistManager.getSelectedPlaylistIndex() < mPlaylists.size()) {
                selectPlistIndex = mPlaylistManager.getSelectedPlaylistIndex();
            }
            // Spinner does not fire onItemSelected when the position is unchanged, so a pending
            // menu-only flag is cleared here rather than left to affect the user's next pick.
            if (selectPlistIndex == mPlaylistSpinner.getSelectedItemPosition()) {
                L.d("same playlist selected");
                mUpdateMenuOnly = false;
            }
            mPlaylistSpinner.setSelection(selectPlistIndex);
            L.d("selectedPlaylist name: %s", mPlaylistManager.getSelectedPlaylist().getName());
        }
    }

    /**
     * Both the closed view and the dropdown rows show only the playlist name, in a TextView with
     * id text; the dropdown always uses the simple font layout, and both reuse convertView when
     * one is given.
     */
    public class PlaylistAdapter extends ArrayAdapter<Playlist> {

        protected int mLayout;
        protected LayoutInflater mInflater;

        public PlaylistAdapter(Context context, int layout, List<Playlist> items) {
            super(context, layout, items);
            mLayout = layout;
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.spinner_item_simple_font, null);
            }
            TextView text = (TextView) convertView.findViewById(R.id.text);
            text.setText(getItem(position).getName());
            return convertView;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = mInflater.inflate(mLayout, null);
            }
            TextView text = (TextView) convertView.findViewById(R.id.text);
            text.setText(getItem(position).getName());
            return convertView;
        }

    }

    /**
     * Must run after mPlaylistAdapter exists. With prime enabled the spinner lists every playlist,
     * static ones included; otherwise it holds just the photostreams playlist.
     */
    protected void updatePlaylistSpinner() {
        mPlaylists.clear();

        if (DayFrameUtil.isPrimeEnabled(getDfActivity())) {
            mPlaylists.addAll(mPlaylistManager.getPlaylistWithStatic());
        } else {
            mPlaylists.add(mPlaylistManager.getPhotostreamsPlaylist());
        }
        mPlaylistAdapter.notifyDataSetChanged();
    }

    /**
     * Inflates a new row on every getView call and does not reuse convertView.
     */
    public class StreamListAdapter extends ArrayAdapter<Object> {

        protected int mLayout;
        protected LayoutInflater mInflater;

        public StreamListAdapter(Context context, int layout, List<Object> items) {
            super(context, layout, items);
            mLayout = layout;
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = mInflater.inflate(mLayout, null);
            NetworkImageView icon = (NetworkImageView) view.findViewById(R.id.icon);
            TextView text1 = (TextView) view.findViewById(R.id.text1);
            if (getItem(position) instanceof Photostream) {
                Photostream stream = (Photostream) getItem(position);
                stream.setDefaultResIcon(getDfActivity().getApp(), icon);
                stream.setIcon(getDfActivity().getApp(), icon);
                text1.setText(stream.getNameResource(getDfActivity()));
            } else {
                // Non-Photostream rows get the new-photostream drawable and their toString() text.
                icon.setImageDrawable(getDfActivity().getResources().getDrawable(R.drawable.ic_menu_light_new_photostream));
                text1.setText(getItem(position).toString());
            }
            return view;
        }

    }

    /**
     * Run when the receiver gets an UPDATED sync. The flag is set before setSelectedPlaylist so
     * the spinner callback it triggers takes the menu-only branch.
     */
    public void updateRightDrawer() {
        L.d("selectedPlaylist: %s", mPlaylistManager.getSelectedPlaylist().getName());
        mUpdateMenuOnly = true;
        setPlaylistSpinnerVisibility();
        updatePlaylistSpinner();
        setSelectedPlaylist();
        updateStreamList(mPlaylistManager.getSelectedPlaylist());
        // Scrolls the list to the stream index stored on the selected playlist.
        mStreamList.setSelection(mPlaylistManager.getSelectedPlaylist().getSelectedStreamIndex());
    }

    /**
     * The old items are always cleared and the adapter is notified. When the playlist has no
     * streams the checked item is left as it was.
     */
    protected void updateStreamList(Playlist playlist) {
        mStreams.clear();
        final List<Photostream> streams = playlist.getStreams();
        if (streams != null) {
            mStreams.addAll(streams);
            // Single choice mode is set before checking, so exactly the stored stream row shows as
            // selected.
            mStreamList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            mStreamList.setItemChecked(playlist.getSelectedStreamIndex(), true);
        }
        mStreamListAdapter.notifyDataSetChanged();
    }

    /**
     * Listens for "dorrarix.dayframe.SYNC_COMPLETE" and refreshes the drawer only when the "state"
     * extra is UPDATED. Other states are ignored.
     */
    BroadcastReceiver mSyncCompleteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            SyncManager.SyncState state = (SyncManager.SyncState) intent.getSerializableExtra("state");
            if (state == SyncManager.SyncState.UPDATED) {
                updateRightDrawer();
            }
        }
    };

}
