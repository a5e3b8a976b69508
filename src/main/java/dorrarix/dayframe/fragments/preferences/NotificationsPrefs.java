/*
 * Shows a single checking-in notifications toggle backed by the notifier's prefs.
 * onActivityCreated creates the notifier and wires a row and a checkbox that both go through
 * setCheckingInCheck, which stores the value and syncs the checkbox.
 */
package dorrarix.dayframe.fragments.preferences;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import dorrarix.dayframe.R;
import dorrarix.dayframe.notifications.DayframeCheckingInNotifier;
import dorrarix.util.Util;

public class NotificationsPrefs extends PrefsCoreDetailFragment {
	protected DayframeCheckingInNotifier mCheckingInNotifier;

	public NotificationsPrefs(boolean isDetailFragment) {
		super(isDetailFragment);
	}

	public NotificationsPrefs() {
		super(false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Asks for options menu entries only when the activity is not in landscape.
		setHasOptionsMenu(!Util.isLandscape(getActivity()));

		mCheckingInNotifier = new DayframeCheckingInNotifier(getActivity().getApplicationContext());

		final LinearLayout checkingInLayout = (LinearLayout) getView().findViewById(R.id.checkingIn);
		final CheckBox checkingInCheckbox = (CheckBox) getView().findViewById(R.id.checkingInCheck);

		// The initial checkbox state comes from the notifier's stored prefs.
		checkingInCheckbox.setChecked(mCheckingInNotifier.getPrefs(getActivity()).isNotificationsEnabled());

		checkingInLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A row tap passes the inverse of the current state; a checkbox click passes
				// isChecked(), because the box has already toggled itself.
				setCheckingInCheck(checkingInCheckbox, !checkingInCheckbox.isChecked());
			}
		});
		checkingInCheckbox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final boolean check = checkingInCheckbox.isChecked();
				setCheckingInCheck(checkingInCheckbox, check);
			}
		});
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View result = inflater.inflate(R.layout.fragment_prefs_notifications, container, false);
		return result;
	}

	/**
	 * Requires mCheckingInNotifier, which is set in onActivityCreated; writes the flag first, then
	 * mirrors it on the checkbox.
	 */
	protected void setCheckingInCheck(CheckBox checkingInCheckbox, boolean newValue) {
		mCheckingInNotifier.getPrefs(getActivity().getApplicationContext()).setNotificationsEnabled(newValue);
		checkingInCheckbox.setChecked(newValue);
	}
}
