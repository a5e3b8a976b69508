/*
 * Runs the right-hand side drawer, which shows a spinner of playlists above a list of the selected
 * playlist's photostreams, kept in step with the shared PlaylistManager. onCreateView inflates the
 * view and onActivityCreated wires it, because initSideMenuItems needs the manager. Picking a
 * playlist selects it and asks the hosting DayFrameMenuActivity for a gallery, authorising the
 * user first where the playlist requires it. Picking a stream opens the gallery at that stream. A
 * local sync-complete broadcast, received between onStart and onStop, rebuilds both lists with
 * mUpdateMenuOnly set, so the spinner callback this triggers refreshes the menu without opening a
 * gallery.
 */
package dorrarix.dayframe.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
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
import dorrarix.photos.PhotoApp;
import dorrarix.photos.callback.AuthorizeListener;
import dorrarix.ui.slidemenu.SlidingMenuTouchMode;
import dorrarix.util.ExceptionLogger;
import dorrarix.util.L;
import dorrarix.util.Util;

import com.android.volley.toolbox.NetworkImageView;

import java.util.ArrayList;
import java.util.List;

public class SlidingRightMenuFragment extends Fragment {

    protected View mSlidingRightMenu;
    protected ListView mStreamList;
    /**
     * Typed as Object so the adapter can also draw non-Photostream entries, which it shows with
     * the new-photostream icon and their toString text.
     */
    protected List<Object> mStreams;
    protected StreamListAdapter mStreamListAdapter;
    protected Spinner mPlaylistSpinner;
    protected List<Playlist> mPlaylists;
    protected PlaylistAdapter mPlaylistAdapter;
    protected PlaylistManager mPlaylistManager;
    /**
     * When true, the next spinner selection only updates the manager and the stream list. Every
     * selection callback resets it to false.
     */
    protected boolean mUpdateMenuOnly;

    /**
     * convenience method for casting the activity to DayFrameMenuActivity
     */
    public DayFrameMenuActivity getDfActivity() {
        return (DayFrameMenuActivity) getActivity();
    }

    protected void initSideMenuItems(View v) {
        //layout
        mPlaylistSpinner = (Spinner) v.findViewById(R.id.playlistSpinner);
        setPlaylistSpinnerVisibility();

        // set the adapter for the playlist spinner
        L.d();
        mPlaylists = new ArrayList<Playlist>();
        mPlaylistAdapter = new PlaylistAdapter(getActivity(), R.layout.spinner_item_playlist_title, mPlaylists);
        mPlaylistSpinner.setAdapter(mPlaylistAdapter);

        // removed listener before filling in the spinner
        mPlaylistSpinner.setOnItemSelectedListener(null);
        updatePlaylistSpinner();
        setSelectedPlaylist();

        mPlaylistSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapter, final View v, final int position, long arg3) {

                // position indexes mPlaylists, which backs mPlaylistAdapter, so the spinner and
                // this list share one order.
                final Playlist playlist = mPlaylists.get(position);
                // True when the chosen playlist equals the manager's current one. It is used below
                // to keep that playlist's stored stream index instead of starting at 0.
                final boolean playlistPositionChanged = playlist.equals(mPlaylistManager.getSelectedPlaylist());

                L.d("playlist: %s", playlist.getName(), new Object[0]);
                L.d("mUpdateMenuOnly: %s", mUpdateMenuOnly);
                if (!mUpdateMenuOnly) {
                    L.d("selectStreamIndex :0");
                    if (playlist.isUserAuthRequired()) {
                        playlist.authorizeUser(getActivity(), new AuthorizeListener() {
                            @Override
                            public void onFailure(int responseCode, String msg, Exception e) {
                                // On failure the message is shown as a toast and logged, and the
                                // gallery is reopened on the manager's current playlist and
                                // stream, so the manager's selection does not move to the new
                                // choice.
                                L.e("Count not singed in Error Msg: %s", msg, new Object[0]);
                                Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
                                ExceptionLogger.log(e);
                                //stay on the current playlist
                                setGalleryFragment(mPlaylistManager.getSelectedPlaylist(), mPlaylistManager.getSelectedPlaylist().getSelectedStreamIndex());
                            }

                            @Override
                            public void onSuccess(boolean authSkipped) {
                                L.e("authSkipped: %s", authSkipped);
                                // Success, including a skipped authorisation, opens the chosen
                                // playlist at stream 0 through the one-argument overload.
                                setGalleryFragment(playlist);
                            }
                        });
                    } else {
                        //when switching different playlist reset the index to zero
                        int selectStreamIndex = playlistPositionChanged ? mPlaylistManager.getSelectedPlaylist()
                                .getSelectedStreamIndex() : 0;
                        // Example: reselecting the current playlist whose stored index is 2 opens
                        // it at 2, while any other playlist opens at 0.
                        setGalleryFragment(playlist, selectStreamIndex);
                    }
                } else {
                    // only update the side menu, without opening a gallery fragment
                    mPlaylistManager.selectPlaylist(playlist);
                    // Menu-only mode, entered through updateRightSideMenuList: the manager's
                    // selection follows the spinner and the list is rebuilt, but no gallery is
                    // opened.
                    updateStreamList(playlist);
                }
                // Cleared after every callback, so the flag affects only the one selection that a
                // refresh triggers.
                mUpdateMenuOnly = false;
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });// end listener

        mStreamList = (ListView) v.findViewById(R.id.list);

        /* turn off transparency (by setting cacheColorHint=0)
         * on pre-Honeycomb devices
         */
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            mStreamList.setCacheColorHint(0);
        }

        mStreams = new ArrayList<Object>();
        mStreamListAdapter = new StreamListAdapter(getActivity(), R.layout.list_item_photostream_right_drawer, mStreams);
        mStreamList.setAdapter(mStreamListAdapter);
        // The first fill uses the manager's selected playlist, which setSelectedPlaylist has just
        // matched in the spinner.
        updateStreamList(mPlaylistManager.getSelectedPlaylist());

        mStreamList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                if (adapterView.getItemAtPosition(position) instanceof Photostream) {
                    // mStreams may leave out the selected photostream, so the list position is
                    // mapped back to an index in the manager's full stream list. Example: streams
                    // A, B, C with B hidden show A, C, and clicking C (position 1) gives index 2.
                    // If no stream matches, the index ends equal to the list size.
                    int streamIndex = 0;

                    List<Photostream> photostreams = mPlaylistManager.getSelectedPhotostreams(getActivity());
                    for (Photostream photostream : photostreams) {
                        if (mStreams.get(position).equals(photostream)) {
                            break;
                        }
                        streamIndex++;
                    }
                    getDfActivity().setGalleryFragment(mPlaylistManager.getSelectedPlaylist(), streamIndex, true);
                } else {
                    // Any other item opens the sources screen for the photostreams playlist, or
                    // the photostreams screen for any other playlist, and then rebuilds the list.
                    if(mPlaylistManager.getSelectedPlaylist().isPhotostreamsPlaylist()){
                        getDfActivity().openSourcesFragment();
                    } else {

                        getDfActivity().openPhotostreamsFragment(mPlaylistManager.getSelectedPlaylist(),true);
                    }

                    // refresh the stream list
                    updateStreamList(mPlaylistManager.getSelectedPlaylist());
                }

                // Every click, on a stream or not, ends by switching the activity's sliding menu
                // to full-screen touch mode.
                getDfActivity().setTouchMode(SlidingMenuTouchMode.FULLSCREEN);

            }
        });// end streamlist listener
    }// end init side menu items

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The manager is fetched from the application, which must be a PhotoApp. It is needed
        // before initSideMenuItems, which reads it throughout.
        mPlaylistManager = PlaylistManager.getInstance((PhotoApp) getActivity().getApplication());

        // mSlidingRightMenu was set in onCreateView, which the fragment lifecycle runs before
        // onActivityCreated.
        initSideMenuItems(mSlidingRightMenu);

        // flag used to set the playlist spinner and update sidemenu without
        // recreating a new gallery fragment
        mUpdateMenuOnly = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated with no parent, so the layout's root params are not resolved against a
        // container.
        mSlidingRightMenu = inflater.inflate(
                R.layout.fragment_side_drawer_right, null);

        return mSlidingRightMenu;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The receiver is registered in onStart and unregistered in onStop.
        Util.registerLocalReceiver(getActivity(), mSyncCompleteReceiver, "dorrarix.dayframe.SYNC_COMPLETE");
    }

    @Override
    public void onStop() {
        super.onStop();
        // Pairs with the registration in onStart, so broadcasts reach the receiver only while the
        // fragment is started.
        Util.unregisterLocalSafe(getDfActivity(), mSyncCompleteReceiver);
    }

    protected void setGalleryFragment(Playlist playlist) {
        setGalleryFragment(playlist, 0);
    }

    protected void setGalleryFragment(Playlist playlist, int selectedStreamIndex) {
        // The manager is updated before the list is rebuilt, because updateStreamList reads the
        // manager's selected photostream to decide what to leave out.
        mPlaylistManager.selectPlaylist(playlist);
        getDfActivity().setGalleryFragment(playlist, selectedStreamIndex, true);
        mPlaylistManager.setSelectedStreamIndex(selectedStreamIndex);
        updateStreamList(playlist);
    }

    protected void setPlaylistSpinnerVisibility() {
        // The spinner is always made visible; no other visibility is chosen here.
        int playlistVisibility = View.VISIBLE;

        mPlaylistSpinner.setVisibility(playlistVisibility);
    }

    /**
     * select the latest selected playlist from the playlistManager. if its
     * index is out of range default to the first playlist
     */
    protected void setSelectedPlaylist() {
        if (mPlaylists != null && mPlaylists.size() > 0) {
            int selectedPlaylistIndex = 0;
            // A stored index past the end falls back to 0. For example, stored index 5 with 3
            // playlists selects the first one.
            if (mPlaylistManager.getSelectedPlaylistIndex() < mPlaylists.size()) {
                selectedPlaylistIndex = mPlaylistManager.getSelectedPlaylistIndex();
            }

            // check if we are selecting the same playlist
            if (selectedPlaylistIndex == mPlaylistSpinner.getSelectedItemPosition()) {
                L.d("same playlist selected");
                mUpdateMenuOnly = false;
            }

            mPlaylistSpinner.setSelection(selectedPlaylistIndex);
            L.d("selectedPlaylist name: %s", mPlaylistManager.getSelectedPlaylist().getName(), new Object[0]);
        }
    }

    protected void updatePlaylistSpinner() {
        mPlaylists.clear();
        // With prime enabled, every playlist from getPlaylistWithStatic is listed. Otherwise the
        // spinner holds only the photostreams playlist.
        if (DayFrameUtil.isPrimeEnabled(getActivity())) {
            mPlaylists.addAll(mPlaylistManager.getPlaylistWithStatic());
        } else {
            mPlaylists.add(mPlaylistManager.getPhotostreamsPlaylist());
        }

        mPlaylistAdapter.notifyDataSetChanged();
    }

    /**
     * Shows each playlist's name, using the layout passed in for the closed spinner and a fixed
     * simple-font layout for the drop-down rows. A recycled convertView is reused instead of
     * inflating a new one.
     */
    public class PlaylistAdapter extends ArrayAdapter<Playlist> {

        protected int mLayout;
        protected LayoutInflater mInflater;

        public PlaylistAdapter(Context context, int layout, List<Playlist> objects) {
            super(context, layout, objects);
            mLayout = layout;
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {

            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.spinner_item_simple_font, null);
            }
            TextView textView = (TextView) convertView.findViewById(R.id.text);
            textView.setText(getItem(position).getName());

            return convertView;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            if (convertView == null) {
                convertView = mInflater.inflate(mLayout, null);
            }

            TextView textView = (TextView) convertView.findViewById(R.id.text);
            textView.setText(getItem(position).getName());

            return convertView;
        }
    }

    /**
     * Draws a stream row from the layout passed in, with an icon and a label. A recycled
     * convertView is reused when the list supplies one.
     */
    public class StreamListAdapter extends ArrayAdapter<Object> {
        protected int mLayout;
        protected LayoutInflater mInflater;

        public StreamListAdapter(Context context, int resource, List<Object> objects) {
            super(context, resource, objects);
            mLayout = resource;
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = mInflater.inflate(mLayout, null);
            }
            NetworkImageView icon = (NetworkImageView) convertView.findViewById(R.id.icon);
            TextView textView = (TextView) convertView.findViewById(R.id.text1);

            if (getItem(position) instanceof Photostream) {
                Photostream photostream = (Photostream) getItem(position);
                // A Photostream supplies its own icon and name resources, resolved with the
                // adapter's context and the fragment's activity.
                icon.setImageDrawable(getResources().getDrawable(photostream.getIconResource(getContext())));
                textView.setText(photostream.getNameResource(getActivity()));
            } else {
                // Any other entry gets the new-photostream icon and its toString text.
                icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_menu_light_new_photostream));
                textView.setText(getItem(position).toString());
            }

            return convertView;
        }
    }

    /**
     * BroadCast receiver of local broadcasts
     */
    BroadcastReceiver mSyncCompleteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The sync state travels as the serializable extra "state". Only UPDATED refreshes the
            // menu; other states, or a missing extra, are ignored.
            SyncManager.SyncState state = (SyncManager.SyncState) intent.getSerializableExtra("state");

            if (state == SyncManager.SyncState.UPDATED) {
                updateRightSideMenuList();
            }
        }// end on receive for local broadcast
    };// end mSyncCompleteReceiver

    /**
     * refreshes the playlist spinner and the stream list
     */
    public void updateRightSideMenuList() {
        L.d("selectedPlaylist: %s", mPlaylistManager.getSelectedPlaylist().getName(), new Object[0]);
        // Set before the spinner is refilled and reselected, so the selection callback only syncs
        // the menu and does not open a gallery. setSelectedPlaylist clears it again when the
        // position does not change.
        mUpdateMenuOnly = true;
        setPlaylistSpinnerVisibility();
        updatePlaylistSpinner();
        setSelectedPlaylist();
        updateStreamList(mPlaylistManager.getSelectedPlaylist());
        // Scrolls the stream list to the selected playlist's stored stream index.
        mStreamList.setSelection(mPlaylistManager.getSelectedPlaylist().getSelectedStreamIndex());
    }

    protected void updateStreamList(Playlist playlist) {

        mStreams.clear();

        List<Photostream> streams = playlist.getStreams();

        // When the playlist has no streams, the list has already been cleared and the adapter is
        // notified of that.
        if (streams != null) {
            // When isConnectedToPlaylist is true, the manager's selected photostream is left out.
            // For example, streams A, B, C with B selected list A and C.
            if (new GalleryFragment().isConnectedToPlaylist()) {

                // exclude the selected photostream from overview list
                for (Photostream photostream : streams) {
                    if (!mPlaylistManager.getSelectedPhotostream().equals(photostream)) {
                        mStreams.add(photostream);
                    }
                }
            } else {
                mStreams.addAll(streams);
            }

            // Single-choice mode is set so that setItemChecked applies, and the row at the
            // playlist's stored stream index is then unchecked.
            mStreamList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            // uncheck the selected stream
            mStreamList.setItemChecked(playlist.getSelectedStreamIndex(), false);
        }

        mStreamListAdapter.notifyDataSetChanged();

    }
}// end SlidingRightMenuFragment
