/*
 * Shows a cancelable list whose first row offers to create a playlist and whose other rows are the
 * stored playlists without photostreams. Tapping a row reports the choice to the listener and
 * closes the dialog. onCreate inflates the layout, wires the cancel button, then fills the
 * ListView through setPlaylistAdapter. The adapter relies on the mixed list built there: a String
 * at index 0 and Playlist objects after it.
 */
package dorrarix.dayframe.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import dorrarix.dayframe.R;
import dorrarix.dayframe.managers.PlaylistManager;
import dorrarix.dayframe.model.Playlist;
import dorrarix.photos.PhotoApp;

import java.util.ArrayList;
import java.util.List;

@Deprecated
public class SelectPlaylistDialog extends Dialog {

	/**
	 * Position of the create-new row, the only non-Playlist item the adapter expects.
	 */
	public static final int IDX_CREATE_NEW_PLAYLIST = 0;
	
	public static interface OnSelectPlaylistListener {
		
		public void onPlaylistSelected(Playlist model);
		
		public void onCreateNewPlaylist();
	}
	
	/**
	 * May be null; rows then only dismiss the dialog.
	 */
	protected OnSelectPlaylistListener mOnSelectPlaylistListener;
	
	protected ListView mPlaylistView;
	
	public SelectPlaylistDialog(Context context, OnSelectPlaylistListener listener) {
		super(context);
		mOnSelectPlaylistListener = listener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.dialog_select_playlist);

		setTitle(getContext().getResources().getString(R.string.select_playlist));
		
		setCanceledOnTouchOutside(true);
		setCancelable(true);

		mPlaylistView = (ListView) findViewById(R.id.playlistList);
		
		Button cancelBtn = (Button) findViewById(R.id.cancelBtn);
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		// Must come after the findViewById above, because the adapter is set on mPlaylistView.
		setPlaylistAdapter();
		
	}	
	
	protected void setPlaylistAdapter() {
		
		// Requires the application object to be a PhotoApp; otherwise the cast fails.
		List<Playlist> playlists = PlaylistManager.getInstance((PhotoApp) getContext().getApplicationContext()).getPlaylistsWithoutPhotostreams();

		List<Object> model = new ArrayList<Object>();
		
		// add the "create new playlist" playlist to the list
		model.add(IDX_CREATE_NEW_PLAYLIST, getContext().getString(R.string.create_new_playlist));
		
		// With playlists A and B the model becomes [create-new label, A, B], so list position 2
		// maps to B.
		for (Playlist playlist : playlists) {
			model.add(playlist);
		}
		
		PlaylistAdapter adapter = new PlaylistAdapter(getContext(),	R.layout.list_item_select_playlist, model);
		mPlaylistView.setAdapter(adapter);
	}	
	
	public class PlaylistAdapter extends ArrayAdapter<Object> {

		protected LayoutInflater mmInflater;
		
		protected int mmLayout;
		
		public PlaylistAdapter(final Context context, final int resource, final List<Object> objects) {
			super(context, resource, objects);
			mmLayout = resource;
			mmInflater = LayoutInflater.from(context);
		}

		/**
		 * Position 0 is rendered through String.valueOf. Every other position is cast to Playlist,
		 * so any other type there would throw ClassCastException.
		 */
		protected String getLabelRes(int position) {

			// the first item is a String, the rest are playlists
			
			Object item = getItem(position);
			if(position == 0) {
				return String.valueOf(item);
			}
			
			return ((Playlist)item).getName();
		}
		
		protected Playlist getPlaylist(int position) {
			if (position == 0) {
				return null;
			}
			return (Playlist) getItem(position);
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			// Rows are recycled, so the label and click listener are reset on every call; the
			// listener captures this call's position.
			if (convertView == null) {
				convertView = mmInflater.inflate(mmLayout, null);
			}

			TextView nameText = (TextView) convertView.findViewById(R.id.name);
			nameText.setText(getLabelRes(position));

			
			CheckBox chk = (CheckBox)convertView.findViewById(R.id.check);
			// INVISIBLE rather than GONE, so rows keep the space the layout gives the box.
			chk.setVisibility(View.INVISIBLE);
			
			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
										
					if (position == IDX_CREATE_NEW_PLAYLIST) {
						// callback to create a new playlist
						if (mOnSelectPlaylistListener != null) {
							mOnSelectPlaylistListener.onCreateNewPlaylist();
						}
					} else {
						// callback to select the playlist
						if (mOnSelectPlaylistListener != null) {
						
							Object obj = getItem(position);
							if (obj instanceof Playlist) {
								mOnSelectPlaylistListener.onPlaylistSelected((Playlist) obj);
							}
						}
					}
					// Any row tap closes the dialog after the callback runs.
					dismiss();
				}
			});
			
			return convertView;
		}


	}
	
	
}
