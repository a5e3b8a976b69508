/*
 * Adapts the pull-to-refresh library's default header so it still works below Honeycomb. On
 * Honeycomb and newer, showing and minimizing defer to the base class; on older releases they only
 * change view visibility. onViewCreated caches the header's content layout, which the
 * older-release path of onRefreshMinimized needs, so that call must come after the view is
 * created.
 */
package dorrarix.dayframe;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;

import uk.co.senab.actionbarpulltorefresh.library.DefaultHeaderTransformer;

public class PullToRefreshHeaderTransformer extends DefaultHeaderTransformer {
	protected ViewGroup mContentLayout;
	@Override
	protected int getActionBarTitleStyle(Context context) {
		return 0;
	}

	@Override
	protected int getMinimumApiLevel() {
		return Build.VERSION_CODES.FROYO;
	}
	
	@Override
	public boolean showHeaderView() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			return super.showHeaderView();
		}
		else {
			getHeaderView().setVisibility(View.VISIBLE);
			return true;
		}
		
	}
	
	@Override
	public boolean hideHeaderView() {
		// Hiding sets the header to GONE and resets it, whatever the API level.
		getHeaderView().setVisibility(View.GONE);
		onReset();
		return true;
		
	}
	
	@Override
	public void onRefreshMinimized() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			super.onRefreshMinimized();
		} else {
			mContentLayout.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onViewCreated(Activity activity, View headerView) {
		super.onViewCreated(activity, headerView);
		mContentLayout = (ViewGroup) headerView.findViewById(R.id.ptr_content);
	}
}
