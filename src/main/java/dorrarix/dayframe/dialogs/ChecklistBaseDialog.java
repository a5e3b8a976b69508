/*
 * A Dialog that shows a title, OK and Cancel buttons and a list of items of any type, and reports
 * the checked items when OK is pressed. Callers set the items and the button texts and listeners
 * first, because onCreate reads the stored values when the dialog is first created. setItems wraps
 * each item in an ItemWrapper with a checked flag. The OK handler unwraps the checked ones, in
 * list order, into a fresh list for the listener. Neither button dismisses the dialog here; that
 * is left to the listeners.
 */
package dorrarix.dayframe.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

@Deprecated
public class ChecklistBaseDialog<T> extends Dialog {

  /** Title name */
  protected TextView mTitle;

  protected EditText mUserNameText;
  protected ImageView mButtonFind;

  protected Button mOK, mCancel;
  protected ListView mItemsList;
  protected CheckBox mSelectState;

  protected DialogInterface.OnClickListener mNegativeOnClickListener;
  protected CharSequence mTitleText, mNegativeText, mPositiveText;
  protected OnPositiveButtonListener<T> mPositiveOnClickListener;

  /** All the items, each held in an ItemWrapper */
  protected List<T> mItems = new ArrayList();

  /**
   * Pairs an item with its checked state and an optional display title and picture URL; these
   * wrappers are what mItems really stores.
   */
  public static class ItemWrapper<T> {

    T mItem;
    /**
     * Set from the selected list in setItems and read by the OK handler.
     */
    boolean mIsChecked;
    // human readable text, used by toString()
    String mTitle;
    String mProfilePicUrl;

    public ItemWrapper(T item, boolean isChecked) {
      this(item, isChecked, null);
    }

    public ItemWrapper(T item, boolean isChecked, String title) {
      this(item, isChecked, title, null);
    }

    public ItemWrapper(T item, boolean isChecked, String title, String profilePicUrl) {
      mItem = item;
      mIsChecked = isChecked;
      mTitle = title;
      mProfilePicUrl = profilePicUrl;
    }

    @Override public String toString() {
      // Without a title this falls back to the item's own toString, which needs a non-null item.
      return (mTitle == null) ? mItem.toString() : mTitle;
    }

  }

  public ChecklistBaseDialog(Context context) {
    super(context);
  }

  @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

    mCancel.setText(mNegativeText);
    mCancel.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View v) {
            // which receives the clicked button's view id, not a DialogInterface button constant.
            if (mNegativeOnClickListener != null)
      	            mNegativeOnClickListener.onClick(ChecklistBaseDialog.this, v.getId());
          }
        });

    mOK.setText(mPositiveText);
    mOK.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View v) {
            // A new list on each press, so the listener may keep or change it without touching
            // mItems.
            List<T> list = new ArrayList();

            for (T item : mItems) {
              // mItems holds ItemWrapper objects stored through an unchecked cast to T; erasure
              // lets that pass, and this cast takes them back out.
              ItemWrapper<T> w = (ItemWrapper<T>) item;
              if (w.mIsChecked) {
                list.add(w.mItem);
              }
            }

            if (mPositiveOnClickListener != null) {
              mPositiveOnClickListener.selectedItems(ChecklistBaseDialog.this, list);
            }
          }
        });

	}

  public void setItems(List<T> items, List<T> selected) {
    setItems(items, selected, null);
  }

  public void setItems(List<T> items, List<T> selected, List<String> titles)  {
    setItems(items, selected, titles, null);
  }

  /**
   * Replaces any earlier items. Selection is matched with equals through contains, so a null
   * selected leaves everything unchecked, and each duplicate in items gets its own wrapper.
   */
  public void setItems(List<T> items, List<T> selected, List<String> titles, List<String> profilePicUrls) {
    mItems = new ArrayList();

    boolean isChecked;

    // Titles are used only when their count equals the item count, and profilePicUrls then needs
    // at least as many entries, since only the titles' size is compared. A wrong-sized titles list
    // drops both titles and URLs; for example, 3 items with 2 titles fall to the last branch.
    if (titles != null && titles.size() == items.size() && profilePicUrls != null) {
      for (int i = 0, max = items.size(); i < max; i++) {
        T item = items.get(i);
        isChecked = (selected != null && selected.contains(item));

        ItemWrapper<T> w = new ItemWrapper(item, isChecked, titles.get(i), profilePicUrls.get(i));
        mItems.add((T) w);
      }
    } else if (titles != null && titles.size() == items.size()) {
      for (int i = 0, max = items.size(); i < max; i++) {
        T item = items.get(i);
        isChecked = (selected != null && selected.contains(item));

        ItemWrapper<T> w = new ItemWrapper(item, isChecked, titles.get(i));
        mItems.add((T) w);
      }
    } else {
      for (T item : items) {
        isChecked = (selected != null && selected.contains(item));

        ItemWrapper<T> w = new ItemWrapper(item, isChecked);
        mItems.add((T) w);
      }
    }
  }

  public void setNegativeButton(final String text, DialogInterface.OnClickListener negativeClickListener) {
    mNegativeText = text;
    mNegativeOnClickListener = negativeClickListener;
  }

  /**
   * The listener parameter is a raw type, stored unchecked into the typed field.
   */
  public void setPositiveButton(final String text, final OnPositiveButtonListener positiveClickListener) {
    mPositiveText = text;
    mPositiveOnClickListener = positiveClickListener;
  }

  @Override
  public void setTitle(CharSequence text) {
    mTitleText = text;
  }

	/**
	 * Receives this dialog and the unwrapped checked items when OK is pressed.
	 */
	public interface OnPositiveButtonListener<T> {

    public void selectedItems(Dialog dialog, List<T> selected);

	}

}
