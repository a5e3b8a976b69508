/*
 * When the system starts this dream, it takes TimerService's full wake lock and launches
 * SlideshowUnlockerActivity in a fresh task, marked as launched by the daydream. It then ends the
 * dream at once, so the slideshow runs in the activity rather than in the dream window.
 * onAttachedToWindow makes the dream window interactive and full-screen, with the screen kept on
 * for the short time it is shown.
 */
package dorrarix.dayframe.services;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.service.dreams.DreamService;
import android.view.WindowManager;

import dorrarix.dayframe.activities.SlideshowUnlockerActivity;
import dorrarix.dayframe.slideshow.SlideshowContainer;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class SlideshowDaydream extends DreamService
{
    protected Handler mHandler;
    protected SlideshowContainer mSlideshowContainer;

    @Override
    public void onAttachedToWindow()
    {
        super.onAttachedToWindow();

        // make the dream interactive, lay out in the full screen and keep the screen on
        setInteractive(true);
        
        
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                               |WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onDreamingStarted()
    {
        super.onDreamingStarted();
        // Taken before finish() so the screen stays awake while the activity takes over; only
        // TimerService.releaseWakeLock drops it.
        TimerService.acquireWakeLock(getApplicationContext());

        Intent intent = new Intent(this, SlideshowUnlockerActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("LAUNCHED_BY_DAYDREAM", true);
        if (Build.VERSION.SDK_INT >= 11)
        {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }

        startActivity(intent);
        
        finish();
    }
}
