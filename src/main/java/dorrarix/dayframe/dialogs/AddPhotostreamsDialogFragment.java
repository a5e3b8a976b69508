/*
 * Lets the user choose which photostreams belong to a given playlist, gathering choices in
 * `mSelectedStreams` and applying them only when OK is pressed. `setSpinnerAdapter` seeds the
 * selection with the streams already in the playlist. The adapter shows the selection and edits it
 * as boxes are ticked. The positive button then makes the playlist match the selection and tells
 * the listener. Cancel dismisses without touching the playlist.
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import dorrarix.dayframe.R;
import dorrarix.dayframe.managers.PlaylistManager;
import dorrarix.dayframe.model.Playlist;
import dorrarix.dayframe.model.photostreams.Photostream;
import dorrarix.photos.PhotoApp;
import dorrarix.ui.dialog.BaseDialogFragment;

import java.util.ArrayList;
import java.util.List;

public class AddPhotostreamsDialogFragment extends BaseDialogFragment {
	protected PlaylistManager mPlaylistManager;
	protected ListView mPhotostreamsList;
    protected Playlist mPlaylist;
	protected PhotoApp mApp;
	/**
	 * Working set of chosen streams: it starts as the playlist's current streams, checkbox changes
	 * edit it, and the OK handler reads it.
	 */
	protected List<Photostream> mSelectedStreams;
	/**
	 * May be null; the OK handler checks it before calling.
	 */
	protected OnAddToPlaylistListener mListener;
	
	public interface  OnAddToPlaylistListener {
		void onAddedToPlaylist();
	}
	
	public AddPhotostreamsDialogFragment(Playlist playlist, PhotoApp app, OnAddToPlaylistListener listener) {
		super();
		mApp = app;
		this.mPlaylist = playlist;
		mPlaylistManager = PlaylistManager.getInstance(mApp);
		mSelectedStreams = new ArrayList<Photostream>();
		mListener = listener;
		
	}

	/**
	 * Used by the framework to re-create the dialog with the playlists screen that holds it; the
	 * menu then replaces that screen with its gallery, so the dialog is not shown again.
	 */
	public AddPhotostreamsDialogFragment() {
		super();
	}
	
	protected List<Photostream> getAllStreams() {
		return mPlaylistManager.getAllSortedStreams(mApp);
	}
	
	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
		View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_add_photostreams, null);
		mPhotostreamsList = (ListView)dialogView.findViewById(R.id.all_photostream_list);
		// Needs the list view found on the line above and `mPlaylist` set by the constructor.
		setSpinnerAdapter();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.add_photostreams))
        	.setView(dialogView)
               .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                	   // Walks the manager's full stream list, so a stream missing from the
                	   // selection is removed whether or not it had a row. Example: the playlist
                	   // holds A and B, and the user unticks B and ticks C. A stays, C is added
                	   // and B is removed.
                	   for (Photostream photostream : mPlaylistManager.getAllSortedStreams(mApp)) {
                		   if (mSelectedStreams.contains(photostream)) {
                			   // The `hasStream` check keeps an already-present stream from being
                			   // added a second time.
                			   if (!mPlaylist.hasStream(photostream)) {
                				   mPlaylistManager.addStream(mPlaylist, photostream, 0);
                			   }
                		   } else {
                			   mPlaylistManager.removeStream(mPlaylist, photostream);
                		   }
                	   }
                	   if (mListener != null) {
                		   // Called after all adds and removes, so the listener sees the updated
                		   // playlist.
                		   mListener.onAddedToPlaylist();
                	   }
                	   dismiss();
                   }})
               .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                	   // Leaves the playlist as it was; only `mSelectedStreams` held the edits.
                	   dismiss();
                   }});
        
        return createCancellableDialog(builder);
    }
	
	protected void setSpinnerAdapter() {
		List<Object> spinnerList = new ArrayList<Object>();
		List<Boolean> addedPhotostreams = new ArrayList<Boolean>();
		
		for (Photostream photostream : getAllStreams()) {
			boolean add = true;
			// A stream that needs login is listed only when it is authenticated; others are always
			// listed.
			if (photostream.isAuthenticationRequired()) {
				add = photostream.isAuthenticated();
			}
			if (add) {
				spinnerList.add(photostream);
				if (mPlaylist.hasStream(photostream)) {
					addedPhotostreams.add(mPlaylist.hasStream(photostream));
					// The `contains` check keeps the selection free of duplicates if this runs
					// again on the same instance, since `mSelectedStreams` lives across calls.
					if (mPlaylist.hasStream(photostream) && !mSelectedStreams.contains(photostream)) {
						mSelectedStreams.add(photostream);
					}
				}
			}
		}
		AllPhotostreamAdapter adapter = new AllPhotostreamAdapter(getActivity(), R.layout.list_item_select_playlist, spinnerList, addedPhotostreams); 
    	mPhotostreamsList.setAdapter(adapter);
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
			// Clears the old listener so setting the state of a recycled row does not change the
			// selection through the previous row's listener.
			check.setOnCheckedChangeListener(null);
			// The checked state comes from the selection, not from the flag list passed to the
			// constructor.
			check.setChecked(mSelectedStreams.contains(getStream(position)));
			
			icon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Tapping the icon or name toggles the box, which fires the listener below.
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
						// Only the selection changes here; nothing reaches the playlist until OK
						// is pressed.
						mSelectedStreams.add(getStream(position));
					} else {
						// `List.remove(Object)` drops the first entry equal to this stream.
						mSelectedStreams.remove(getStream(position));
					}
				}
			});
			
			return v;
		}
	}
}
