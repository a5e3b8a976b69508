package dorrarix.dayframe.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.FrameLayout;
import android.widget.Toast;

import dorrarix.dayframe.R;
import dorrarix.dayframe.model.photostreams.Photostream;
import dorrarix.dayframe.model.photostreams.PhotostreamFactory;
import dorrarix.photos.PhotoApp;
import dorrarix.photos.base.LoginFragment;
import dorrarix.photos.callback.AuthorizeListener;
import dorrarix.photos.constant.PhotoSource;
import dorrarix.util.ExceptionLogger;
import dorrarix.util.L;

/**
 * Signs in to the photo source whose code is in the "Source" extra, with that source's login
 * screen, and finishes with RESULT_OK once signed in (RESULT_CANCELED otherwise).
 */
public class LoginActivity extends FragmentActivity {
	public static final String TAG = LoginActivity.class.getSimpleName();

	protected PhotoSource mSource;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		FrameLayout layout = new FrameLayout(this);
		layout.setId(R.id.fragment_layout);
		setContentView(layout);

		setResult(RESULT_CANCELED);

		mSource = PhotoSource.fromString(getIntent().getStringExtra("Source"));
		L.d("source: %s", mSource);

		if (mSource == null) {
			finish();
			return;
		}

		// A login screen kept through a rotation goes on. One that the system restored after the
		// process was stopped has lost its keys and listener, so a new one takes its place.
		if (savedInstanceState == null || getLastNonConfigurationInstance() == null
				&& getSupportFragmentManager().findFragmentById(R.id.fragment_layout) != null) {
			Photostream photostream = PhotostreamFactory.createPhotostream((PhotoApp) getApplication(), mSource);
			LoginFragment fragment = photostream.getLoginFragment(this, new LoginAuthorizeListener());

			// Sources without a login screen sign in through their own flow.
			if (fragment != null) {
				getSupportFragmentManager().beginTransaction().replace(R.id.fragment_layout, fragment).commitNow();
			} else {
				photostream.authorize(this, new LoginAuthorizeListener());
			}
		}
	}

	protected class LoginAuthorizeListener implements AuthorizeListener {

		@Override
		public void onFailure(int errorCode, String errorMsg, Exception e) {
			L.e("errorCode: %s, errorMsg: %s", "" + errorCode, errorMsg);
			ExceptionLogger.log(e);

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(LoginActivity.this, R.string.error_proccessing_request, Toast.LENGTH_LONG).show();
					finish();
				}
			});
		}

		@Override
		public void onSuccess(boolean isAuthorized) {
			L.d("isAuthorized: %s", isAuthorized);

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					setResult(RESULT_OK);
					finish();
				}
			});
		}
	}
}
