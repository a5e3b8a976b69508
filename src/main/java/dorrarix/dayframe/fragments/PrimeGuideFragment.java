package dorrarix.dayframe.fragments;

import dorrarix.dayframe.R;

/**
 * "What's in Prime?": the guide screen with the prime pages (view_prime_page0..N), whose prompt
 * button offers the upgrade.
 */
public class PrimeGuideFragment extends UserGuideFragment {

	@Override
	protected String getPrefix() {
		// Prefix of the page layouts: view_prime_page0 onward.
		return "view_prime_page";
	}

	@Override
	public void onResume() {
		super.onResume();
		// Set on every resume, so the title comes back after another screen has changed it.
		getDfActivity().setupActionbarFromFragment(getString(R.string.prime_alert_title), null, 0, false, false);
	}
}
