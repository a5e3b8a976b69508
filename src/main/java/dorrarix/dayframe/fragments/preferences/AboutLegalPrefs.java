/*
 * Shows a settings page with the app's version and three rows, each opening a fixed page in
 * whatever app handles viewing that address. The layout is inflated in onCreateView. The version
 * text and the click listeners are set later, in onActivityCreated, once getView() returns the
 * inflated tree.
 */
package dorrarix.dayframe.fragments.preferences;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import dorrarix.dayframe.R;
import dorrarix.global.DorrarixConstants;
import dorrarix.util.Util;

/**
 * About and legal settings screen: the app version, and links to the web site, the terms of
 * service and the privacy policy.
 */
public class AboutLegalPrefs extends PrefsCoreDetailFragment {

	public AboutLegalPrefs(boolean split) {
		super(split);
	}

	/**
	 * The framework needs a public no-argument constructor to re-create the fragment after its
	 * state is restored; this one fixes split to false.
	 */
	public AboutLegalPrefs() {
		super(false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_prefs_about_legal, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		TextView version = (TextView) getView().findViewById(R.id.text);
		version.setText(getString(R.string.dialog_version) + " " + Util.getAppVersionStringLong(getActivity()));

		setLink(R.id.website, DorrarixConstants.DORRARIX_URI);
		setLink(R.id.termsOfService, DorrarixConstants.DORRARIX_TOS_URI);
		setLink(R.id.privacyPolicy, DorrarixConstants.DORRARIX_PRIVACY_URI);
	}

	/**
	 * The listener captures uri, so each row opens its own page. A view id missing from the layout
	 * makes findViewById return null, and this call then throws.
	 */
	protected void setLink(int viewId, final Uri uri) {
		getView().findViewById(viewId).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(Intent.ACTION_VIEW, uri));
			}
		});
	}
}
