package dorrarix.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

/**
 * A list whose rows can be dragged to a new place by a grab strip at one side of the row. The
 * drop listener is told where a row was dropped; the adapter reorders the data. A row dragged
 * sideways off the list by more than half its width is handed to the remove listener instead.
 */
public class TouchListView extends ListView {

	public interface DropListener {
		void drop(int from, int to);
	}

	public interface RemoveListener {
		void remove(int which);
	}

	protected static final int GRABBER_WIDTH_DP = 48;

	protected DropListener mDropListener;
	protected RemoveListener mRemoveListener;
	protected int mGrabberGravity = Gravity.LEFT;
	protected int mGrabberWidth;

	protected int mDragFrom = AdapterView.INVALID_POSITION;
	protected View mDragView;
	protected Bitmap mDragBitmap;
	protected int mDragOffsetY;
	protected int mDragX;
	protected int mDragY;
	protected int mDownX;
	protected final Paint mDragPaint = new Paint();

	public TouchListView(Context context) {
		super(context);
		init(context);
	}

	public TouchListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public TouchListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		// 48 dp in px: at density 2.0 the strip is 96 px wide.
		mGrabberWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, GRABBER_WIDTH_DP,
				context.getResources().getDisplayMetrics());
		// Alpha 180 of 255 draws the dragged row partly see-through.
		mDragPaint.setAlpha(180);
	}

	/**
	 * Rows are grabbed at their left side.
	 */
	public void setDropListener(DropListener listener) {
		mDropListener = listener;
	}

	/**
	 * @param gravity the side of the row that is grabbed (its horizontal part: Gravity.LEFT or
	 *        Gravity.RIGHT)
	 */
	public void setDropListener(DropListener listener, int gravity) {
		mDropListener = listener;
		mGrabberGravity = gravity;
	}

	public void setRemoveListener(RemoveListener listener) {
		mRemoveListener = listener;
	}

	protected boolean isOnGrabber(int x) {
		// Only the horizontal bits are compared, so RIGHT | CENTER_VERTICAL still means the right
		// strip. Any other value means the left strip.
		if ((mGrabberGravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.RIGHT) {
			return x >= getWidth() - mGrabberWidth;
		}
		return x <= mGrabberWidth;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// A drag starts only with a drop listener set and a down on a row inside the grab strip.
		// Returning true sends the rest of the gesture to onTouchEvent instead of the rows.
		if (mDropListener != null && ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			int x = (int) ev.getX();
			int y = (int) ev.getY();
			int position = pointToPosition(x, y);
			if (position != AdapterView.INVALID_POSITION && isOnGrabber(x)) {
				startDrag(position, x, y);
				return true;
			}
		}
		return super.onInterceptTouchEvent(ev);
	}

	protected void startDrag(int position, int x, int y) {
		// The child index is the position less the first visible one. A row not on screen starts
		// no drag, and mDragFrom stays unset.
		View row = getChildAt(position - getFirstVisiblePosition());
		if (row == null) {
			return;
		}
		row.setDrawingCacheEnabled(true);
		Bitmap cache = row.getDrawingCache();
		// The image is copied before the cache is turned off on the next line. A row that gives no
		// cache drags with no image.
		mDragBitmap = cache == null ? null : Bitmap.createBitmap(cache);
		row.setDrawingCacheEnabled(false);

		mDragFrom = position;
		mDragView = row;
		// Keeps the grab point under the finger: a touch at y 130 on a row whose top is 100 gives
		// 30, so the image is drawn 30 px above the finger.
		mDragOffsetY = y - row.getTop();
		mDownX = x;
		mDragX = x;
		mDragY = y;
		// The row itself is hidden so only the floating image shows; stopDrag makes it visible
		// again.
		row.setVisibility(View.INVISIBLE);
		invalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mDragFrom == AdapterView.INVALID_POSITION) {
			return super.onTouchEvent(ev);
		}

		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_MOVE:
			mDragX = (int) ev.getX();
			mDragY = (int) ev.getY();
			// Scrolls while the row is held near the top or bottom edge.
			int edge = getHeight() / 6;
			if (mDragY < edge) {
				smoothScrollBy(-edge / 4, 0);
			} else if (mDragY > getHeight() - edge) {
				smoothScrollBy(edge / 4, 0);
			}
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
			stopDrag((int) ev.getX(), (int) ev.getY(), true);
			break;
		case MotionEvent.ACTION_CANCEL:
			stopDrag((int) ev.getX(), (int) ev.getY(), false);
			break;
		}
		return true;
	}

	protected void stopDrag(int x, int y, boolean drop) {
		int from = mDragFrom;
		// Drag state is cleared and the row shown again whether the gesture ended in a drop or a
		// cancel.
		mDragFrom = AdapterView.INVALID_POSITION;
		if (mDragView != null) {
			mDragView.setVisibility(View.VISIBLE);
			mDragView = null;
		}
		if (mDragBitmap != null) {
			mDragBitmap.recycle();
			mDragBitmap = null;
		}
		invalidate();

		if (!drop) {
			return;
		}

		// A sideways move of more than half the width removes the row instead: at 720 px wide, 361
		// px or more. Without a remove listener the row just returns to its place.
		if (Math.abs(x - mDownX) > getWidth() / 2) {
			if (mRemoveListener != null) {
				mRemoveListener.remove(from);
			}
			return;
		}

		// The target row is looked up at the horizontal centre, so the finger's sideways position
		// doesn't matter.
		int to = pointToPosition(getWidth() / 2, y);
		// Dropping above the first visible row targets the first visible position. Anywhere else
		// outside a row targets the adapter's last item.
		if (to == AdapterView.INVALID_POSITION) {
			// Above the first row or below the last one.
			to = y < 0 || (getChildCount() > 0 && y < getChildAt(0).getTop()) ? getFirstVisiblePosition()
					: getCount() - 1;
		}
		// mDropListener is set here, since a drag only starts with one.
		mDropListener.drop(from, to);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (mDragBitmap != null) {
			// The image moves sideways with the finger from where the drag began, and vertically
			// keeps mDragOffsetY.
			canvas.drawBitmap(mDragBitmap, mDragX - mDownX, mDragY - mDragOffsetY, mDragPaint);
		}
	}
}
