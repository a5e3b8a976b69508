/*
 * Activity that lists the playlists one photostream can be toggled in, with a first row for making
 * a new playlist. `onCreate` reads the `playlistKey` and `photostreamKey` extras and resolves both
 * through the manager. When the manager does not know the stream, it searches the playlist's own
 * streams instead. `setSpinnerAdapter` builds rows and checked flags that line up by index, with
 * the create row at index 0 and a null flag. The adapter's checkbox listener adds or removes the
 * stream at once. `mCurrDialog` tracks an open new-playlist dialog so a configuration change can
 * close it.
 */
package dorrarix.dayframe.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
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
import dorrarix.util.ExceptionLogger;
import dorrarix.util.L;

import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;
import java.util.List;

@Deprecated
public class AddToPlaylistDialog extends Activity {
	
	/**
	 * Index of the create-new row, used both to insert it and to recognise it in the adapter.
	 */
	public static final int IDX_CREATE_NEW_PLAYLIST = 0;
	
	protected PlaylistManager mPlaylistManager;
	protected List<Object> mSpinnerList;
    
    protected Button mOkBtn, mCancelBtn;
    protected ListView mPhotostreamsList;
    protected Playlist mPlaylist;
    protected Photostream mPhotostream;
	protected List<Boolean> mAddedPhotostream;
	protected AllPlaylistAdapter mAllPlaylistAdapter;
	protected TextView mDialogTitle;
    /**
     * Set while the new-playlist dialog is open; cleared by either of its buttons or by a
     * configuration change.
     */
    protected Dialog mCurrDialog;
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	    
	    L.d();
	    
	    if (mCurrDialog != null && mCurrDialog.isShowing()) {
	        // Closes the open new-playlist dialog; clearing the field stops a later change from
	        // dismissing it again.
	        mCurrDialog.dismiss();
	        mCurrDialog = null;
	    }
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.dialog_playlist_sources);
		mPhotostreamsList = (ListView)findViewById(R.id.all_photostream_list);
		mDialogTitle = (TextView) findViewById(R.id.dialog_playlist_title);
		mDialogTitle.setText(getResources().getString(R.string.add_to_playlist));
		
		// Null when the intent carries no such extra.
		String playlistKey = getIntent().getStringExtra("playlistKey");
		
		mPlaylistManager = PlaylistManager.getInstance((PhotoApp)getApplication());
		mPlaylist = mPlaylistManager.getPlaylist(playlistKey);
		
		L.d("getStringExtra - photostreamKey: %s", getIntent().getStringExtra("photostreamKey"));
		
		mPhotostream = mPlaylistManager.getStream(getIntent().getStringExtra("photostreamKey"));
		
		try {
			if (mPlaylist != null && !mPlaylist.canDeletePlaylist(getApplicationContext())) {
				// The fallback runs only when a playlist was found, `canDeletePlaylist` is false,
				// the manager had no such stream and the playlist is not a photostreams playlist.
				// The first stream whose key matches wins.
				if (mPhotostream == null && !mPlaylist.isPhotostreamsPlaylist()) {
					// fall back to looking the stream up in the playlist itself
					for (Photostream photostream : mPlaylist.getStreams()) {
						if (photostream.getKey().equals(getIntent().getStringExtra("photostreamKey"))) {
							mPhotostream = photostream;
							break;
						}
					}
				}
			}
		} catch (Exception e) {
			// Logs the playlist state with the exception, then building the screen goes on.
			Crashlytics.log("mPlaylist null: " + (mPlaylist == null));
			Crashlytics.log("playlistKey: " + playlistKey);
			ExceptionLogger.log(e);
			e.printStackTrace();
		}
		
        
		setSpinnerAdapter();
		
		mOkBtn = (Button)findViewById(R.id.okBtn);
		mOkBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mCancelBtn = (Button)findViewById(R.id.cancelBtn);
		mCancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	/**
	 * On save, the new playlist is added to the manager first, then the stream if it is known, and
	 * the activity finishes. Cancel also finishes the activity.
	 */
	protected void creatNewPlaylist(final Photostream photostream) {
        DayFrameUtil.showDialog(this, 
            mCurrDialog = new PlaylistSettingDialog(this, 
                mPlaylistManager, 
                getString(R.string.new_playlist), 
                getString(R.string.save), 
                getString(R.string.cancel), 
                new PlaylistSettingDialog.OnClickListener() { 
                    @Override
                    public void onClick(DialogInterface dialog, Playlist playlist) {
                        // Cleared before dismissing so `onConfigurationChanged` does not act on a
                        // dialog that is already closing.
                        mCurrDialog = null;
                        mPlaylistManager.add(playlist);
                        L.d("photostreamKey: %s", photostream == null ? null : photostream.getKey());
                        if (photostream != null) {
                            mPlaylistManager.addStream(playlist, photostream, 0);
                        }
                        dialog.dismiss();
                        finish();
                    }
                }, 
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        mCurrDialog = null;
                        finish();
                    }
                }
            )
        );
    }
	
	protected void setSpinnerAdapter() {
		mSpinnerList = new ArrayList<Object>();
		mAddedPhotostream = new ArrayList<Boolean>();
		
		for (Playlist playlist : mPlaylistManager.getPlaylistsWithoutPhotostreams()) {
			// Lists only playlists whose stream list can be edited, leaving out the playlist named
			// in the intent; each flag shows whether that playlist already holds the stream.
			if (playlist.canEditStreamlist()) {
				if (mPlaylist == null || !mPlaylist.equals(playlist)) {
					mSpinnerList.add(playlist);
					mAddedPhotostream.add(playlist.hasStream(mPhotostream));
				}
			}
		}
		// Inserting at index 0 in both lists moves every playlist down one place and keeps them
		// aligned. Playlists P and Q become rows [create, P, Q] with flags [null, p, q].
		mSpinnerList.add(IDX_CREATE_NEW_PLAYLIST, getString(R.string.create_new_playlist));
		mAddedPhotostream.add(IDX_CREATE_NEW_PLAYLIST, null);
		
    	mAllPlaylistAdapter = new AllPlaylistAdapter(this, (R.layout.list_item_select_playlist), mSpinnerList, mAddedPhotostream);
    	mPhotostreamsList.setAdapter(mAllPlaylistAdapter);
	}
	
	public class AllPlaylistAdapter extends ArrayAdapter<Object> {
		private Context mmContext;
		private int mmLayout;
		private List<Object> mmItem;
		private List<Boolean> mmAdded;
		
		public AllPlaylistAdapter(Context context, int layout, List<Object> item, List<Boolean> added) {
			super(context, layout, item);
			this.mmContext = context;
			this.mmLayout = layout;
			this.mmItem = item;
			this.mmAdded = added;
		}
		
		protected Boolean getChecked(int position) {
			// Null marks the create row, which `getView` uses to hide its checkbox.
			return position == IDX_CREATE_NEW_PLAYLIST ? null : mmAdded.get(position);
		}
		
		protected String getLabelRes(int position) {
			Object label = mmItem.get(position);
			return position == IDX_CREATE_NEW_PLAYLIST ? String.valueOf(label) : ((Playlist)label).getName();
		}
		
		protected Playlist getPlaylist(int position) {
			return position == IDX_CREATE_NEW_PLAYLIST ? null : (Playlist)mmItem.get(position);
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final View v;
			if (convertView == null) {
				LayoutInflater vi;
				vi = (LayoutInflater)mmContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(mmLayout, null);
			} else {
				v = convertView;
			}
			
			final TextView nameView = (TextView)v.findViewById(R.id.name);
			nameView.setText(getLabelRes(position));
			
			final CheckBox check = (CheckBox)v.findViewById(R.id.check);
			Boolean isChecked = getChecked(position);
			// INVISIBLE rather than GONE keeps the create row laid out like the others.
			check.setVisibility(isChecked == null ? View.INVISIBLE : View.VISIBLE);
			// Clears the old listener so restoring a recycled row's state does not add or remove
			// the stream through the previous row's listener.
			check.setOnCheckedChangeListener(null);
			check.setChecked(isChecked == null ? false : isChecked);
			
			check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					final Playlist playlist = getPlaylist(position);
					L.d("isPlaylistNull: %s, isPhotostreamNull: %s, isChecked: %s", 
					    playlist == null,
					    mPhotostream == null,
					    isChecked);
					
					// Nothing is saved for the create row, or when no stream was resolved.
					if (playlist != null && mPhotostream != null) {
						// Records the new state before saving, so a rebuilt row shows it.
						mmAdded.set(position, isChecked);
						if (isChecked) {
							mPlaylistManager.addStream(playlist, mPhotostream, 0);
						} else {
							mPlaylistManager.removeStream(playlist, mPhotostream);
						}
					}
				}
			});
			
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A tap on the create row opens the new-playlist dialog; a tap on any other
					// row toggles its box, which fires the listener above.
					if (position == IDX_CREATE_NEW_PLAYLIST) {
						creatNewPlaylist(mPhotostream);
					} else {
						check.setChecked(!check.isChecked());
					}
				}
			});
			
			return v;
		}
	}
}
