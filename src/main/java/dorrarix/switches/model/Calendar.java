/*
 * Shows today's day of the month as a switch icon and opens a calendar app when toggled. setIcon
 * and setWidgetButtonState both draw a themed "calendar_border" background tinted with mIconColor,
 * then an icon produced by createBitmap. createBitmap inflates the "switch_calendar_date" layout
 * from the given package, puts the day number in a bold font and mActiveColor, renders the layout
 * offscreen at 36dp and then detaches its views. The state is always -1. The value text and short
 * text come from DateTimeUtil.
 */
package dorrarix.switches.model;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import dorrarix.switches.SwitchIcons;
import dorrarix.util.DateTimeUtil;
import dorrarix.util.PrefsUtil;
import dorrarix.util.Typefaces;
import dorrarix.util.Util;
import dorrarix.util.WidgetComponentUtil;

import java.util.Date;

public class Calendar extends SwitchModel {
    
    public static final String ID = "calendar";
    
    public static final String TOGGLE = "dorrarix.switches.TOGGLE_CALENDAR";
    public static final String STATE_CHANGED = "dorrarix.hdwidgets.DATE_CHANGED";
    
    @Override
    public int getState(Context context, boolean force) {
        return -1;
    }

    @Override
    public boolean toggle(Context context) {
        // Returns true even when openCalener launches nothing, either because the preference is
        // off or because no intent was found.
        Calendar.openCalener(context);
        return true;
    }

    @Override
    public void setIcon(Context context, ImageView switchView, ImageView switchBgView, String themeName, int state, int brightness, int defaultBrightness) {
        switchBgView.setVisibility(View.VISIBLE);
        int resId = SwitchIcons.getIconResource(context, context.getPackageName(), themeName, "calendar_border");
        switchBgView.setImageResource(resId);
        switchBgView.setColorFilter(mIconColor);
        
        // The bitmap is rebuilt on every call, so the icon shows the date at the moment of the
        // call.
        Bitmap bm = createBitmap(context, context.getPackageName(), mActiveColor);
        switchView.setVisibility(View.VISIBLE);
        switchView.setImageBitmap(bm);
    }

	@Override
	public void setWidgetButtonState(Context context, String pkgIndicatorName, String themeName, int state,
	        RemoteViews rv, View view, int bgRid, int iconId,int indicatorId) {
		boolean isSimpleSwitch = setSimpleSwitchState(context, pkgIndicatorName, themeName, state, rv, view, bgRid, iconId, indicatorId);
		if (!isSimpleSwitch) {
    		// setup switch bg and icon
    		WidgetComponentUtil.setViewVisibility(rv, view, bgRid, View.VISIBLE);
    		WidgetComponentUtil.setImageViewDrawable(context, pkgIndicatorName, rv, view, bgRid, "switch_"+themeName+"_calendar_border", 255);
    		WidgetComponentUtil.setImageViewColorFilter(rv, view, bgRid, mIconColor);
    		// The widget path looks up the layout and date view in pkgIndicatorName, whereas
    		// setIcon uses the app's own package.
    		Bitmap bm = createBitmap(context, pkgIndicatorName, mActiveColor);
    		WidgetComponentUtil.setViewVisibility(rv, view, iconId, View.VISIBLE);
    		WidgetComponentUtil.setImageBitmap(rv, view, iconId, bm);
		}
    }
    
    protected Bitmap createBitmap(Context context, String pkg, int textColor) {
        Date date = new Date();
        // Date.getDate returns the day of the month (1 to 31) in the default time zone.
        int day = date.getDate();
        int iconSize = Util.dpToPx(context, 36);
        // create layout
        RelativeLayout rl = new RelativeLayout(context);
        rl.setLayoutParams(new ViewGroup.LayoutParams(iconSize, iconSize));
        int layoutId = Util.getLayoutResource(context, pkg, "switch_calendar_date");
        Context pkgContext = Util.getPackageContext(context, pkg);
        LayoutInflater inflater = LayoutInflater.from(pkgContext);
        // With attachToRoot true, the inflated views are added directly under rl, which fixes the
        // icon size.
        inflater.inflate(layoutId, rl, true);
        // The inflated layout must contain a TextView with the resource name "date"; the cast and
        // the three calls below depend on it.
        TextView tv = (TextView) Util.getView(context, pkg, rl, "date");
        Typeface tf = getTypeface(context, "roboto_bold");
        tv.setTypeface(tf);
        tv.setText(String.valueOf(day));
        tv.setTextColor(textColor);

        rl.setDrawingCacheEnabled(true);
        // A view never attached to a window has no size. It must be measured with EXACTLY specs
        // and laid out before it can be drawn; otherwise the drawing cache would be empty.
        rl.measure(
                View.MeasureSpec.makeMeasureSpec(iconSize, View.MeasureSpec.EXACTLY), 
                View.MeasureSpec.makeMeasureSpec(iconSize, View.MeasureSpec.EXACTLY));
        rl.layout(0, 0, rl.getMeasuredWidth(), rl.getMeasuredHeight());
        rl.buildDrawingCache(true);
        // A separate bitmap is made from the cache because disabling the drawing cache on the next
        // line releases the cached one.
        Bitmap bm = Bitmap.createBitmap(rl.getDrawingCache());
        rl.setDrawingCacheEnabled(false);
        // Detaching callbacks and children, then requesting a GC, leaves the temporary layout
        // holding no views once the bitmap exists.
        unbindDrawables(rl);
        System.gc();
        
        return bm;
    }
    
    protected Typeface getTypeface(Context context, String typefaceId){
        Typeface tf= null;
        try {
            // The font always comes from the app's own package, even when the layout came from a
            // different pkg.
            Context pkgContext = context.createPackageContext(context.getPackageName(), 0);
            tf = Typefaces.get(pkgContext, Clocks.getFontPath(typefaceId));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return tf;
    }

    @Override
    public String getSwitchValueText(Context paramContext, int state) {
        return DateTimeUtil.getAbbreviatedDateString(paramContext, true);
    }

    @Override
    public String getSwitchShortText(Context context, int state) {
        return DateTimeUtil.getAbbreviatedMonthString(context);
    }
    @Override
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
    
    public static void openCalener(Context context) {
        // Launching only happens when PrefsUtil.getHotspotEnableDate returns true.
        if (PrefsUtil.getHotspotEnableDate(context)) {
            Intent i = Util.getCalendarIntent(context);
            // A null intent means no launch.
            if (i != null) {
            	i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            	context.startActivity(i);
            }
        }
    }

    protected void unbindDrawables(View view) {
        // Clearing the background's callback drops the drawable's reference back to the view.
        // Children are visited recursively before removeAllViews, so each child is handled while
        // it is still attached.
        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                unbindDrawables(((ViewGroup) view).getChildAt(i));
            }
            ((ViewGroup) view).removeAllViews();
        }
    }

}
