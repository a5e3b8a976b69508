/*
 * Builds a searchable checklist inside the AlertDialog returned by the base onCreateDialog, where
 * each row has an avatar, a name and a checkbox bound to the item's mIsChecked flag. The inflated
 * view holds a username field whose text filters the rows through ListFilterAdapter. A hint given
 * through setHintText is applied only when onCreateDialog runs, so it must be set before the
 * dialog is created. Items are cast to ItemWrapper.
 */
package dorrarix.dayframe.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import dorrarix.dayframe.R;
import dorrarix.photos.PhotoApp;
import dorrarix.ui.ListFilterAdapter;

import com.android.volley.toolbox.NetworkImageView;

import java.util.List;

public class ChecklistFilterDialogFragment<T> extends ChecklistBaseDialogFragment<T> {

	protected ItemAdapter mAdapter;
	protected CharSequence mHintText;
	protected ImageView mButtonFind;
	protected EditText mUserNameText;

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The cast requires the base class to return an AlertDialog; any other Dialog type throws
		// ClassCastException.
		AlertDialog dialog = (AlertDialog) super.onCreateDialog(savedInstanceState);

		LayoutInflater inflater = LayoutInflater.from(getActivity());
		View dialogView = inflater.inflate(R.layout.dialog_fragment_checklist_filter, null);
		mUserNameText = (EditText) dialogView.findViewById(R.id.txtUsername);
		// A null hint keeps whatever hint the layout defines.
		if(mHintText != null) {
			mUserNameText.setHint(mHintText);
		}
		mButtonFind = (ImageView) dialogView.findViewById(R.id.btnFind);
		ListView itemsList = (ListView) dialogView.findViewById(R.id.itemList);

		// mUserNameText has already been assigned above, which the adapter needs because its
		// constructor hands the field to the filter.
		mAdapter = new ItemAdapter(getActivity(), R.layout.dialog_checklist_filter_item, mItems);
		itemsList.setAdapter(mAdapter);
		dialog.setView(dialogView);

		return dialog;
	}

	/**
	 * Only stores the hint; a dialog that has already been created keeps its current hint.
	 */
	public void setHintText(String hintText) {
		mHintText = hintText;
	}

	public class ItemAdapter extends ListFilterAdapter<T> {
		LayoutInflater mInflater;
		public ItemAdapter(Context context, int resourceId, List<T> list) {
			// The search field is read from the fragment at this moment, and "mTitle" is passed
			// through to ListFilterAdapter unchanged.
			super(context, resourceId, R.id.user, list, "mTitle", ChecklistFilterDialogFragment.this.mUserNameText, false);
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public class ViewHolder {
			NetworkImageView avatar;
			TextView text;
			CheckBox checkState;

			public ViewHolder(View itemView) {
				text = (TextView) itemView.findViewById(R.id.text);
				checkState = (CheckBox) itemView.findViewById(R.id.checkState);
				avatar = (NetworkImageView) itemView.findViewById(R.id.avatar);
			}

			public void setDetails(View view, final T itemWrapper) {
				text.setText(itemWrapper.toString());
				// Detaching first keeps a recycled row from pushing this item's state into the
				// item it displayed before.
				checkState.setOnCheckedChangeListener(null);
				checkState.setChecked(((ItemWrapper) itemWrapper).mIsChecked);
				checkState.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton compoundButton, boolean toggleState) {
						((ItemWrapper) itemWrapper).mIsChecked = toggleState;
					}
				});

				// Fails with ClassCastException unless the application context is a PhotoApp;
				// avatars load through its shared image loader.
				PhotoApp app = (PhotoApp) getContext().getApplicationContext();
				avatar.setImageUrl(((ItemWrapper) itemWrapper).mProfilePicUrl, app.getImageLoader());

				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						checkState.setChecked(!checkState.isChecked());
					}
				});
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			if(convertView == null) {
				// Always inflates dialog_checklist_filter_item, whatever resourceId the
				// constructor was given.
				convertView = mInflater.inflate(R.layout.dialog_checklist_filter_item, parent, false);
				holder = new ViewHolder(convertView);
				convertView.setTag(holder);
			}
			else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.setDetails(convertView, getItem(position));
			return convertView;
		}
	}
}
