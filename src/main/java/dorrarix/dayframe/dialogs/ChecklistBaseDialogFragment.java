/*
 * Fragment form of the checklist: it builds an AlertDialog with a title and two buttons and
 * reports the checked items when the positive button is pressed. The setters store texts,
 * listeners and items in fields that onCreateDialog reads, so they have to be called before the
 * dialog is created. Missing button texts default to the add and cancel strings. setItems wraps
 * each item in an ItemWrapper with its checked flag, and the positive handler unwraps the checked
 * ones in order.
 */
package dorrarix.dayframe.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;

import dorrarix.dayframe.R;
import dorrarix.ui.dialog.BaseDialogFragment;

import java.util.ArrayList;
import java.util.List;

public abstract class ChecklistBaseDialogFragment<T> extends BaseDialogFragment {

  protected CharSequence mTitleText, mNegativeText, mPositiveText;
  protected DialogInterface.OnClickListener mNegativeOnClickListener;
  protected OnPositiveButtonListener<T> mPositiveOnClickListener;
  /**
   * Set by showSelectAll() and read through isShowSelectAll(); onCreateDialog here does not
   * consult it.
   */
  protected boolean mShowSelectAll = false;

  /** All the items, each held in an ItemWrapper */
  protected List<T> mItems;

  /**
   * Holds an item, its checked flag and an optional title and picture URL; mItems stores these in
   * place of the bare items.
   */
  public static class ItemWrapper<T> {

    T mItem;
    /**
     * Starts from the selected list in setItems and decides whether the positive button returns
     * the item.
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
      return (mTitle == null) ? mItem.toString() : mTitle;
    }

  }

  protected boolean isShowSelectAll() {
    return mShowSelectAll;
  }

  @Override
  @NonNull
  public Dialog onCreateDialog(final Bundle savedInstanceState) {

    // The defaults apply only when no setter supplied a text; a text set after this point is not
    // picked up by the dialog already built.
    if (mPositiveText == null) mPositiveText = getString(R.string.add);
    if (mNegativeText == null) mNegativeText = getString(R.string.cancel);

    final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder.setTitle(mTitleText)

      .setPositiveButton(mPositiveText, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
          List<T> list = new ArrayList();

          // mItems is null until setItems runs, so setItems must come before the positive button
          // is pressed. Its elements are ItemWrapper objects stored as T through an unchecked
          // cast.
          for (T item : mItems) {
            ItemWrapper<T> w = (ItemWrapper<T>) item;
            if (w.mIsChecked) {
              list.add(w.mItem);
            }
          }

          // AlertDialog buttons close the dialog on their own, so the listener only has to handle
          // the selection.
          if (mPositiveOnClickListener != null) {
            mPositiveOnClickListener.selectedItems(list);
          }
        }
      })

      .setNegativeButton(mNegativeText, new DialogInterface.OnClickListener() {

          @Override
          public void onClick(final DialogInterface dialog, final int which) {
            // which is the AlertDialog button constant, passed straight through.
            if (mNegativeOnClickListener != null) {
              mNegativeOnClickListener.onClick(dialog, which);
            }
          }
        });

    return (AlertDialog)createCancellableDialog(builder);
  }

  public void setItems(List<T> items, List<T> selected) {
    setItems(items, selected, null);
  }

  public void setItems(List<T> items, List<T> selected, List<String> titles)  {
    setItems(items, selected, titles, null);
  }

  /**
   * Replaces earlier items; for example, items [a, b, c] with selected [b] give wrappers checked
   * false, true, false. A null selected leaves all of them unchecked.
   */
  public void setItems(List<T> items, List<T> selected, List<String> titles, List<String> profilePicUrls) {
    mItems = new ArrayList();

    boolean isChecked;

    // Titles are used only when their count equals the item count, and the URLs then need at least
    // that many entries. If the titles don't match, the URLs are ignored too.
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

  public void setTitle(CharSequence text) {
    mTitleText = text;
  }

  public void showSelectAll() {
    mShowSelectAll = true;
  }

	/**
	 * Receives the checked items in the order setItems received them.
	 */
	public interface OnPositiveButtonListener<T> {

    public void selectedItems(List<T> selected);
	}
}
