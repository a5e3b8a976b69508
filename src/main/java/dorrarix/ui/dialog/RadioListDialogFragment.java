/*
 * Shows a single-choice radio list in a dialog fragment, built from arguments set by one of two
 * newInstance factories. One factory takes a string-array resource id with a checked position, the
 * other a list of strings with a selected index. Tapping an item reports its position to the
 * listener and then dismisses; Cancel only dismisses. If neither argument pair is present,
 * onCreateDialog logs an error and returns null.
 */
package dorrarix.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import dorrarix.ui.dialog.listeners.OnListItemClickListener;
import dorrarix.util.L;

import java.util.List;

public class RadioListDialogFragment extends BaseDialogFragment {

	protected OnListItemClickListener mListener;
	protected List<String> mList;
	protected int mTitleRes = 0;

	/**
	 * Only the list-based factory fills this; after the resource-based factory it stays null.
	 */
	public List<String> getList() {
		return mList;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		
		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
               // With no listener, a tap only moves the radio selection and the dialog stays open.
               if(mListener != null){
            	   mListener.onClick(dialog, which);
                   dialog.dismiss();
               	}
            }
		};
		
		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		// The default 0 leaves the dialog untitled unless setTitleRes is called before the dialog
		// is created.
		if(mTitleRes > 0){
			builder.setTitle(mTitleRes);
		}
		
		// The resource pair is checked first, so if a bundle held both pairs the resource id would
		// win. Arguments must already be set, as both factories do.
		if (getArguments().containsKey("itemsArrayRes")
				&& getArguments().containsKey("selectedItemRes")){
			builder.setSingleChoiceItems(getArguments().getInt("itemsArrayRes"),
					getArguments().getInt("selectedItemRes"),clickListener);
			
		} else if (getArguments().containsKey("itemsArray")
				&& getArguments().containsKey("selectedItemIndex")) {
			builder.setSingleChoiceItems(getArguments().getCharSequenceArray("itemsArray"),
					getArguments().getInt("selectedItemIndex"), clickListener);
			
		} else {
			L.e("Could not create dialog: wrong number of params");
			return null;
		}

		return createCancellableDialog(builder);
	}

	public void setList(List<String> list) {
		mList = list;
	}

	public void setListener(OnListItemClickListener listener) {
		this.mListener = listener;
	}
	public void setTitleRes(int mTitleRes) {
		this.mTitleRes = mTitleRes;
	}

/**  =============== Static interface to construct a dialog ==================== */

    /** Return new dialog that executes a listener.onclick on selection.
     * When a listener is set, the dialog dismisses itself after the selection.
     */
    protected static RadioListDialogFragment newInstance(List<String> items, int selectedIndex, OnListItemClickListener listener ) {
    	RadioListDialogFragment f = new RadioListDialogFragment();
        
        Bundle args = new Bundle();
        // The items go into the arguments bundle, so they survive re-creation; mList and the
        // listener live only in fields and do not.
        args.putCharSequenceArray("itemsArray", items.toArray(new CharSequence[items.size()]));
        args.putInt("selectedItemIndex", selectedIndex);
        f.setArguments(args);
        f.setList(items);
        f.setListener(listener);
        
        return f;        
    }

    /** Return new dialog that executes a listener.onclick on selection.
     * When a listener is set, the dialog dismisses itself after the selection.
     */
    protected static RadioListDialogFragment newInstance(int itemsResId, int selectedResId, OnListItemClickListener listener ) {
    	RadioListDialogFragment f = new RadioListDialogFragment();
        
        Bundle args = new Bundle();
        // selectedResId is passed to setSingleChoiceItems as the checked position, not resolved as
        // a resource.
        args.putInt("itemsArrayRes", itemsResId);
        args.putInt("selectedItemRes", selectedResId);
        f.setArguments(args);
        f.setListener(listener);
        
        return f;        
    }
}
