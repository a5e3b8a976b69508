/*
 * Shows a list of named items under a text field, narrows the list as the user types, and on a tap
 * passes the chosen item to the selection listener and closes. Every item is cast to
 * CustomDialogObject. The adapter takes a one-time copy of the items as its source and rebuilds
 * the caller's own list from that copy on each filter pass. The caller's list is used directly as
 * mSourceItems, so row count and content follow the filtered list.
 */
package dorrarix.dayframe.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import dorrarix.dayframe.R;
import dorrarix.dayframe.model.CustomDialogObject;
import dorrarix.photos.PhotoApp;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CustomDialogWithList<T> extends Dialog {
	public interface DialogItemSelectionListener<T> {
		void onClick(T item);
	}

	/**
	 * The items list is kept by reference and later cleared and refilled by filtering, so the
	 * caller's list changes while the dialog is in use.
	 */
	public CustomDialogWithList(Context context, PhotoApp app, List<T> items, DialogItemSelectionListener selectListener){
		super(context);
		this.app = app;
		mItems = items;
		mSelectionListener = selectListener;
	}

	protected PhotoApp app;
	protected EditText mEnterName;
	protected Button mButtonFind;
	protected List<T> mItems;

	protected ListView mListItems;
	protected DialogListAdapter mDialogAdapter;
	protected DialogItemSelectionListener mSelectionListener;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// requestFeature has to come before setContentView; once content has been added, the
		// window rejects it.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		// Resizes the window when the soft keyboard opens, so the list shrinks instead of being
		// hidden behind it.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

		setContentView(R.layout.dialog_find_from_list);
		setCanceledOnTouchOutside(true);
		setCancelable(true);

		mEnterName = (EditText) findViewById(R.id.text);
		mListItems = (ListView) findViewById(R.id.dialog_list_item);

		mDialogAdapter = new DialogListAdapter(getContext(), mItems);
		mListItems.setAdapter(mDialogAdapter);
		mListItems.setTextFilterEnabled(true);
		mEnterName.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Reads the whole field rather than the changed span, so each keystroke refilters
                // from the full snapshot.
                String text = mEnterName.getText().toString().toLowerCase(Locale.getDefault());
                mDialogAdapter.filter(text);
            }

            public void afterTextChanged(Editable s) {
			}
        });
	}

	public class DialogListAdapter extends BaseAdapter {
		protected List<T> mNewItem;
		protected Context mContext;
		protected List<T> mSourceItems;

		public DialogListAdapter(Context context, List<T> items) {
			mContext = context;
			mSourceItems = items;
			// The snapshot is taken once, and each filter pass refills mItems only from it, so
			// items the caller adds to its list later are dropped on the next filter.
			mNewItem = new ArrayList<>();
			mNewItem.addAll(mSourceItems);
		}

		public void filter(String charText) {
			// Matching is a case-insensitive substring test in the default locale; for example,
			// "ann" matches "Joanna" but not "Jon".
			charText = charText.toLowerCase(Locale.getDefault());
			mItems.clear();
			// Empty text restores every item from the snapshot.
			if (charText.length() == 0) {
				mItems.addAll(mNewItem);
			} else {
				for (T item : mNewItem) {
					CustomDialogObject object = (CustomDialogObject) item;
					if (object.getName().toLowerCase(Locale.getDefault()).contains(charText))
						mItems.add(item);
				}
			}
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			// mSourceItems is the same list as mItems, so this count is the filtered size.
			return mSourceItems.size();
		}

		@Override
		public Object getItem(int i) {
			return mSourceItems.get(i);
		}

		@Override
		public long getItemId(int i) {
			return 0;
		}

		@Override
		public View getView(final int position, View view, ViewGroup parent) {
			// A recycled view is reused, and a new one is inflated only when none is given.
			if (view == null) {
				LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = vi.inflate(R.layout.list_item_custom_dialog, null);
			}
			TextView itemName = (TextView) view.findViewById(R.id.custom_item_name);
			T item = mSourceItems.get(position);
			itemName.setText(((CustomDialogObject)item).getName());

			// The click listener is replaced on every bind, so a recycled row always selects the
			// item at its current position.
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The listener is called before dismiss; if it was null, this line throws
					// NullPointerException and the dialog stays open.
					mSelectionListener.onClick(mSourceItems.get(position));
					CustomDialogWithList.this.dismiss();
				}
			});

			return view;
		}
	}
}
