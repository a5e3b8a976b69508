/*
 * Lets the user put one photostream, named by the photostreamKey intent extra, into other
 * playlists or into a new one. onCreate resolves the current playlist from playlistKey and the
 * stream through PlaylistManager, falling back to a search inside the current playlist.
 * setSpinnerAdapter then lists the editable playlists other than the current one, each with a flag
 * for whether it holds the stream. Row 0 is a fixed entry that opens PlaylistSettingDialog; other
 * rows add or remove the stream as their box changes. mCurrDialog tracks the open settings dialog
 * so a configuration change can close it.
 */
package dorrarix.dayframe.activities;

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
import dorrarix.dayframe.dialogs.PlaylistSettingDialog;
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

public class AddToPlaylistDialog extends Activity {
	protected ListView mPhotostreamsList;
	protected List<Object> mSpinnerList;
	protected List<Boolean> mAddedPhotostream;
	
	protected Button mOkBtn;
	protected Button mCancelBtn;
	
	protected PlaylistManager mPlaylistManager;
	protected Playlist mPlaylist;
	
	protected AllPlaylistAdapter mAllPlaylistAdapter;
	protected TextView mDialogTitle;
	
	/**
	 * Row index of the create entry; its item is a String and its flag is null, which the adapter
	 * uses to tell it apart from playlist rows.
	 */
	public final static int IDX_CREATE_NEW_PLAYLIST=0;
	
	/**
	 * Settings dialog currently shown, or null; set in creatNewPlaylist and cleared by its
	 * callbacks and on a configuration change.
	 */
	protected Dialog mCurrDialog;
	
	protected Photostream mPhotostream;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.dialog_playlist_sources);
		
		mPhotostreamsList=(ListView) findViewById(R.id.all_photostream_list);
		
		mDialogTitle=(TextView) findViewById(R.id.dialog_playlist_title);
		mDialogTitle.setText(getResources().getString(R.string.add_to_playlist));
		
		String playlistKey = getIntent().getStringExtra("playlistKey");
		mPlaylistManager = PlaylistManager.getInstance((PhotoApp) getApplication());
		
		mPlaylist = mPlaylistManager.getPlaylist(playlistKey);
		L.d("getStringExtra - photostreamKey: %s", getIntent().getStringExtra("photostreamKey"));
		mPhotostream=mPlaylistManager.getStream(getIntent().getStringExtra("photostreamKey"));
		try{
			// When the manager knows no stream for the key, and the current playlist cannot be
			// deleted and is not a photostreams playlist, the stream is looked up by key among
			// that playlist's own streams; mPhotostream stays null if neither lookup finds it.
			if(mPlaylist!=null  && !mPlaylist.canDeletePlaylist(getApplicationContext()) && mPhotostream==null){
				if(!mPlaylist.isPhotostreamsPlaylist()){
					List<Photostream> streams=mPlaylist.getStreams();
					for(Photostream mStream:streams){
						if(mStream.getKey().equals( getIntent().getStringExtra("photostreamKey"))){
							mPhotostream=mStream;
							break;
						}
					}
				}
			}
		}catch(Exception ex){
			Crashlytics.log("mPlaylist null: " + (mPlaylist==null));
			Crashlytics.log("playlistKey: " + playlistKey);
			ExceptionLogger.log(ex);
			ex.printStackTrace();
		}
		
		setSpinnerAdapter();
		
		// Both buttons just finish, since every change was already written when its box changed.
		mOkBtn = (Button) findViewById(R.id.okBtn);
		mOkBtn.setOnClickListener(new android.view.View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		
		mCancelBtn = (Button) findViewById(R.id.cancelBtn);
		mCancelBtn.setOnClickListener(new android.view.View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		L.d();
		
		// Closes an open settings dialog and drops the reference so later checks see none.
		if(mCurrDialog!=null && mCurrDialog.isShowing()){
			mCurrDialog.dismiss();
			mCurrDialog=null;
		}
	}

	/**
	 * Only playlists from getPlaylistsWithoutPhotostreams that allow stream edits and are not the
	 * current playlist become rows.
	 */
	protected void setSpinnerAdapter(){
		mSpinnerList = new ArrayList<Object>();
		mAddedPhotostream=new ArrayList<Boolean>();
		List<Playlist> playlists=mPlaylistManager.getPlaylistsWithoutPhotostreams();
		
		for(Playlist list:playlists){
			// only editable playlists other than the current one
			if(list.canEditStreamlist() && !(mPlaylist!=null && mPlaylist.equals(list))){ 
				mSpinnerList.add(list);
				mAddedPhotostream.add(list.hasStream(mPhotostream));
			}
		}
		
		// The create entry is inserted at index 0 after the loop, shifting every playlist down by
		// one in both lists; with editable playlists A and B and current playlist A, the items
		// become [create label, B] and the flags [null, whether B holds the stream].
		mSpinnerList.add(IDX_CREATE_NEW_PLAYLIST, getString(R.string.create_new_playlist));
		mAddedPhotostream.add(IDX_CREATE_NEW_PLAYLIST, null);
		
		mAllPlaylistAdapter = new AllPlaylistAdapter(this, R.layout.list_item_select_playlist, mSpinnerList, mAddedPhotostream);
		mPhotostreamsList.setAdapter(mAllPlaylistAdapter);
	}
	
	protected void creatNewPlaylist(final Photostream photostream){
		
		// Saving adds the new playlist, adds the stream to it when one was resolved, then closes
		// the dialog and the activity; cancelling closes both without changes.
		PlaylistSettingDialog dlg=new PlaylistSettingDialog(this, mPlaylistManager, 
				getString(R.string.new_playlist), getString(R.string.save), getString(R.string.cancel), 
				new PlaylistSettingDialog.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, Playlist playlist) {
						mCurrDialog=null;
						mPlaylistManager.add(playlist);
						L.d("photostreamKey: %s", photostream == null ? null : photostream.getKey());
						// photostream may be null if lookup failed in onCreate; the playlist is then
						// saved without it.
						if(photostream != null)
							mPlaylistManager.addStream(playlist, photostream, 0);
						dialog.dismiss();
						finish();
					}
				}, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
						mCurrDialog=null;
						finish();
					}
				});
	
		// Kept so onConfigurationChanged can dismiss the dialog if it is still showing.
		mCurrDialog=dlg;
		DayFrameUtil.showDialog(this, dlg);
	}
	
	public class AllPlaylistAdapter extends ArrayAdapter<Object> {
	    private Context mmContext;
	    private int mmLayout;
	    private List<Object> mmItem;
	    private List<Boolean> mmAdded;
	    
	    public AllPlaylistAdapter(Context context, int layout, List<Object> items, List<Boolean> added) {
	        super(context, layout, items);
	        mmContext = context;
	        mmLayout = layout;
	        mmItem = items;
	        mmAdded = added;
	    }   
	    
	    @Override
	    public View getView(final int position, View convertView, ViewGroup parent) {

	        View view = convertView;
	        if (view == null) {
	            LayoutInflater vi = (LayoutInflater)mmContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            view = vi.inflate(mmLayout, null);
	        }
	        
	        TextView name=(TextView) view.findViewById(R.id.name);	        
	        name.setText(getLabelRes(position));
	        	        
	        final CheckBox check=(CheckBox) view.findViewById(R.id.check);
	        Boolean isChecked = getChecked(position);
	        // The create row has no flag, so its box is hidden and set unchecked.
	        check.setVisibility(isChecked != null ? View.VISIBLE : View.INVISIBLE);
	        // Detached first so restoring the state of a recycled view does not fire the previous
	        // row's listener and change a playlist.
	        check.setOnCheckedChangeListener(null);
	        check.setChecked(isChecked != null ? isChecked : false);
	        
	        check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					
					Playlist playlist = getPlaylist(position);
					L.d("isPlaylistNull: %s, isPhotostreamNull: %s, isChecked: %s", (playlist == null),
							(mPhotostream == null), isChecked);
					// Only a playlist row with a resolved stream stores the flag and edits the
					// playlist; on any other row the box changes but nothing is saved.
					if(playlist != null && mPhotostream != null){
						mmAdded.set(position, isChecked);
						if(isChecked)
							mPlaylistManager.addStream(playlist, mPhotostream, 0);
						else
							mPlaylistManager.removeStream(playlist, mPhotostream);
					}
				}
			});
	        
	        // A tap on the create row opens the new-playlist dialog; a tap on any other row
	        // toggles its box, which runs the listener above.
	        view.setOnClickListener(new android.view.View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					if(position==IDX_CREATE_NEW_PLAYLIST)
						creatNewPlaylist(mPhotostream);
					else
						check.setChecked(!check.isChecked());
				}
			});
	        
	        return view;
	    }	    
	    
	    protected String getLabelRes(int position){
	    	Object obj=mmItem.get(position);
	    	// Row 0 holds the label string; every other row holds a Playlist, whose name is shown.
	    	return position==IDX_CREATE_NEW_PLAYLIST ? String.valueOf(obj) : ((Playlist) obj).getName();
	    }
	    
	    protected Playlist getPlaylist(int position) {
	    	return (position == IDX_CREATE_NEW_PLAYLIST) ? null : (Playlist) mmItem.get(position);
	    }
	    
	    /**
	     * Returns null for the create row, so it never reads the placeholder flag as a playlist
	     * state.
	     */
	    protected Boolean getChecked(int position){	    	
	    	return (position==IDX_CREATE_NEW_PLAYLIST) ? null : mmAdded.get(position);
	    }
	}
}
