package dorrarix.dayframe.activities;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import dorrarix.dayframe.helper.DayframeIAPHelper;
import dorrarix.dayframe.util.DayFrameUtil;
import dorrarix.global.DorrarixConstants;
import dorrarix.util.ExceptionLogger;

/**
 * Base activity of the menu and onboarding screens: holds the custom action bar views and the
 * purchase helper, and opens the cross-links of the left drawer.
 */
public class CoreFragmentActivity extends ActionBarActivity {
	public static final String TAG = CoreFragmentActivity.class.getSimpleName();

	// custom action bar views, set by the subclass once its action bar layout is inflated
	protected TextView mActionBarTitle;
	protected TextView mActionBarSubTitle;
	protected ImageView mActionBarIcon;

	/**
	 * Set by subclasses; onPrimeClick hands it on as it is.
	 */
	protected DayframeIAPHelper mIAPHelper;

	public String getTag() {
		return TAG;
	}

	/**
	 * Empty here; subclasses set up their action bar and the views above.
	 */
	public void initActionBar() {
	}

	public void onCloudskipperClick() {
		openUri(DorrarixConstants.MARKET_CLOUDSKIPPER_URI);
	}

	public void onHdwidgetsClick() {
		openUri(DorrarixConstants.MARKET_HDWIDGETS_URI);
	}

	public void onNewsClick() {
		openUri(DorrarixConstants.BLOG_DORRARIX_URI);
	}

	/**
	 * Shows the prompt to upgrade to prime.
	 */
	public void onPrimeClick() {
		// The tag is the screen's tag plus "-prime", e.g. "CoreFragmentActivity-prime". Subclasses
		// change it by overriding getTag().
		DayFrameUtil.onPrimeAlertClick(this, getTag() + "-prime", mIAPHelper);
	}

	public void onStoreClick() {
		openUri(DorrarixConstants.MARKET_DORRARIX_URI);
	}

	/**
	 * A failure to open the link (no app handles it) is only logged.
	 */
	protected void openUri(Uri uri) {
		try {
			// Throws ActivityNotFoundException when no app handles the link; it is caught so the
			// screen stays open.
			startActivity(new Intent(Intent.ACTION_VIEW, uri));
		} catch (Exception e) {
			ExceptionLogger.log(e);
		}
	}

	/**
	 * An icon resource id of 0 means no icon: the icon view is hidden.
	 */
	public void updateActionBarIcon(int iconResId) {
		if (iconResId != 0) {
			// mActionBarIcon must have been set by the subclass before either overload is called.
			mActionBarIcon.setImageResource(iconResId);
			mActionBarIcon.setVisibility(View.VISIBLE);
		} else {
			mActionBarIcon.setVisibility(View.GONE);
		}
	}

	/**
	 * A null drawable means no icon: the icon view is hidden.
	 */
	public void updateActionBarIcon(Drawable drawable) {
		if (drawable != null) {
			mActionBarIcon.setImageDrawable(drawable);
			mActionBarIcon.setVisibility(View.VISIBLE);
		} else {
			mActionBarIcon.setVisibility(View.GONE);
		}
	}
}
