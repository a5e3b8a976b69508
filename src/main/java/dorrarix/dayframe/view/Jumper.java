/*
 * Keeps this frame at a random spot inside its parent and moves it again every minute. Attaching
 * to a window posts a runnable to the view's handler; each run reads the measured sizes of the
 * frame and its parent, picks new X and Y offsets, and reposts itself sixty seconds later.
 */
package dorrarix.dayframe.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Moves itself to a random position inside its parent once a minute.
 */
public class Jumper extends FrameLayout
{

    Runnable mRunnable = new Runnable(){

	@Override
	public void run()
	{
	    View parentView = (View) getParent();
	    // Returning here skips the repost, so the jumping stops until the next attach posts the
	    // runnable again.
	    if (parentView == null)
		return;

	    float jumperWidth = getMeasuredWidth();
	    float jumperHeight = getMeasuredHeight();
	    float parentWidth = parentView.getMeasuredWidth();
	    float parentHeight = parentView.getMeasuredHeight();

	    // Math.random() is in [0, 1), so with a 1000-wide parent and a 200-wide frame X lands
	    // somewhere in [0, 800).
	    setX((float) Math.random() * (parentWidth - jumperWidth));
	    setY((float) Math.random() * (parentHeight - jumperHeight));
	    postDelayed(this, 60 * 1000);
	}};

    public Jumper(Context context)
    {
	super(context);
    }

    public Jumper(Context context, AttributeSet attrs)
    {
	super(context, attrs);
    }

    public Jumper(Context context, AttributeSet attrs, int defStyle)
    {
	super(context, attrs, defStyle);
    }

    @Override
    public void onAttachedToWindow()
    {
	super.onAttachedToWindow();
	getHandler().post(mRunnable);
    }
}
