/*
 * Stand-in for ActionBar-PullToRefresh's DefaultHeaderTransformer, 0.7-style API (not served by
 * any registry in a version with this API). It shows and hides the header view the app gave the
 * attacher. It brings no resources of its own: the header's text, progress bar and content views
 * are found by the ids ptr_text, ptr_progress and ptr_content in the app's package, and any of them
 * may be missing.
 */
package uk.co.senab.actionbarpulltorefresh.library;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

public class DefaultHeaderTransformer extends PullToRefreshAttacher.HeaderTransformer {
	private View mHeaderView;
	private ViewGroup mContentLayout;
	private TextView mHeaderTextView;
	private ProgressBar mHeaderProgressBar;

	private CharSequence mPullRefreshLabel = "Pull to refresh";
	private CharSequence mRefreshingLabel = "Refreshing";

	@Override
	public void onViewCreated(Activity activity, View headerView) {
		mHeaderView = headerView;
		View text = findViewByName(activity, headerView, "ptr_text");
		mHeaderTextView = text instanceof TextView ? (TextView) text : null;
		View progress = findViewByName(activity, headerView, "ptr_progress");
		mHeaderProgressBar = progress instanceof ProgressBar ? (ProgressBar) progress : null;
		View content = findViewByName(activity, headerView, "ptr_content");
		mContentLayout = content instanceof ViewGroup ? (ViewGroup) content : null;

		final int titleTextStyle = getActionBarTitleStyle(activity);
		if (mHeaderTextView != null && titleTextStyle != 0) {
			mHeaderTextView.setTextAppearance(activity, titleTextStyle);
		}
		onReset();
	}

	@Override
	public void onReset() {
		if (mHeaderProgressBar != null) {
			mHeaderProgressBar.setVisibility(View.GONE);
			mHeaderProgressBar.setIndeterminate(false);
			mHeaderProgressBar.setProgress(0);
		}
		if (mHeaderTextView != null) {
			mHeaderTextView.setVisibility(View.VISIBLE);
			mHeaderTextView.setText(mPullRefreshLabel);
		}
		if (mContentLayout != null) {
			mContentLayout.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onPulled(float percentagePulled) {
		if (mHeaderProgressBar != null) {
			mHeaderProgressBar.setVisibility(View.VISIBLE);
			mHeaderProgressBar.setProgress(Math.round(mHeaderProgressBar.getMax() * percentagePulled));
		}
	}

	@Override
	public void onRefreshStarted() {
		if (mHeaderTextView != null) {
			mHeaderTextView.setText(mRefreshingLabel);
		}
		if (mHeaderProgressBar != null) {
			mHeaderProgressBar.setVisibility(View.VISIBLE);
			mHeaderProgressBar.setIndeterminate(true);
		}
	}

	@Override
	public void onReleaseToRefresh() {
		if (mHeaderProgressBar != null) {
			mHeaderProgressBar.setProgress(mHeaderProgressBar.getMax());
		}
	}

	/**
	 * The header's content is hidden; the header itself stays until the refresh ends.
	 */
	@Override
	public void onRefreshMinimized() {
		if (mContentLayout != null) {
			mContentLayout.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * @return whether the header's visibility changed
	 */
	@Override
	public boolean showHeaderView() {
		final boolean changeVis = mHeaderView.getVisibility() != View.VISIBLE;
		if (changeVis) {
			mHeaderView.setVisibility(View.VISIBLE);
		}
		return changeVis;
	}

	/**
	 * @return whether the header's visibility changed
	 */
	@Override
	public boolean hideHeaderView() {
		final boolean changeVis = mHeaderView.getVisibility() != View.GONE;
		if (changeVis) {
			mHeaderView.setVisibility(View.GONE);
			onReset();
		}
		return changeVis;
	}

	public View getHeaderView() {
		return mHeaderView;
	}

	public void setPullText(CharSequence pullText) {
		mPullRefreshLabel = pullText;
		if (mHeaderTextView != null) {
			mHeaderTextView.setText(mPullRefreshLabel);
		}
	}

	public void setRefreshingText(CharSequence refreshingText) {
		mRefreshingLabel = refreshingText;
	}

	/**
	 * The text appearance of the action bar's title, which the header text takes; 0 for none.
	 */
	protected int getActionBarTitleStyle(Context context) {
		TypedArray actionBarStyle = context.obtainStyledAttributes(new int[] { android.R.attr.actionBarStyle });
		int actionBarStyleRes = actionBarStyle.getResourceId(0, 0);
		actionBarStyle.recycle();
		if (actionBarStyleRes == 0) {
			return 0;
		}
		TypedArray title = context.obtainStyledAttributes(actionBarStyleRes, new int[] { android.R.attr.titleTextStyle });
		int titleTextStyle = title.getResourceId(0, 0);
		title.recycle();
		return titleTextStyle;
	}

	private static View findViewByName(Context context, View headerView, String idName) {
		int id = context.getResources().getIdentifier(idName, "id", context.getPackageName());
		return id != 0 ? headerView.findViewById(id) : null;
	}
}
