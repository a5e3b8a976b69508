/*
 * Shows a checklist of items in a title-less dialog, where each row's checkbox is bound to its
 * item's mIsChecked flag and a header checkbox sets or clears every item at once. onCreate finds
 * the views, runs the base onCreate, then builds an ItemAdapter over mItems. Every item is cast to
 * ItemWrapper, so mItems must hold only ItemWrapper instances. Row changes and the header both
 * write the same item flags, and a row change recomputes the header's state.
 */
package dorrarix.dayframe.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import dorrarix.dayframe.R;

import java.util.List;

@Deprecated
public class ChecklistDialog<T> extends ChecklistBaseDialog<T> {

	protected TextView mTitle;
	protected ItemAdapter mAdapter;
	protected CheckBox mSelectState;
	/**
	 * Copies the header's new state onto every item, then redraws the rows so their checkboxes
	 * match; the null check covers a toggle that arrives before mAdapter is assigned.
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

	public ChecklistDialog(Context context) {
		super(context);
	}

	/**
	 * The view fields are assigned before super.onCreate, so they are already set while the base
	 * onCreate runs.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_checklist);

		mTitle = (TextView) findViewById(R.id.title);
		mSelectState = (CheckBox) findViewById(R.id.selectState);
		mItemsList = (ListView) findViewById(R.id.itemList);
		mCancel = (Button) findViewById(R.id.cancel);
		mOK = (Button) findViewById(R.id.ok);

		super.onCreate(savedInstanceState);

		// A null or empty mTitleText leaves the title that the layout supplies.
		if(!TextUtils.isEmpty(mTitleText)) {
			mTitle.setText(mTitleText);
		}

		mSelectState.setOnCheckedChangeListener(mOnChangeListener);

		mAdapter = new ItemAdapter(getContext(), R.layout.dialog_checklist_item, mItems);
		mItemsList.setAdapter(mAdapter);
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
				// Detaching first means that rebinding a recycled row does not fire the previous
				// item's listener, which would copy this item's state onto that item.
				checkState.setOnCheckedChangeListener(null);
				checkState.setChecked(((ItemWrapper) itemWrapper).mIsChecked);
				checkState.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton compoundButton, boolean toggleState) {
						((ItemWrapper) itemWrapper).mIsChecked = toggleState;

						// selectAll stays true only if no item is unchecked; for example, with
						// three items and one of them unchecked, the loop stops at that item and
						// the header is cleared.
						boolean selectAll = true;
						// The header's listener is removed while its state is set, or setChecked
						// would run mOnChangeListener and overwrite every item's flag.
						mSelectState.setOnCheckedChangeListener(null);

						for(int i = 0; i < getCount(); i ++) {
							if(!((ItemWrapper) getItem(i)).mIsChecked) {
								selectAll = false;
								break;
							}
						}

						mSelectState.setChecked(selectAll);
						mSelectState.setOnCheckedChangeListener(mOnChangeListener);
					}
				});

				// Tapping anywhere on the row flips the checkbox, which in turn runs the listener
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
		 * Rows are recycled, and the ViewHolder is kept in the view's tag so that a reused row
		 * skips the findViewById lookups.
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
