/*
 * Bridges a timer or daydream trigger to the slideshow. It shows over the lock screen, dismisses
 * the keyguard and keeps the screen on, then on each resume either schedules the slideshow
 * directly for a daydream launch or looks up the timer named by the TIMER_ID extra. A screensaver
 * timer first selects its playlist or photostream in PlaylistManager and then schedules
 * SlideshowActivity after a second. An app timer holds a wake lock and launches its app after a
 * second. The handler is created in onResume, and the started flag stops the delayed runnable from
 * launching twice; pausing finishes the activity, and finish gives back the keep-screen-on flag
 * and the wake lock.
 */
package dorrarix.dayframe.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.view.WindowManager;

import dorrarix.dayframe.R;
import dorrarix.dayframe.managers.PlaylistManager;
import dorrarix.dayframe.model.Playlist;
import dorrarix.dayframe.model.photostreams.Photostream;
import dorrarix.dayframe.model.timers.AppTimer;
import dorrarix.dayframe.model.timers.ScreensaverTimer;
import dorrarix.dayframe.model.timers.Timer;
import dorrarix.dayframe.model.timers.TimerType;
import dorrarix.dayframe.services.TimerService;
import dorrarix.photos.PhotoApp;
import dorrarix.util.ExceptionLogger;
import dorrarix.util.L;

public class SlideshowUnlockerActivity extends Activity {

	public static final String TAG = SlideshowUnlockerActivity.class
            .getSimpleName();

	protected Handler mHandler;
	/**
	 * Id of the timer behind this launch, read from the TIMER_ID extra; -1 means none, and it
	 * stays -1 on the daydream path because onResume never sets it there.
	 */
	protected long mTimerId = -1;
	/**
	 * Set once startSlideshow runs; the delayed runnable checks it, so a second posting does not
	 * start SlideshowActivity again.
	 */
	protected boolean mSlideshowStarted = false;
	/**
	 * Delays in milliseconds handed to Handler.postDelayed before launching the app or the
	 * slideshow.
	 */
	public static final int APP_DELAY = 1000;
	public static final int SLIDESHOW_DELAY = 1000;

    /**
     * Callback shape for reporting a slideshow start: an error code and message on failure, or
     * plain success.
     */
    public interface SlideshowRunnableListener {
        public void onFailure(int errorCode, String errorString);

        public void onSuccess();
    }

	@Override
	public void finish() {
        // Every exit path, including the finish in onPause, drops the keep-screen-on flag added in
        // onCreate and releases TimerService's wake lock.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        TimerService.releaseWakeLock();
        super.finish();
    }

	protected void handleTimers() {
		
		// Defaults to -1 when the extra is missing; a null timer from the lookup makes this method
		// do nothing at all.
		mTimerId = getIntent().getLongExtra("TIMER_ID", -1);
		
		L.d("mTimerId: %d", mTimerId);
		
		Timer timer = Timer.getTimerByID(this, mTimerId);

		if (timer != null){
		
			if (TimerType.SCREENSAVER.equals(timer.getTimerType())){
				
				// Only a successful playlist selection leads to the slideshow; on failure the
				// timer's slideshow is stopped and the activity closes.
				if(setPlaylistForScreensaverTimer((ScreensaverTimer)timer)){
					
					L.d("Set playlist succesfully, starting screensaver...");
					
					startSlideshowWithDelay(mTimerId);
				} else {
					
					L.e("Problem setting playlist, finishing...");
					
					((ScreensaverTimer)timer).stopSlideshow(this, true);
					finish();
				}
				
			} else if (TimerType.LAUNCH_AN_APP.equals(timer.getTimerType())) {
				// The wake lock is taken before the delay and released inside the runnable after
				// launchApp, so the device stays awake across the one-second wait.
				TimerService.acquireWakeLock(this);
				
				mHandler.postDelayed(
                        new Runnable() {
                            @Override
                            public void run() {
                                ((AppTimer) timer).launchApp(SlideshowUnlockerActivity.this);
                                TimerService.releaseWakeLock();
                            }
                        },
                        APP_DELAY);
			}
		}		
		
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        L.d();
        super.onCreate(savedInstanceState);

        // requestWindowFeature must come before setContentView; the flags let this activity appear
        // over the lock screen, dismiss the keyguard and keep the screen from sleeping while it
        // waits.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_slideshow_unlocker);

    }

    @Override
    protected void onPause() {
        super.onPause();
        L.d();
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        L.d();
        // A fresh Handler on each resume is needed because startSlideshow sets the field to null
        // after launching.
        mHandler = new Handler();
		
		
		if (getIntent().getBooleanExtra("LAUNCHED_BY_DAYDREAM", false)){
			startSlideshowWithDelay(-1L);
		} else {
			handleTimers();
		}
    }

	/**
	 * Returns true unless an exception is thrown, so a null timer, a null slideshow, or a type
	 * other than PLAYLIST or STREAM still counts as success with nothing selected; a value whose
	 * class does not match its type fails the cast and yields false.
	 */
	protected boolean setPlaylistForScreensaverTimer(ScreensaverTimer screensaverTimer) {
		
		try {
			PlaylistManager pm = PlaylistManager.getInstance((PhotoApp)this.getApplicationContext());
			
			if (screensaverTimer != null && screensaverTimer.getSlideshow() != null){
				
				L.d("screensaverTimer.toJson: %s",screensaverTimer.toJson()); 
				
				Object value =  screensaverTimer.getSlideshow().getValue();
				
				if (screensaverTimer.getSlideshow().getType().equals("PLAYLIST")){
					pm.selectPlaylist(((Playlist)value));
					
					L.d("pm.getSelectedPlaylist().toString(): %s", pm.getSelectedPlaylist().toString());
					
				} else if (screensaverTimer.getSlideshow().getType().equals("STREAM")){

					Photostream photostream = (Photostream)value;
					// The photostreams playlist is selected first, then the stream within it.
					pm.selectPhotostreamsPlaylist();
					pm.setSelectedStream(this, photostream);
					
					L.d("pm.getSelectedStream.toString(): %s", pm.getSelectedPhotostream().toString());
				}
			}

			return true;
		} catch (Exception e){
			L.e("Problem in setPlaylistForScreensaverTimer");
			ExceptionLogger.log(e);
			e.printStackTrace();

			return false;
		}
	}

    protected void startSlideshow(long timerId) {
        L.d();
        PlaylistManager pm = PlaylistManager
                .getInstance((PhotoApp) getApplication());

        Intent slideshowIntent = new Intent(SlideshowUnlockerActivity.this,
                SlideshowActivity.class);

        // Starts at the selected stream's current photo index, or 0 when no stream is selected.
        if (pm.getSelectedPhotostream() != null){
            slideshowIntent.putExtra("photoIndex", pm.getSelectedPhotostream().getSelectedPhotoIndex());
        } else {
            slideshowIntent.putExtra("photoIndex", 0);
        }
        slideshowIntent
        				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // FLAG_ACTIVITY_CLEAR_TASK exists only from API 11, so older devices get NEW_TASK alone.
        if (Build.VERSION.SDK_INT >= 11)
            slideshowIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // A real timer id is passed on with LAUNCHED_BY_TIMER; -1 is sent as LAUNCHED_BY_DAYDREAM
        // instead.
        if (timerId != -1) {
            slideshowIntent.putExtra("LAUNCHED_BY_TIMER", true);
            slideshowIntent.putExtra("TIMER_ID", timerId);
        } else {
            slideshowIntent.putExtra("LAUNCHED_BY_DAYDREAM", true);
        }
        startActivity(slideshowIntent);
        mHandler = null;
        mSlideshowStarted = true;
        
    }

    /**
     * Reads the mTimerId field rather than an argument, since startSlideshowWithDelay does not
     * forward its timerId parameter.
     */
    protected final Runnable mSlideShowRunnable = new Runnable() {
		public void run() {
			if (!mSlideshowStarted) {
				startSlideshow(mTimerId);
			}
		}
	};

    /**
     * Needs mHandler to be non-null, which onResume ensures before either caller runs.
     */
    protected void startSlideshowWithDelay(long timerId) {

        mHandler.postDelayed(mSlideShowRunnable, SLIDESHOW_DELAY);
    }
}
