/*
 * Shows a searchable checklist in a title-less dialog, where each row has an avatar, a name and a
 * checkbox bound to the item's mIsChecked flag. The rows are filtered against a text field through
 * ListFilterAdapter. onCreate finds the search field and other views, runs the base onCreate, then
 * builds the adapter, which reads the search field in its constructor. Items are cast to
 * ItemWrapper. Checking a row changes only that item's flag.
 */
package dorrarix.dayframe.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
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

@Deprecated
public class ChecklistFilterDialog<T> extends ChecklistBaseDialog<T> {

	protected ItemAdapter mAdapter;

	public ChecklistFilterDialog(Context context) {
		super (context);
	}

	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_checklist_filter);

		// mUserNameText must be set here, before ItemAdapter is constructed, because the adapter's
		// constructor passes the field's current value to ListFilterAdapter.
		mUserNameText = (EditText) findViewById(R.id.txtUsername);
		mButtonFind = (ImageView) findViewById(R.id.btnFind);
		mItemsList = (ListView) findViewById(R.id.itemList);
		mCancel = (Button) findViewById(R.id.cancel);
		mOK = (Button) findViewById(R.id.ok);

		super.onCreate(savedInstanceState);

		// This runs after super.onCreate has returned and replaces any earlier mPositiveText with
		// the add string.
		mPositiveText = getContext().getResources().getString(R.string.add);

		mAdapter = new ItemAdapter(getContext(), R.layout.dialog_checklist_item, mItems);
		mItemsList.setAdapter(mAdapter);
	}

	public class ItemAdapter extends ListFilterAdapter<T> {
		LayoutInflater mInflater;

		public ItemAdapter(Context context, int resourceId, List<T> list) {
			// The outer dialog's search field is read at construction time, so if it were still
			// null the filter adapter would receive null.
			super(context, resourceId, R.id.user, list, "mTitle", ChecklistFilterDialog.this.mUserNameText, false);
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
				// The old listener is cleared before setChecked so that restoring this item's
				// state on a recycled row does not write it into another item.
				checkState.setOnCheckedChangeListener(null);
				checkState.setChecked(((ItemWrapper) itemWrapper).mIsChecked);
				checkState.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton compoundButton, boolean toggleState) {
						((ItemWrapper) itemWrapper).mIsChecked = toggleState;
					}
				});

				// The application context must be a PhotoApp, or this cast fails; the avatar is
				// fetched through the app's shared image loader.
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
				// The row layout is fixed to dialog_checklist_filter_item whatever resourceId the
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
