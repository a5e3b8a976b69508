/*
 * Fragment version of the playlist picker. onCreateDialog inflates the list layout, fills it
 * through setPlaylistAdapter, and wraps it in an AlertDialog with a title and a cancel button,
 * handed to createCancellableDialog. The list holds a create-new label at index 0 followed by
 * playlists without photostreams. A row tap calls the listener and dismisses the fragment.
 */
package dorrarix.dayframe.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import dorrarix.dayframe.R;
import dorrarix.dayframe.managers.PlaylistManager;
import dorrarix.dayframe.model.Playlist;
import dorrarix.photos.PhotoApp;
import dorrarix.ui.dialog.BaseDialogFragment;

import java.util.ArrayList;
import java.util.List;

public class SelectPlaylistDialogFragment extends BaseDialogFragment
{
	public static final int IDX_CREATE_NEW_PLAYLIST = 0;

	public static interface OnSelectPlaylistListener
	{ public void onPlaylistSelected(Playlist model);
		public void onCreateNewPlaylist();
	}
	
	protected OnSelectPlaylistListener mOnSelectPlaylistListener;
	
	protected ListView mPlaylistView;
	
	public SelectPlaylistDialogFragment(OnSelectPlaylistListener listener)
	{
		super();
		mOnSelectPlaylistListener = listener;
	}

	/**
	 * Android recreates fragments through the no-argument constructor, which leaves the listener
	 * null, so rows in a recreated fragment only dismiss it.
	 */
	public SelectPlaylistDialogFragment()
	{
		super();
	}


	@Override
	@NonNull
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_select_playlist, null);
		mPlaylistView = (ListView)view.findViewById(R.id.playlistList);
		// Runs after mPlaylistView is assigned, which setPlaylistAdapter needs; it also needs
		// getActivity() to be non-null.
		this.setPlaylistAdapter();
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(getString(R.string.select_playlist))
			   .setView(view)
			   .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
		       { @Override
		         public void onClick(DialogInterface dialog, int which)
		         { dismiss();
		   }}   );
		return createCancellableDialog(builder);
	}

	
	protected void setPlaylistAdapter()
	{
		// The application object must be a PhotoApp for this cast.
		List<Playlist> playlists = PlaylistManager.getInstance((PhotoApp)getActivity().getApplicationContext()).getPlaylistsWithoutPhotostreams();
		List<Object> model = new ArrayList<Object>();
	
		// add the "create new playlist" playlist to the list
		model.add(IDX_CREATE_NEW_PLAYLIST, getString(R.string.create_new_playlist));
		// Index 0 already holds the label, so playlist i lands at position i + 1; with one
		// playlist P the list is [label, P].
		for (Playlist playlist : playlists) { model.add(playlist); }
		PlaylistAdapter adapter = new PlaylistAdapter(getActivity(),R.layout.list_item_select_playlist, model);
		mPlaylistView.setAdapter(adapter);
	}


	public class PlaylistAdapter extends ArrayAdapter<Object>
	{

		protected LayoutInflater mmInflater;

		protected int mmLayout;

		public PlaylistAdapter(final Context context, final int resource, final List<Object> objects)
		{
			super(context, resource, objects);
			mmLayout = resource;
			mmInflater = LayoutInflater.from(context);
		}

		protected String getLabelRes(int position)
		{
			// the first item is a String, the rest are playlists
			Object item = getItem(position);
			// Only position 0 is read as text; every later item is cast to Playlist.
			return (position == 0) ? String.valueOf(item) : ((Playlist) item).getName();
		}

		protected Playlist getPlaylist(int position)
		{ return (position == IDX_CREATE_NEW_PLAYLIST) ? null : (Playlist) getItem(position); }

		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			// A recycled row is reused as is, so its text, checkbox visibility and click listener
			// are all set again here for the new position.
			if (convertView == null) { convertView = mmInflater.inflate(mmLayout, null); }
			((TextView) convertView.findViewById(R.id.name)).setText(getLabelRes(position));
			((CheckBox)convertView.findViewById(R.id.check)).setVisibility(View.INVISIBLE);

			convertView.setOnClickListener(new View.OnClickListener()
			{ @Override
			  public void onClick(View v)
			  {
				// The create-new row never reaches onPlaylistSelected, and other rows pass only
				// Playlist items, checked with instanceof.
				if (position == IDX_CREATE_NEW_PLAYLIST)
				{  // callback to create a new playlist
					if (mOnSelectPlaylistListener != null)
					{ mOnSelectPlaylistListener.onCreateNewPlaylist(); }
				}
				// callback to select the playlist
				else
				{ if (mOnSelectPlaylistListener != null)
				  {Object obj = getItem(position);
				    if (obj instanceof Playlist) { mOnSelectPlaylistListener.onPlaylistSelected((Playlist) obj); } }
				}
				// Dismisses on every tap, even when no listener is set.
				dismiss();
			}});
			return convertView;
		}


	}

}
