/*
 * Shows every photostream the user can pick, each with a checkbox, and writes each checkbox change
 * straight into the playlist found by `playlistKey`. The constructor keeps the app, key and
 * manager. `onCreate` loads the layout, looks up the playlist, reads all sorted streams and the
 * playlist's streams, then calls `setSpinnerAdapter`. That method builds two lists that line up by
 * index, the streams and their already-added flags, and the inner adapter reads both by row
 * position. Because changes are saved as they happen, OK and Cancel both only dismiss.
 */
package dorrarix.dayframe.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import dorrarix.dayframe.R;
import dorrarix.dayframe.managers.PlaylistManager;
import dorrarix.dayframe.model.Playlist;
import dorrarix.dayframe.model.photostreams.Photostream;
import dorrarix.photos.PhotoApp;
import dorrarix.util.L;

import java.util.ArrayList;
import java.util.List;

@Deprecated
public class AddPhotostreamsDialog extends Dialog {
	protected PlaylistManager mPlaylistManager;
	protected List<Photostream> mAllStreams;
	protected List<Photostream> mPlaylistStreams;
	/**
	 * Same length and order as `mAddedPhotostream`: entry i of one describes entry i of the other.
	 */
	protected List<Object> mSpinnerList;
    
    protected Button mOkBtn, mCancelBtn;
    protected ListView mPhotostreamsList;
    protected Playlist mPlaylist;
	protected String playlistKey;
	protected List<Boolean> mAddedPhotostream;
	protected AllPhotostreamAdapter mAllPhotostreamAdapter;
	protected PhotoApp mApp;
	
	public AddPhotostreamsDialog(Context context, String playlistKey, PhotoApp app) {
		super(context);
		mApp = app;
		this.playlistKey = playlistKey;
		mPlaylistManager = PlaylistManager.getInstance(mApp);
	}
	
	protected List<Photostream> getAllStreams() {
		return mPlaylistManager.getAllSortedStreams(mApp);
	}
	
	/**
	 * Linear scan using `equals`, so it returns false for an empty playlist list and stops at the
	 * first match.
	 */
	public boolean isPhotostreamAdded(List<Photostream> playlistStreams, Photostream photostream) {
		for (Photostream stream : playlistStreams) {
			if (stream.equals(photostream)) {
				return true;
			}
		}
		return false;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Android needs window features requested before `setContentView`, which is why this line
        // comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE); 
        
        setContentView(R.layout.dialog_playlist_sources);
		mPhotostreamsList = (ListView)findViewById(R.id.all_photostream_list);
		
		mPlaylist = mPlaylistManager.getPlaylist(playlistKey);
		// Logs whether the key found a playlist, since the next steps read from it.
		L.d("playlistKey: %s, isNull: %s", playlistKey, (mPlaylist == null));
		
		mAllStreams = getAllStreams();
		mPlaylistStreams = mPlaylist.getStreams();
		// Must run after the list view, `mAllStreams` and `mPlaylistStreams` are set, because it
		// reads all three.
		setSpinnerAdapter();
		
		mOkBtn = (Button)findViewById(R.id.okBtn);
		mOkBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Checkbox changes were already saved to the playlist, so there is nothing to
				// commit here.
				dismiss();
			}
		});
		
		mCancelBtn = (Button)findViewById(R.id.cancelBtn);
		mCancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same as OK: edits made through the checkboxes stay in the playlist.
				dismiss();
			}
		});
	}
	
	protected void setSpinnerAdapter() {
		mSpinnerList = new ArrayList<Object>();
		mAddedPhotostream = new ArrayList<Boolean>();

		for (Photostream photostream : mAllStreams) {
			// A stream that needs no login is always listed; one that needs login is listed only
			// once it is authenticated. So a locked, signed-out stream gets neither a row nor a
			// flag.
			boolean add = true;
			if (photostream.isAuthenticationRequired()) {
				add = photostream.isAuthenticated();
			}
			if (add) {
				mSpinnerList.add(photostream);
				mAddedPhotostream.add(isPhotostreamAdded(mPlaylistStreams, photostream));
			}
		}
    	// The adapter keeps these same list objects, so the listener's `set` on
    	// `mAddedPhotostream` changes what the adapter later reads.
    	mAllPhotostreamAdapter = new AllPhotostreamAdapter(getContext(), (R.layout.list_item_select_playlist), mSpinnerList, mAddedPhotostream);
    	mPhotostreamsList.setAdapter(mAllPhotostreamAdapter);
	}
	
	public class AllPhotostreamAdapter extends ArrayAdapter<Object> {
		private Context mmContext;
		private int mmLayout;
		private List<Object> mmItems;
		private List<Boolean> mmAdded;
		
		public AllPhotostreamAdapter(Context context, int layout, List<Object> items, List<Boolean> added) {
			super(context, layout, items);
			this.mmContext = context;
			this.mmLayout = layout;
			this.mmItems = items;
			this.mmAdded = added;
		}
		
		protected boolean getChecked(int position) {
			return mmAdded.get(position);
		}
		
		protected int getIconResource(int position) {
			Photostream photostream = (Photostream)mmItems.get(position);
			return photostream.getIconResource(getContext());
		}
		
		protected String getLabelRes(int position) {
			Photostream photostream = (Photostream)mmItems.get(position);
			return photostream.getNameResource(getContext());
		}
		
		protected Photostream getStream(int position) {
			return (Photostream)mmItems.get(position);
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final View v;
			// A recycled row is reused as is; only a new row is inflated.
			if (convertView == null) {
				LayoutInflater vi;
				vi = (LayoutInflater)mmContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(mmLayout, null);
			} else {
				v = convertView;
			}
			
			final ImageView icon = (ImageView)v.findViewById(R.id.icon);
			icon.setImageDrawable(getContext().getResources().getDrawable(getIconResource(position)));
			
			final TextView nameView = (TextView)v.findViewById(R.id.name);
			nameView.setText(getLabelRes(position));
			
			final CheckBox check = (CheckBox)v.findViewById(R.id.check);
			// Clears the old listener first, so restoring this row's state on a recycled view does
			// not fire the previous row's listener and add or remove the wrong stream.
			check.setOnCheckedChangeListener(null);
			check.setChecked(getChecked(position));
			
			icon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Tapping the icon or name toggles the box, which fires the checkbox listener
					// below.
					check.setChecked(!check.isChecked());
				}
			});
			
			nameView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					check.setChecked(!check.isChecked());
				}
			});
			
			check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked) {
						mPlaylistManager.addStream(mPlaylist, getStream(position), 0);
					} else {
						mPlaylistManager.removeStream(mPlaylist, getStream(position));
					}
					// Saves the new state so the row shows it again after it scrolls away and is
					// rebuilt.
					mAddedPhotostream.set(position, isChecked);
				}
			});
			
			return v;
		}
	}
}
