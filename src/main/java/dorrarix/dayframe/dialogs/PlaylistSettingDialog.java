/*
 * Builds and shows a dialog for creating a playlist or editing one, with a name field and shuffle
 * and zoom checkboxes. The two constructors differ only in whether an existing Playlist is
 * supplied, and that alone picks edit mode or create mode. show() asks getBuilder for a fresh
 * AlertDialog.Builder, fills its fields from the playlist or from defaults, and shows the
 * builder's dialog. The positive button checks the name against PlaylistManager before handing a
 * Playlist to the caller's listener.
 */
package dorrarix.dayframe.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import dorrarix.dayframe.R;
import dorrarix.dayframe.managers.PlaylistManager;
import dorrarix.dayframe.model.Playlist;
import dorrarix.dayframe.util.DayFrameUtil;
import dorrarix.util.L;

public class PlaylistSettingDialog extends AlertDialog {


	/**
	 * Receives the playlist that the positive button produces: the edited instance passed to the
	 * constructor, or a newly built one.
	 */
	public static interface OnClickListener {

		public void onClick(DialogInterface dialog, Playlist model);
	}

   // the playlistManager is required for when the user changes the name, we check to see if the name is valid
	protected PlaylistManager mPlaylistManager;

	/**
	 * Stays null with the first constructor, which selects create mode. Otherwise this instance is
	 * edited in place.
	 */
	protected Playlist mPlaylist;

	protected OnClickListener mOnPositiveClickListener;

	protected DialogInterface.OnClickListener mOnNegativeClickListener;

	protected String mPositiveText;

	protected String mNegativeText;

	protected String mTitle;

	public PlaylistSettingDialog(Context context, PlaylistManager playlistManager, String title, String positiveText,
								 String negativeText, OnClickListener posListener,
								 DialogInterface.OnClickListener negListener) {
		super(context);

		mPlaylistManager = playlistManager;
		mPositiveText = positiveText;
		mNegativeText = negativeText;
		mOnPositiveClickListener = posListener;
		mOnNegativeClickListener = negListener;
		mTitle = title;

	}

	public PlaylistSettingDialog(Context context, Playlist playlist, PlaylistManager playlistManager,
								 String title, String positiveText,
								 String negativeText, OnClickListener posListener,
								 DialogInterface.OnClickListener negListener) {
		this(context, playlistManager, title, positiveText, negativeText, posListener, negListener);

		mPlaylist = playlist;

	}
	
	/**
	 * A new builder is made on every call, so the window that appears is the builder's dialog and
	 * not this instance.
	 */
	protected Builder getBuilder() {
		
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		
		AlertDialog.Builder builder = new Builder(getContext());
		builder.setTitle(mTitle);
		
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.dialog_playlist_settings, null);
		
		final EditText input = (EditText) view.findViewById(R.id.text);
		input.setHint(getContext().getString(R.string.hint_playlist_name));

		final CheckBox chkShuffle = (CheckBox) view.findViewById(R.id.shuffle);
		final CheckBox chkZoom = (CheckBox) view.findViewById(R.id.zoom);
		final ImageView shufflePrimeTag = (ImageView) view.findViewById(R.id.shufflePrimeTag);

		if (mPlaylist != null) {
			input.setText(mPlaylist.getName());
			// TYPE_NULL keeps the keyboard from entering text, so a locked name comes back
			// unchanged on save.
			if(!mPlaylist.canEditPlaylistName())
			{
				input.setBackgroundColor(Color.TRANSPARENT);
				input.setInputType(InputType.TYPE_NULL);
			}
			chkShuffle.setChecked(mPlaylist.isShuffled());
			chkZoom.setChecked(mPlaylist.isZoomToFillScreen());
		} else {
			// New playlists start with zoom-to-fill on; the shuffle box keeps its inflated state.
			chkZoom.setChecked(true);
		}

		// Without prime the shuffle box is locked at the state set above, but it is still read on
		// save, so an edited playlist keeps its stored shuffle value.
		if(!DayFrameUtil.isPrimeEnabled(getContext()))
		{
			chkShuffle.setEnabled(false);
			shufflePrimeTag.setVisibility(View.VISIBLE);
		}
		else
		{
			chkShuffle.setEnabled(true);
			shufflePrimeTag.setVisibility(View.GONE);
		}

        
		builder.setView(view);

		builder.setPositiveButton(mPositiveText, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// create or update the playlist based on the name that was input
				
				String name = input.getText().toString().trim();
				// An empty name becomes the untitled label, numbered until it is free. If both the
				// label and label + " 1" are taken, the loop ends on label + " 2".
				if (name == null || name.length() == 0) {
					name = getContext().getString(R.string.untitled_playlist);

				    // we need a unique name
					int num = 1;
					while (!mPlaylistManager.isPlaylistNameValid(name)) {
						name = getContext().getString(R.string.untitled_playlist) + " " + num;
						num++;
					}

				}
				
				// With no positive listener nothing is saved, and the existing playlist is not
				// modified.
				if (mOnPositiveClickListener != null) {

					// A name equal to the current one when case is ignored skips the availability
					// check, so "trip" to "Trip" passes. Any other taken name only shows a toast
					// and the callback is skipped, while the AlertDialog still closes.
					if (mPlaylist != null) {

						// if they changed the name, then it needs to be a valid name
						if (!name.equalsIgnoreCase(mPlaylist.getName()) &&
								!mPlaylistManager.isPlaylistNameValid(name)) {
							Toast.makeText(getContext(),
									getContext().getString(R.string.msg_name_is_not_available), Toast.LENGTH_LONG).show();
						} else {
							// The playlist is changed before the callback, so the listener sees
							// the new values on the same object.
							mPlaylist.setName(name);
							mPlaylist.setShuffle(chkShuffle.isChecked());
							mPlaylist.setZoomToFillScreen(chkZoom.isChecked());
							mOnPositiveClickListener.onClick(dialog, mPlaylist);
						}
					} else {

						if (mPlaylistManager.isPlaylistNameValid(name)) {
							Playlist playlist = new Playlist(name, chkShuffle.isChecked(),
							chkZoom.isChecked());
							L.d("playlist: %s", playlist.toJson());
							mOnPositiveClickListener.onClick(dialog, playlist);
						} else {
							Toast.makeText(getContext(),
									getContext().getString(R.string.msg_name_is_not_available), Toast.LENGTH_LONG).show();
						}
					}
				}
			}
		});
		
		builder.setNegativeButton(mNegativeText, mOnNegativeClickListener);
		
		return builder;
	}
	
	@Override
	public void show() {
	    
	    getBuilder().show();
	}
}
