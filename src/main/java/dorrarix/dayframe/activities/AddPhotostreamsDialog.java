/*
 * Shows every photostream that PlaylistManager.getAllSortedStreams returns as a checklist for one
 * playlist, and edits that playlist as boxes change. onCreate looks up the playlist by its key and
 * loads the full stream list and the playlist's own streams. setSpinnerAdapter then builds two
 * parallel lists, the streams and a flag per stream for whether the playlist already holds it, and
 * gives both to the inner adapter. Each checkbox change writes through PlaylistManager at once and
 * updates the shared flag list, so OK and Cancel only dismiss the dialog.
 */
package dorrarix.dayframe.activities;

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

public class AddPhotostreamsDialog extends Dialog{
	protected ListView mPhotostreamsList;
	/**
	 * Streams shown in the list, one per row; index i here matches index i in mAddedPhotostream.
	 */
	protected List<Object> mSpinnerList;
	protected List<Photostream> mPlaylistStreams;
	protected List<Photostream> mAllStreams;
	/**
	 * Checked state per row, passed by reference to the adapter so toggles are still shown after a
	 * view is recycled.
	 */
	protected List<Boolean> mAddedPhotostream;
	
	protected Button mOkBtn;
	protected Button mCancelBtn;
	
	protected String playlistKey;
	protected PlaylistManager mPlaylistManager;
	protected Playlist mPlaylist;
	
	protected AllPhotostreamAdapter mAllPhotostreamAdapter;
	protected PhotoApp mApp;
	
	public AddPhotostreamsDialog(Context context, String playlist, PhotoApp app) {
		super(context);
		mApp=app;
		playlistKey = playlist;
		mPlaylistManager = PlaylistManager.getInstance(mApp);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.dialog_playlist_sources);
		
		mPhotostreamsList=(ListView) findViewById(R.id.all_photostream_list);
		
		mPlaylist = mPlaylistManager.getPlaylist(playlistKey);
		L.d("playlistKey: %s, isNull: %s", playlistKey, (mPlaylist == null));
		
		// Both stream lists must be set before setSpinnerAdapter, which reads them to build the
		// rows.
		mAllStreams = getAllStreams();		
		mPlaylistStreams = mPlaylist.getStreams();
			
		setSpinnerAdapter();
		
		mOkBtn = (Button) findViewById(R.id.okBtn);
		mOkBtn.setOnClickListener(new android.view.View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				dismiss();
			}
		});
		
		mCancelBtn = (Button) findViewById(R.id.cancelBtn);
		mCancelBtn.setOnClickListener(new android.view.View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}
	
	protected List<Photostream> getAllStreams(){
		return mPlaylistManager.getAllSortedStreams(mApp);
	}
	
	/**
	 * Builds the row and flag lists in one pass so their indexes stay aligned; for streams [A, B,
	 * C] and a playlist holding only B, the flags are [false, true, false].
	 */
	protected void setSpinnerAdapter(){
		mSpinnerList = new ArrayList<Object>();
		mAddedPhotostream = new ArrayList<Boolean>();
		
		for(Photostream stream: mAllStreams){
			mSpinnerList.add(stream);
			mAddedPhotostream.add(isPhotostreamAdded(mPlaylistStreams, stream));
		}
		
		mAllPhotostreamAdapter = new AllPhotostreamAdapter(getContext(), R.layout.list_item_select_playlist, mSpinnerList, mAddedPhotostream);
		mPhotostreamsList.setAdapter(mAllPhotostreamAdapter);
	}
	
	
/**
 * Linear search by equals; an empty list gives false, and each call walks the whole list, so
 * building all flags costs all-streams times playlist-streams comparisons.
 */
public boolean isPhotostreamAdded(List<Photostream> streams, Photostream stream){
		
		boolean isFav = false;
		
		for(Photostream item: streams){
			if(item.equals(stream)){
				isFav = true;
				break;
			}
		}
		
		return isFav;
	}
	
	/**
	 * Row views for this dialog: an icon, a name and a checkbox per stream, with the checkbox
	 * bound to membership in mPlaylist.
	 */
	public class AllPhotostreamAdapter extends ArrayAdapter<Object> {
	    private Context mmContext;
	    private int mmLayout;
	    private List<Object> mmItems;
	    private List<Boolean> mmAdded;
	    
	    public AllPhotostreamAdapter(Context context, int layout, List<Object> items, List<Boolean> added) {
	        super(context, layout, items);
	        mmContext = context;
	        mmLayout = layout;
	        mmItems = items;
	        mmAdded = added;
	    }   
	    
	    @Override
	    public View getView(final int position, View convertView, ViewGroup parent) {

	        View view = convertView;
	        // Inflates only when no recycled view is offered; a reused view still carries the
	        // listeners of its previous row, which the steps below replace.
	        if (view == null) {
	            LayoutInflater vi = (LayoutInflater)mmContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            view = vi.inflate(mmLayout, null);
	        }
	        
	        ImageView icon=(ImageView) view.findViewById(R.id.icon);
	        icon.setImageDrawable(getContext().getResources().getDrawable(getIconResource(position)));
	        
	        TextView name=(TextView) view.findViewById(R.id.name);
	        name.setText(getLabelRes(position));
	        
	        final CheckBox check=(CheckBox) view.findViewById(R.id.check);
	        // The old listener is removed before restoring the stored state, otherwise setChecked
	        // on a recycled view would fire it and add or remove the previous row's stream.
	        check.setOnCheckedChangeListener(null);
	        check.setChecked(getChecked(position));
	        // Tapping the icon or the name toggles the box, which in turn runs the checked
	        // listener set below.
	        icon.setOnClickListener(new android.view.View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					check.setChecked(!check.isChecked());					
				}
			});
	        
	        name.setOnClickListener(new android.view.View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					check.setChecked(!check.isChecked());					
				}
			});
	        
	        
	        check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// Adds the stream with 0 as the last argument, or removes it, writing to the
					// playlist immediately.
					if(isChecked)
						mPlaylistManager.addStream(mPlaylist, getStream(position), 0);
					else
						mPlaylistManager.removeStream(mPlaylist, getStream(position));
					
					// Records the new state so the row shows it again when scrolled back into
					// view.
					mAddedPhotostream.set(position, isChecked);
				}
			});
	        
	        return view;
	    }
	    
	    protected String getLabelRes(int position){
	    	Photostream stream=(Photostream) mmItems.get(position);
	    	return stream.getNameResource(getContext());
	    }
	    
	    protected int getIconResource(int position){
	    	Photostream stream=(Photostream) mmItems.get(position);
	    	return stream.getIconResource(getContext());
	    }
	    
	    protected Photostream getStream(int position){	    	
	    	return (Photostream) mmItems.get(position);
	    }
	    
	    protected boolean getChecked(int position){
	    	return mmAdded.get(position);
	    }
	}
}
