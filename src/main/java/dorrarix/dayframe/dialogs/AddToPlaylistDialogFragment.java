/*
 * Lets the user put one photostream into, or take it out of, the editable playlists other than
 * mPlaylist, or create a new playlist that holds it. onCreateDialog gets the PlaylistManager
 * singleton, inflates the list and calls setAdapter. setAdapter builds the rows with a create-new
 * entry at the top and preselects every shown playlist that already has the photostream. Checkbox
 * changes only edit mSelectedPlaylist. Nothing is written until OK, which adds the photostream to
 * newly selected playlists and removes it from unselected ones. The create-new row opens a
 * PlaylistSettingDialog whose save path adds the playlist and the photostream together, and both
 * paths notify the optional listener and dismiss.
 */
package dorrarix.dayframe.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import dorrarix.dayframe.R;
import dorrarix.dayframe.managers.PlaylistManager;
import dorrarix.dayframe.model.Playlist;
import dorrarix.dayframe.model.photostreams.Photostream;
import dorrarix.dayframe.util.DayFrameUtil;
import dorrarix.photos.PhotoApp;
import dorrarix.ui.dialog.BaseDialogFragment;
import dorrarix.util.L;

import java.util.ArrayList;
import java.util.List;

/**
 * Dialog to add the photo to some playlist except
 * the one currently viewing.
 *
 */
public class AddToPlaylistDialogFragment extends BaseDialogFragment {

	/**
	 * Row position of the create-new entry. setAdapter inserts it at this index, so each playlist
	 * row sits one position after its place in the filtered playlist list.
	 */
	public static final int IDX_CREATE_NEW_PLAYLIST = 0;

	protected ListView mPhotostreamsList;
	/**
	 * Playlists the photostream should end up in. setAdapter seeds it with those already holding
	 * it, the checkboxes change it, and the OK handler reads it. It stays null when the
	 * no-argument constructor was used.
	 */
	protected List<Playlist> mSelectedPlaylist;

	/** The photo for adding */
	protected Photostream mPhotostream;
	/**
	 * Playlist left out of the list and of the OK handler's changes; null leaves none out.
	 */
	protected Playlist mPlaylist;

	/**
	 * Assigned in onCreateDialog, so setAdapter and createNewPlaylist rely on onCreateDialog
	 * having run first.
	 */
	protected PlaylistManager mPlaylistManager;
	protected OnAddToPlaylistListener mListener;

	public interface OnAddToPlaylistListener {
		void onAddedToPlaylist();
	}

	public AddToPlaylistDialogFragment(Playlist playlist, Photostream photostream) {
		this(playlist, photostream, null);
	}

	public AddToPlaylistDialogFragment(Playlist playlist, Photostream photostream, OnAddToPlaylistListener listener) {
		mPlaylist = playlist;
		mPhotostream = photostream;
		mListener = listener;
		mSelectedPlaylist = new ArrayList();
	}

	/**
	 * Used by the framework to re-create the dialog; without its photostream it closes at once.
	 */
	public AddToPlaylistDialogFragment() {
		super();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only the no-argument constructor leaves mPhotostream null, and the dialog has nothing to
		// act on then, so it closes itself.
		if (mPhotostream == null) {
			dismiss();
		}
	}

	protected void createNewPlaylist(final Photostream photostream) {
		final PlaylistSettingDialog newPlaylistDialog =
				new PlaylistSettingDialog(
						getActivity(),
						mPlaylistManager,
						getString(R.string.new_playlist),
						getString(R.string.save),
						getString(R.string.cancel),
						new PlaylistSettingDialog.OnClickListener() {

					@Override
					public void onClick(final DialogInterface dialogInterface, final Playlist playlist) {
						// Registers the new playlist first, then puts the photostream at index 0
						// of its stream list.
						mPlaylistManager.add(playlist);
						L.d("photostreamKey: %s", photostream.getKey());
						mPlaylistManager.addStream(playlist, photostream, 0);

						// Closes the settings dialog and then this fragment, so one save takes
						// both off screen.
						dialogInterface.dismiss();
						if (mListener != null) {
							mListener.onAddedToPlaylist();
						}
						dismiss();
					}
				},
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						// Cancelling the new playlist also closes this fragment, and the listener
						// is not notified.
						dialog.dismiss();
						dismiss();
					}
				});
		DayFrameUtil.showDialog(getActivity(), newPlaylistDialog);
	}

	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState) {
		mPlaylistManager =
				PlaylistManager.getInstance((PhotoApp) getActivity().getApplication());

		final LayoutInflater li = getActivity().getLayoutInflater();
		final View view = li.inflate(R.layout.dialog_add_to_playlist, null);
		mPhotostreamsList = (ListView) view.findViewById(R.id.all_photostream_list);

		setAdapter();

		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setView(view)
				.setTitle(R.string.add_to_playlist)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						final List<Playlist> playlists =
								mPlaylistManager.getPlaylistsWithoutPhotostreams();

						for (final Playlist playlist : playlists) {
							// Same filter as setAdapter, so only playlists that had rows are
							// touched; the excluded and non-editable playlists keep their streams
							// as they are.
							if (playlist.canEditStreamlist() && (mPlaylist==null || !mPlaylist.equals(playlist))) {
								if (mSelectedPlaylist.contains(playlist)) {
									// Skips playlists that already hold the photostream, so
									// pressing OK with no changes adds nothing twice.
									if (!playlist.hasStream(mPhotostream)) {
										mPlaylistManager.addStream(playlist, mPhotostream,  0);
									}
								} else {
									// An unchecked row means the photostream should not be in that
									// playlist, so removeStream is called for each one, whether or
									// not it held the photostream.
									mPlaylistManager.removeStream(playlist, mPhotostream);
								}
							}
						}

						// The listener is notified even when no playlist changed.
						if (mListener != null) {
							mListener.onAddedToPlaylist();
						}
						dismiss();
					}
				})
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						dismiss();
					}
				});

		return createCancellableDialog(builder);
	}

	protected void setAdapter() {
		// items and added run in parallel: added[i] says whether items[i] already holds the
		// photostream.
		final List<Object> items = new ArrayList();
		final List<Boolean> added = new ArrayList();
		final List<Playlist> playlists =
				mPlaylistManager.getPlaylistsWithoutPhotostreams();

		for (Playlist playlist : playlists) {
			if (playlist.canEditStreamlist() && (mPlaylist==null || !mPlaylist.equals(playlist))) {
				items.add(playlist);
				added.add(playlist.hasStream(mPhotostream));

				// Seeds the selection so these rows start checked; the contains check stops a
				// playlist from being added twice if setAdapter runs again.
				if (playlist.hasStream(mPhotostream)) {
					if (!mSelectedPlaylist.contains(playlist)) {
						mSelectedPlaylist.add(playlist);
					}
				}
			}
		}

		// Inserting at 0 shifts every playlist down one; for example, three eligible playlists
		// become positions 1 to 3, with the label at 0 and a null at index 0 of added.
		items.add(IDX_CREATE_NEW_PLAYLIST, getString(R.string.create_new_playlist));
		added.add(IDX_CREATE_NEW_PLAYLIST, null);

		final AllPlaylistAdapter allAdapter =
				new AllPlaylistAdapter(getActivity(),
				R.layout.list_item_select_playlist,
				items,
				added);
		mPhotostreamsList.setAdapter(allAdapter);
	}

	public class AllPlaylistAdapter extends ArrayAdapter<Object> {

		private Context mContext;
		private List<Object> mItems;
		private List<Boolean> mAdded;
		private int mLayout;

		public AllPlaylistAdapter(final Context context, final int textViewResourceId, final List<Object> arrayItems, final List<Boolean> added) {
			super(context, textViewResourceId, arrayItems);
			mContext = context;
			mLayout = textViewResourceId;
			mItems = arrayItems;
			mAdded = added;
		}

		protected Boolean getChecked(final int position) {
			return (position==IDX_CREATE_NEW_PLAYLIST) ? null : mAdded.get(position);
		}

		protected String getLabelRes(final int position) {
			final Object res = mItems.get(position);
			// Position 0 holds a String and every other position holds a Playlist, so the cast is
			// only made past position 0.
			return (position==IDX_CREATE_NEW_PLAYLIST) ? String.valueOf(res) : ((Playlist) res).getName();
		}

		protected Playlist getPlaylist(final int position) {
			return (position==IDX_CREATE_NEW_PLAYLIST) ? null : (Playlist) mItems.get(position);
		}

		@Override
		public View getView(final int position, View convertView, final ViewGroup parent) {
			if (convertView == null) {
				final LayoutInflater li = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = li.inflate(mLayout, null);
			}

			((TextView) convertView.findViewById(R.id.name)).setText(getLabelRes(position));
			final CheckBox check = ((CheckBox) convertView.findViewById(R.id.check));
			check.setVisibility(position==IDX_CREATE_NEW_PLAYLIST ? View.INVISIBLE : View.VISIBLE);
			// Detaches any listener left on this recycled view before setChecked, so restoring the
			// state does not edit mSelectedPlaylist for the playlist of an earlier row.
			check.setOnCheckedChangeListener(null);

			final Playlist playlist = getPlaylist(position);

			// For position 0 the playlist is null, and mSelectedPlaylist never receives null, so
			// the hidden checkbox stays unchecked.
			check.setChecked(mSelectedPlaylist.contains(playlist));
			check.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
					L.d("isPlaylistNull: %s, isPhotostreamNull: %s, isChecked: %s",
							playlist==null,
							mPhotostream==null,
							isChecked);

					// Guards the create-new row and a fragment re-created without a photostream.
					if (playlist == null || mPhotostream == null) {
						return;
					}

					if (isChecked) {
						// Only the pending selection changes here; the playlists themselves change
						// when OK is pressed.
						mSelectedPlaylist.add(playlist);
					} else {
						mSelectedPlaylist.remove(playlist);
					}
				}
			});

			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(final View view) {
					if (position == IDX_CREATE_NEW_PLAYLIST) {
						createNewPlaylist(mPhotostream);
					} else {
						// Toggling the checkbox fires its listener, so a tap anywhere on the row
						// updates mSelectedPlaylist.
						check.setChecked(!check.isChecked());
					}
				}
			});

			return convertView;
		}

	}

}
