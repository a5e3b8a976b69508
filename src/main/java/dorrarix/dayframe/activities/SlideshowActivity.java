package dorrarix.dayframe.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.MediaRouteActionProvider;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import dorrarix.dayframe.R;
import dorrarix.dayframe.slideshow.SlideshowContainer;
import dorrarix.photos.PhotoApp;
import dorrarix.util.L;

/**
 * Full-screen slideshow and photo browser. All of the work is done by the SlideshowContainer it
 * hosts; this activity hands it the launching intent, its lifecycle, its options menu and keys,
 * and owns the action bar the container shows and hides.
 *
 * Launch extras: "LAUNCHED_BY_USER", "LAUNCHED_BY_TIMER", "TIMER_ID", "LAUNCHED_BY_DAYDREAM", and
 * the container's own ("photoIndex", "autoPlay", "selectedPhotostreamKey", ...). A desk dock
 * launch carries Intent.CATEGORY_DESK_DOCK.
 */
public class SlideshowActivity extends ActionBarActivity {
	public static final String TAG = SlideshowActivity.class.getSimpleName();

	// custom action bar view (actionbar_app); the container looks up its castMessage view
	public View mActionBarIconTitle;
	protected TextView mActionBarTitle;
	protected TextView mActionBarSubTitle;
	protected ImageView mActionBarIcon;

	protected SlideshowContainer mSlideshowContainer;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		L.d();

		// Lets the window take the whole screen, ignoring the status bar.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
		// Runs before the container is created, so the action bar views exist whenever the
		// container looks them up.
		initActionBar();

		mSlideshowContainer = new SlideshowContainer(this, (PhotoApp) getApplication());
		// The launch flags are read first: the view set-up depends on who launched the slideshow.
		mSlideshowContainer.setIntentExtras(getIntent());
		setContentView(mSlideshowContainer.onCreateView(getIntent().getExtras()));
	}

	protected void initActionBar() {
		// Inflated with no parent; the action bar gives the custom view its layout params.
		mActionBarIconTitle = LayoutInflater.from(this).inflate(R.layout.actionbar_app, null);
		mActionBarTitle = (TextView) mActionBarIconTitle.findViewById(R.id.actionbarTitle);
		mActionBarSubTitle = (TextView) mActionBarIconTitle.findViewById(R.id.actionbarSubtitle);
		mActionBarIcon = (ImageView) mActionBarIconTitle.findViewById(R.id.icon);

		// getSupportActionBar() is null without an action bar theme; this code relies on one.
		final ActionBar actionBar = getSupportActionBar();
		actionBar.setTitle("");
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setCustomView(mActionBarIconTitle);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		mSlideshowContainer.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The menu holds the play button, the cast button and the shuffle, loop-single and zoom items,
	 * which the container uses in place of its button controls.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuItem play = menu.add(Menu.NONE, R.id.play, Menu.NONE, R.string.play_slideshow);
		play.setIcon(R.drawable.ic_play);
		MenuItemCompat.setShowAsAction(play, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
		MenuItem cast = menu.add(Menu.NONE, R.id.media_route_menu_item, Menu.NONE, R.string.playing_on_chromecast);
		MenuItemCompat.setShowAsAction(cast, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
		// The provider shows the cast route chooser for this item.
		MenuItemCompat.setActionProvider(cast, new MediaRouteActionProvider(this));
		MenuItem shuffle = menu.add(Menu.NONE, R.id.shuffle, Menu.NONE, R.string.menu_shuffle);
		MenuItemCompat.setShowAsAction(shuffle, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
		MenuItem loopSingle = menu.add(Menu.NONE, R.id.loopSingle, Menu.NONE, R.string.menu_loop_single);
		MenuItemCompat.setShowAsAction(loopSingle, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
		MenuItem zoom = menu.add(Menu.NONE, R.id.zoom, Menu.NONE, R.string.menu_zoom);
		MenuItemCompat.setShowAsAction(zoom, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
		// The items are added first, so that the cast manager and the container can find them by
		// id.
		mSlideshowContainer.getCastManager().onCreateOptionsMenu(menu);
		mSlideshowContainer.addMenu(menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// As in every lifecycle call here, super runs first and then the container.
		mSlideshowContainer.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The container sees keys first; only keys it does not handle, such as back, get the
		// default handling.
		return mSlideshowContainer.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The container handles menu items first, as it does for keys.
		return mSlideshowContainer.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		mSlideshowContainer.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mSlideshowContainer.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
		mSlideshowContainer.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
		mSlideshowContainer.onStop();
	}

	public void showActionBar(boolean show) {
		if (show) {
			getSupportActionBar().show();
		} else {
			getSupportActionBar().hide();
		}
	}

	/**
	 * A null subtitle hides the subtitle; an icon of 0 hides the icon.
	 */
	public void updateActionBar(String title, String subtitle, int icon) {
		// These views come from initActionBar, which onCreate runs first.
		mActionBarTitle.setText(title);

		if (subtitle != null) {
			mActionBarSubTitle.setText(subtitle);
			mActionBarSubTitle.setVisibility(View.VISIBLE);
		} else {
			// Cleared as well as hidden, so showing the view later does not bring back an old
			// subtitle.
			mActionBarSubTitle.setText("");
			mActionBarSubTitle.setVisibility(View.GONE);
		}

		if (icon != 0) {
			mActionBarIcon.setImageResource(icon);
			mActionBarIcon.setVisibility(View.VISIBLE);
		} else {
			mActionBarIcon.setVisibility(View.GONE);
		}
	}
}
