/*
 * Shows either a list of playlists or the streams of one playlist, depending on the arguments read
 * in onCreate. Without a key, onCreateView adds a ListView, and onActivityCreated fills it from
 * PlaylistManager and adds the add action. With a key, a nested PhotostreamsFragment is placed in
 * this fragment's FrameLayout and receives the key and the dialog flag. Every add or delete ends
 * in onPlaylistUpdated, which rebuilds the activity's spinner adapter.
 */
package dorrarix.dayframe.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import dorrarix.dayframe.R;
import dorrarix.dayframe.activities.CoreDetailFragment;
import dorrarix.dayframe.dialogs.PlaylistSettingDialog;
import dorrarix.dayframe.managers.PlaylistManager;
import dorrarix.dayframe.model.Playlist;
import dorrarix.dayframe.util.DayFrameUtil;
import dorrarix.util.L;

import java.util.ArrayList;
import java.util.List;

/**
 * The playlists screen. Without arguments it lists the playlists: a tap opens a playlist, a long
 * tap offers to delete it, and the add button creates a new one (prime only). With a
 * "playlistKey" (and "showAddNewDialog"), or with "isCreateAlbumPlaylist" and "albumPlaylistKey",
 * it shows the streams of that playlist in a PhotostreamsFragment.
 */
public class PlaylistFragment extends CoreDetailFragment implements PhotostreamsFragment.OnPlaylistUpdateListener {
	public static final String TAG = PlaylistFragment.class.getSimpleName();

	protected PlaylistManager mPlaylistManager;
	protected FrameLayout mView;
	protected ListView mListView;
	protected ArrayAdapter<Playlist> mAdapter;
	protected List<Playlist> mPlaylists;
	protected String mPlaylistKey;
	protected boolean mShowAddNewDialog;

	public PlaylistFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle args = getArguments();
		if (args != null) {
			// The album flag takes precedence: when it is set, only albumPlaylistKey is read and
			// playlistKey is ignored. showAddNewDialog is read in both cases.
			if (args.getBoolean("isCreateAlbumPlaylist", false)) {
				mPlaylistKey = args.getString("albumPlaylistKey");
			} else {
				mPlaylistKey = args.getString("playlistKey");
			}
			mShowAddNewDialog = args.getBoolean("showAddNewDialog", false);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mView = new FrameLayout(getActivity());
		// showPlaylist replaces into R.id.fragment_layout through the child fragment manager, so
		// this id is the container it needs.
		mView.setId(R.id.fragment_layout);

		// The ListView exists only in list mode. initPlaylistList uses it and runs only when
		// mPlaylistKey is null.
		if (mPlaylistKey == null) {
			mListView = new ListView(getActivity());
			mView.addView(mListView);
		}

		return mView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		L.d();

		mPlaylistManager = PlaylistManager.getInstance(getDfActivity().getApp());

		if (mPlaylistKey != null) {
			// The child fragment is added only on a fresh start. After recreation, the child
			// fragment manager restores the earlier PhotostreamsFragment.
			if (savedInstanceState == null) {
				showPlaylist();
			}
		} else {
			initPlaylistList();
			setHasOptionsMenu(true);
			setActionbar();
		}
	}

	protected void initPlaylistList() {
		// A separate list backs the adapter. updatePlaylistList clears and refills this same
		// instance, so the adapter sees the change after notifyDataSetChanged.
		mPlaylists = new ArrayList<Playlist>(mPlaylistManager.getPlaylists());
		mAdapter = new ArrayAdapter<Playlist>(getActivity(), android.R.layout.simple_list_item_1, mPlaylists) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// simple_list_item_1 is a single TextView, and the playlist name is written over
				// the text the base adapter set.
				View view = super.getView(position, convertView, parent);
				((TextView) view).setText(getItem(position).getName());
				return view;
			}
		};
		mListView.setAdapter(mAdapter);

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				getDfActivity().openPhotostreamsFragment(mPlaylists.get(position), false);
			}
		});

		// The photostreams playlist can't be deleted.
		mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				final Playlist playlist = mPlaylists.get(position);
				if (playlist.isPhotostreamsPlaylist()) {
					// Returning false leaves the long tap unconsumed, and no dialog is shown.
					return false;
				}
				showDialog(getString(R.string.delete) + " " + playlist.getName() + "?", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The playlist is removed, the visible list is refreshed from the manager,
						// and then the activity's spinner is updated.
						mPlaylistManager.remove(playlist);
						updatePlaylistList();
						onPlaylistUpdated();
					}
				});
				return true;
			}
		});
	}

	/**
	 * Adding a playlist requires prime; otherwise the prompt to upgrade is shown.
	 */
	protected void onAddClick() {
		if (!DayFrameUtil.isPrimeEnabled(getActivity())) {
			DayFrameUtil.onPrimeAlertClick(getActivity(), TAG + "-add", getDfActivity().getIAPHelper());
			return;
		}

		PlaylistSettingDialog dialog = new PlaylistSettingDialog(getActivity(), mPlaylistManager,
				getString(R.string.new_playlist), getString(R.string.save), getString(R.string.cancel),
				new PlaylistSettingDialog.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, Playlist playlist) {
						// Both buttons clear mCurrDialog before the dialog is dismissed.
						mCurrDialog = null;
						mPlaylistManager.add(playlist);
						dialogInterface.dismiss();
						onPlaylistUpdated();
						// a new playlist opens with the dialog to add its streams
						getDfActivity().openPhotostreamsFragment(playlist, true);
					}
				}, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						mCurrDialog = null;
						dialogInterface.dismiss();
					}
				});
		showAlertDialog(dialog);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		MenuItem add = menu.add(Menu.NONE, R.id.add, Menu.NONE, R.string.new_playlist);
		add.setIcon(R.drawable.ic_content_add);
		// The add button stays in the action bar rather than in the overflow menu.
		MenuItemCompat.setShowAsAction(add, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.add) {
			onAddClick();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * The drawer's playlist list follows every change.
	 */
	@Override
	public void onPlaylistUpdated() {
		getDfActivity().setSpinnerAdapter();
	}

	@Override
	protected void setActionbar() {
		super.setActionbar();
		getDfActivity().setupActionbarFromFragment(getString(R.string.select_playlist), null, R.drawable.ic_menu_light_slideshow, false, false);
	}

	/**
	 * Shows the playlist's streams in a PhotostreamsFragment, handing on this fragment's arguments.
	 */
	protected void showPlaylist() {
		// Passes this fragment as the update listener, so changes made inside the streams screen
		// reach onPlaylistUpdated.
		PhotostreamsFragment photostreams = new PhotostreamsFragment(false, this);
		Bundle args = new Bundle();
		args.putString("playlistKey", mPlaylistKey);
		args.putBoolean("showAddNewDialog", mShowAddNewDialog);
		photostreams.setArguments(args);
		getChildFragmentManager().beginTransaction().replace(R.id.fragment_layout, photostreams).commit();
	}

	protected void updatePlaylistList() {
		// The list is refilled in place because the adapter holds a reference to this exact list.
		mPlaylists.clear();
		mPlaylists.addAll(mPlaylistManager.getPlaylists());
		mAdapter.notifyDataSetChanged();
	}
}
