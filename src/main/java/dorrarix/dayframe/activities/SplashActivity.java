/*
 * Shows a syncing message until a local broadcast reports that SyncManager reached READY, then
 * opens DayFrameMenuActivity and finishes. If the photostreams playlist already has streams at
 * that moment, the show-prime preference is turned on and onboarding is turned off before the menu
 * opens. Besides the launch path, the class carries a cloud shared-preferences test: testSync
 * opens a test store and syncs it, while read, write and onClick show a stored random value in the
 * splash text.
 */
package dorrarix.dayframe.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import dorrarix.auth.GoogleAccountManager;
import dorrarix.auth.NoGoogleAccountException;
import dorrarix.cloudprefs.CloudSharedPreferences;
import dorrarix.dayframe.DayFramePrefsUtil;
import dorrarix.dayframe.R;
import dorrarix.dayframe.managers.PlaylistManager;
import dorrarix.dayframe.managers.SyncManager;
import dorrarix.photos.PhotoApp;
import dorrarix.util.ExceptionLogger;
import dorrarix.util.L;
import dorrarix.util.Util;

import java.lang.ref.WeakReference;

public class SplashActivity extends Activity {
    protected PhotoApp mApp;
    protected CloudSharedPreferences mTestPref;

    // cloud shared prefs test
    protected TestSyncListener mTestSyncListener;
    private SharedPreferences.OnSharedPreferenceChangeListener mChangeListener;

    protected SyncManager mSyncManager;

    public SplashActivity() {
        super();
    }

    /**
     * Expects a serializable SyncState under the state extra; any state other than READY is only
     * logged.
     */
    BroadcastReceiver mSyncCompleteReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            SyncManager.SyncState stateChanged = (SyncManager.SyncState) intent.getSerializableExtra("state");
            L.d("stateChanged: %s", stateChanged);
            if (stateChanged.equals(SyncManager.SyncState.READY)) {
                syncComplete();
            }

        }

    };

    /**
     * Holds the activity through a WeakReference, so a pending sync callback does not keep a
     * finished activity in memory; failures are only logged.
     */
    public static class TestSyncListener implements CloudSharedPreferences.SyncListener {

        protected final WeakReference<SplashActivity> mmParent;

        public TestSyncListener(SplashActivity parent) {

            mmParent = new WeakReference<SplashActivity>(parent);

        }

        @Override
        public void onFailure(int errorCode, String errorMessage) {
            L.e("PlaylistSyncListener");

            L.e("errorCode: %s, errorMsg: %s", "" + errorCode, errorMessage);
        }

        @Override
        public void onSuccess(boolean newValues) {
            L.d("PlaylistSyncListener");

            SplashActivity parent = mmParent.get();

            // Reads again only when the sync brought new values and the activity is still
            // reachable.
            if (parent != null && newValues) {
                parent.testSyncComplete();
            }

        }
    }

    /**
     * Click handler for the write and read buttons; both use mTestPref, which only testSync
     * assigns, so testSync must run first.
     */
    public void onClick(View v) {
        L.d();
        switch (v.getId()) {
        case R.id.writeBtn:
            write();
            break;
        case R.id.readBtn:
            read();

            break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so that it applies to the window and to the
        // inflated layout.
        setTheme(R.style.AppTheme);

        super.onCreate(savedInstanceState);

        mApp = (PhotoApp) this.getApplication();
        setContentView(R.layout.activity_splash);

        TextView splashTxt = (TextView) findViewById(R.id.splash_text);
        splashTxt.setText(getResources().getString(R.string.splash_syncing));

    }

    @Override
    protected void onStart() {
        super.onStart();

        // Registered in onStart and removed in onStop, so a restarted activity hears sync
        // completion again; stores that synced meanwhile announce READY again.
        Util.registerLocalReceiver(this, mSyncCompleteReceiver,
                "dorrarix.dayframe.SYNC_COMPLETE");
        mSyncManager = SyncManager.getInstance(mApp);
    }

    @Override
    protected void onStop() {

        super.onStop();
        Util.unregisterLocalSafe(this, mSyncCompleteReceiver);

    }

    protected void read() {
        // Defaults to 0 when no rand value is stored yet.
        final int rand = mTestPref.getInt("rand", 0);
        L.i("rand: %d", rand);

        // Posted through runOnUiThread, so the text update lands on the main thread whichever
        // callback called read.
        runOnUiThread(new Runnable() {
            public void run() {
                ((TextView) findViewById(R.id.splash_text)).setText("read: " + rand);
            }
        });

    }

    protected void syncComplete() {
        L.d();

        // launch the app
        TextView splashTxt = (TextView) findViewById(R.id.splash_text);
        splashTxt.setText(getResources().getString(R.string.splash_syncing_done));

        // users who already have streams in their playlist skip onboarding
        if (PlaylistManager.getInstance(mApp).getPhotostreamsPlaylist().hasStreams()) {

            DayFramePrefsUtil.setShowPrimePref(getApplicationContext(), true);
            DayFramePrefsUtil.setShowOnBoardingPref(getApplicationContext(), false);
        }

        Intent menuIntent = new Intent(this, DayFrameMenuActivity.class);
        startActivity(menuIntent);
        // Finishing takes the splash off the back stack, so Back from the menu does not return
        // here.
        finish();

    }

    protected void testSync() {
        // A new listener is made on each call, bound weakly to this activity.
        mTestSyncListener = new TestSyncListener(this);

        try {
            // Opens the test1 store for the current Google account; without an account,
            // NoGoogleAccountException is logged and no store, listener or sync is set up.
            mTestPref = CloudSharedPreferences.getSharedPreferences(this,
                    GoogleAccountManager.getCurrentAccountName(this), "test1", 0,
                    mTestSyncListener, true);

            mChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {

                @Override
                public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                        String key) {

                    L.i("onSharedPreferenceChanged key: %s", key);

                    read();

                }
            };
            // Any key change, including the one write makes, triggers read and refreshes the text.
            mTestPref.registerOnSharedPreferenceChangeListener(mChangeListener);
            mTestPref.sync();
        } catch (NoGoogleAccountException e) {
            ExceptionLogger.log(e);
            e.printStackTrace();
        }
    }

    protected void testSyncComplete() {
        L.i();

        read();
    }

    protected void write() {
        SharedPreferences.Editor editor = mTestPref.edit();

        // The value from Util.getRandom(20) is stored under rand, the same key read uses.
        final int rand = Util.getRandom(20);
        editor.putInt("rand", rand);

        editor.commit();

        L.i("rand: %d", rand);

        runOnUiThread(new Runnable() {
            public void run() {
                ((TextView) findViewById(R.id.splash_text)).setText("wrote: " + rand);
            }
        });

    }
}
