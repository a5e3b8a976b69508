/*
 * Builds a checklist inside the AlertDialog returned by the base onCreateDialog, using an inflated
 * list layout as the dialog's view. Each row shows an item's text and a checkbox bound to its
 * mIsChecked flag. Every item is cast to ItemWrapper, so mItems must hold only ItemWrapper
 * instances. The adapter wraps mItems itself, so checking a row changes the same objects the base
 * class holds.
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
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import dorrarix.dayframe.R;

import java.util.List;

public class ChecklistDialogFragment<T> extends ChecklistBaseDialogFragment<T> {

	protected ItemAdapter mAdapter;
	/**
	 * Copies one state onto every item and redraws the rows; the null check covers a call made
	 * before onCreateDialog assigns mAdapter.
	 */
	protected CompoundButton.OnCheckedChangeListener mOnChangeListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton compoundButton, boolean toggleState) {
			for(T item : mItems) {
				((ItemWrapper) item).mIsChecked = toggleState;
			}

			if(mAdapter != null) {
				mAdapter.notifyDataSetChanged();
			}
		}
	};

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The cast requires the base class to return an AlertDialog; any other Dialog type throws
		// ClassCastException here.
		AlertDialog dialog = (AlertDialog) super.onCreateDialog(savedInstanceState);

		LayoutInflater inflater = LayoutInflater.from(getActivity());
		// Inflated with no parent because the dialog takes the view through setView below.
		View dialogView = inflater.inflate(R.layout.dialog_fragment_checklist, null);
		ListView itemsList = (ListView) dialogView.findViewById(R.id.itemList);

		mAdapter = new ItemAdapter(getActivity(), R.layout.dialog_checklist_item, mItems);
		itemsList.setAdapter(mAdapter);
		dialog.setView(dialogView);

		return dialog;
	}

	public class ItemAdapter extends ArrayAdapter<T> {
		LayoutInflater mInflater;

		public ItemAdapter(Context context, int resourceId, List<T> list) {
			super(context, resourceId, list);
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public class ViewHolder {
			TextView text;
			CheckBox checkState;

			public ViewHolder(View itemView) {
				text = (TextView) itemView.findViewById(R.id.text);
				checkState = (CheckBox) itemView.findViewById(R.id.checkState);
			}

			public void setDetails(final View itemView, final T itemWrapper) {
				text.setText(itemWrapper.toString());
				// Detaching the listener before setChecked stops a recycled row from writing this
				// item's state onto the item it showed before.
				checkState.setOnCheckedChangeListener(null);
				checkState.setChecked(((ItemWrapper) itemWrapper).mIsChecked);
				checkState.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton compoundButton, boolean toggleState) {
						((ItemWrapper) itemWrapper).mIsChecked = toggleState;

						// The loop leaves selectAll true only when no item in the adapter is
						// unchecked.
						boolean selectAll = true;

						for(int i = 0; i < getCount(); i ++) {
							if(!((ItemWrapper) getItem(i)).mIsChecked) {
								selectAll = false;
								break;
							}
						}
					}
				});

				// A tap anywhere on the row toggles the checkbox, which fires the listener set
				// above.
				itemView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						checkState.setChecked(!checkState.isChecked());
					}
				});
			}
		}

		/**
		 * Recycles convertView, storing the ViewHolder in its tag on first inflation so that later
		 * binds reuse the looked-up views.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			if(convertView == null) {
				convertView = mInflater.inflate(R.layout.dialog_checklist_item, parent, false);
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
