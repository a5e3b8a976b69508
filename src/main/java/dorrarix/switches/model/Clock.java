/*
 * Draws an analog clock switch from two themed hand images: the hour hand is rotated into one
 * bitmap and the minute hand into another, and the two are stacked in a background view and an
 * icon view. setIcon renders into plain ImageViews. setWidgetButtonState repeats the same drawing
 * for RemoteViews or a preview, loading resources from the given package. The switch has no on/off
 * state; its text is the current time, and tapping launches the intent from Util.getClockIntent
 * when the preference allows it.
 */
package dorrarix.switches.model;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.view.View;
import android.widget.ImageView;
import android.widget.RemoteViews;

import dorrarix.util.DateTimeUtil;
import dorrarix.util.PrefsUtil;
import dorrarix.util.Util;
import dorrarix.util.WidgetComponentUtil;

import java.util.Date;

public class Clock extends SwitchModel {

	public final static String STATE_CHANGED = "dorrarix.UPDATE_TIME";
	public final static String ID = "clock";
	public final static String TOGGLE = "dorrarix.switches.TOGGLE_CLOCK";

	/**
	 * There is no on/off state to report, so -1 is returned whatever the refresh flag says.
	 */
	@Override
	public int getState(Context ctx, boolean refresh) {
		return -1;
	}

	@Override
	public boolean toggle(Context ctx) {
		openClockSettingsScreen(ctx);
		return true;
	}

	@Override
	public void setIcon(Context ctx, ImageView iv, ImageView ivBg, String iconTheme, int state, int alphaMax, int alphaMin) {

		// Both hand bitmaps are squares 72 dp on a side, and each hand is rotated about the centre
		// of that square.
		int targetWidth = Util.dpToPx(ctx, 72);

		Date d = new Date();
		long hrs = d.getHours();
		long mins = d.getMinutes();

		// getHours gives 0 to 23; folding by 12 gives 0 to 11, so 14:00 and 2:00 point the hour
		// hand the same way.
		final long divider = 12;
		if (hrs > divider - 1)
			hrs -= divider;

		Resources r = null;
		// If the resource lookup throws, the trace is only printed and r stays null.
		try {
			r = Util.getResources(ctx, ctx.getPackageName());
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Hours
		int hrsRotation = (int) ((hrs / (float) divider) * 360);
		// Each hour is 30 degrees and the hand moves another half degree per minute, each term
		// truncated to int separately: at 3:30 the angle is 90 + 15 = 105 degrees, and at 1:07 it
		// is 30 + 3.
		hrsRotation += (int) ((mins / (float) 60) * 1.0f / (float) divider * 360);

		int hrsR = Util.getDrawableResource(ctx, ctx.getPackageName(), "switch_" + iconTheme + "_clock_hrs");
		Bitmap hrsBM = BitmapFactory.decodeResource(r, hrsR);
		Bitmap hrsBitmap = Bitmap.createBitmap(targetWidth, targetWidth, Bitmap.Config.ARGB_4444);
		Canvas hrsCanvas = new Canvas(hrsBitmap);
		Matrix hrsMatrix = new Matrix();
		hrsMatrix.setRotate(hrsRotation, targetWidth / 2, targetWidth / 2);
		// The hour image is drawn through the rotation matrix onto a square that starts
		// transparent; ARGB_4444 keeps an alpha channel.
		hrsCanvas.drawBitmap(hrsBM, hrsMatrix, new Paint(Paint.ANTI_ALIAS_FLAG));

		// Minutes
		int minsRotation = (int) ((mins / (float) 60) * 360);

		int minsR = Util.getDrawableResource(ctx, ctx.getPackageName(), "switch_" + iconTheme + "_clock_mins");
		Bitmap minsBM = BitmapFactory.decodeResource(r, minsR);
		Bitmap minsBitmap = Bitmap.createBitmap(targetWidth, targetWidth, Bitmap.Config.ARGB_4444);
		Canvas minsCanvas = new Canvas(minsBitmap);
		Matrix minsMatrix = new Matrix();
		// minsRotation is the minutes times 6 degrees, so 30 minutes points at 180 degrees;
		// seconds play no part.
		minsMatrix.setRotate(minsRotation, targetWidth / 2, targetWidth / 2);
		minsCanvas.drawBitmap(minsBM, minsMatrix, new Paint(Paint.ANTI_ALIAS_FLAG));

		ivBg.setVisibility(View.VISIBLE);
		iv.setVisibility(View.VISIBLE);
		// The hour hand goes into the background view so the minute hand is drawn over it, and
		// both are tinted with the inherited mIconColor.
		ivBg.setImageBitmap(hrsBitmap);
		iv.setImageBitmap(minsBitmap);

		ivBg.setColorFilter(mIconColor);
		iv.setColorFilter(mIconColor);

	}

	@Override
	public void setWidgetButtonState(Context ctx, String packageName, String iconTheme, int state, RemoteViews widgetView, View previewView, int iconBackgroundR, int iconR, int indicatorR) {

		// The hands are drawn here only when setSimpleSwitchState returns false.
		if (!setSimpleSwitchState(ctx, packageName, iconTheme, state, widgetView, previewView, iconBackgroundR, iconR, indicatorR)) {

			int targetWidth = Util.dpToPx(ctx, 72);

			Date d = new Date();
			long hrs = d.getHours();
			long mins = d.getMinutes();

			final long divider = 12;
			if (hrs > divider - 1)
				hrs -= divider;

			Resources r = null;
			try {
				// Resources are loaded from packageName rather than from the context's own
				// package, so the theme's hand images are looked up there.
				r = Util.getResources(ctx, packageName);
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Hours
			int hrsRotation = (int) ((hrs / (float) divider) * 360);
			hrsRotation += (int) ((mins / (float) 60) * 1.0f / (float) divider * 360);

			int hrsR = Util.getDrawableResource(ctx, packageName, "switch_" + iconTheme + "_clock_hrs");
			Bitmap hrsBM = BitmapFactory.decodeResource(r, hrsR);
			Bitmap hrsBitmap = Bitmap.createBitmap(targetWidth, targetWidth, Bitmap.Config.ARGB_4444);
			Canvas hrsCanvas = new Canvas(hrsBitmap);
			Matrix hrsMatrix = new Matrix();
			hrsMatrix.setRotate(hrsRotation, targetWidth / 2, targetWidth / 2);
			hrsCanvas.drawBitmap(hrsBM, hrsMatrix, new Paint(Paint.ANTI_ALIAS_FLAG));

			// Minutes
			int minsRotation = (int) ((mins / (float) 60) * 360);

			int minsR = Util.getDrawableResource(ctx, packageName, "switch_" + iconTheme + "_clock_mins");
			Bitmap minsBM = BitmapFactory.decodeResource(r, minsR);
			Bitmap minsBitmap = Bitmap.createBitmap(targetWidth, targetWidth, Bitmap.Config.ARGB_4444);
			Canvas minsCanvas = new Canvas(minsBitmap);
			Matrix minsMatrix = new Matrix();
			minsMatrix.setRotate(minsRotation, targetWidth / 2, targetWidth / 2);
			minsCanvas.drawBitmap(minsBM, minsMatrix, new Paint(Paint.ANTI_ALIAS_FLAG));

			// Hide the clock icon background
			WidgetComponentUtil.setViewVisibility(widgetView, previewView, iconBackgroundR, View.INVISIBLE);

			// always display this view
			WidgetComponentUtil.setViewVisibility(widgetView, previewView, iconBackgroundR, View.VISIBLE);
			WidgetComponentUtil.setViewVisibility(widgetView, previewView, iconR, View.VISIBLE);
			// As in setIcon, the hours go to the icon background slot and the minutes to the icon
			// slot, each set through WidgetComponentUtil so one call covers both widgetView and
			// previewView.
			WidgetComponentUtil.setImageBitmap(widgetView, previewView, iconBackgroundR, hrsBitmap);
			WidgetComponentUtil.setImageBitmap(widgetView, previewView, iconR, minsBitmap);

			WidgetComponentUtil.setImageViewColorFilter(widgetView, previewView, iconBackgroundR, mIconColor);
			WidgetComponentUtil.setImageViewColorFilter(widgetView, previewView, iconR, mIconColor);
		}
	}

	@Override
	public String getSwitchValueText(Context ctx, int state) {
		// The 12-hour or 24-hour form follows the user's clock-type preference.
		return DateTimeUtil.getCurrentTimeString(PrefsUtil.isClockType12Hour(ctx));
	}

	public String getId() {
		return ID;
	}

	@Override
	public String getToggleIntent() {
		return TOGGLE;
	}

	@Override
	public String getStateIntent() {
		return STATE_CHANGED;
	}

	public static void openClockSettingsScreen(Context ctx) {
		// Nothing happens unless the clock hotspot preference is enabled and Util.getClockIntent
		// returns an intent.
		if (PrefsUtil.getHotspotEnableClock(ctx)) {
			Intent i = Util.getClockIntent(ctx);
			if (null != i) {
				// NEW_TASK is needed because ctx may be a service or receiver rather than an
				// Activity.
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				ctx.startActivity(i);
			}
		}
	}

}
