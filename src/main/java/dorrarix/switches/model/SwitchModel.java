/*
 * Abstract base for switch models: each subclass supplies an id, two intent action strings, a
 * state of -1 (off), 0 (changing) or 1 (on), a toggle and a value label. The base class uses the
 * id to look up title and description strings and on/off icons, then draws the state either into
 * an in-app ImageView and TextView or into widget RemoteViews through WidgetComponentUtil. Three
 * per-instance colours, set by the setters below, decide the tints. For widgets,
 * setWidgetButtonState first offers the work to setSimpleSwitchState, which draws the indicator
 * layout only when an indicator resource is given; otherwise the plain icon layout is drawn.
 */
package dorrarix.switches.model;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;

import dorrarix.switches.SwitchIcons;
import dorrarix.util.L;
import dorrarix.util.Util;
import dorrarix.util.WidgetComponentUtil;

/**
 * The base model class for the switches.
 */
public abstract class SwitchModel {
    
    /**
     * mIconColor tints off and changing icons and mActiveColor tints on icons, while mTextColor is
     * used by setText; all stay white until the setters are called.
     */
    protected int mIconColor = Color.WHITE;
    protected int mActiveColor = Color.WHITE;
    protected int mTextColor = Color.WHITE;
    
    /**
     * A bgdIndicatorRes equal to this value means no indicator was asked for, so
     * setSimpleSwitchState returns false and the plain icon layout is drawn.
     */
    public static final int DEFAULT_INDICATOR_RES = 0;

    /**
     * The id is the key for resource lookups, so "sync" gives the title string "sync" and the
     * summary string "sync_switch_summary"; the id "blank" also hides the views in
     * setWidgetSimpleButtonState.
     */
    public abstract String getId();
    
    public abstract String getToggleIntent();
        
    public abstract String getStateIntent();

    /**
     * @return the state of the switch as off (-1), changing (0), or on (1)
     */
    public abstract int getState(Context ctx, boolean forced);
    
    /**
     * Toggle the model, independent of current state.
     * @param ctx
     */
    public abstract boolean toggle(Context ctx);
    
    /**
     * Label for the given state; setText shows it and getSwitchShortText returns it unless
     * overridden.
     */
    public abstract String getSwitchValueText(Context ctx, int state);
    
    public void setIconColor(int color) {
        mIconColor = color;
    }
    
    public void setActiveColor(int color) {
        mActiveColor = color;
    }
    
    public void setTextColor(int color) {
        mTextColor = color;
    }
    
    public int getActiveColor() {
        return mActiveColor;
    }
    
    public int getIconColor() {
        return mIconColor;
    }
    
    public int getTextColor() {
        return mTextColor;
    }
    
    /**
     * Looks up a string resource in the app's own package whose name is exactly the id.
     */
    public String getTitle(Context ctx) {
        return Util.getStringResourceString(ctx, ctx.getPackageName(), getId());
    }
    
    public String getDescription(Context ctx) {
        // The resource name is the id plus a suffix, e.g. "tilt_lock" becomes
        // "tilt_lock_switch_summary".
        return Util.getStringResourceString(ctx, ctx.getPackageName(), getId() + "_switch_summary");
    }
    
    /**
     * Only state 1 counts as on; -1, 0 and any other value get the off icon, offAlpha and the icon
     * colour, with alpha taking the 0-255 range that setAlpha passes on.
     */
    public void setIcon(Context ctx, ImageView imageView, ImageView bgdImageView, String iconPackPkg, int state, int onAlpha, int offAlpha) {
        int resId;
        if (state == 1) {
            resId = SwitchIcons.getOnIconResource(ctx, ctx.getPackageName(), iconPackPkg, getId());
            setAlpha(imageView, onAlpha);
            imageView.setColorFilter(mActiveColor);
        } else {
            resId = SwitchIcons.getOffIconResource(ctx, ctx.getPackageName(), iconPackPkg, getId());
            setAlpha(imageView, offAlpha);
            // The off branch tints with mIconColor, matching the widget off state.
            imageView.setColorFilter(mIconColor);
        }
        // A zero id means no icon was found, so the previous image stays while the alpha and tint
        // set above still apply.
        if (resId != 0) { 
            imageView.setImageResource(resId);
        }
    }
    
    /**
     * The colour is set before the text, and the text comes from the subclass's
     * getSwitchValueText.
     */
    public void setText(Context ctx, TextView textView, int state) {
        textView.setTextColor(mTextColor);
        textView.setText(getSwitchValueText(ctx, state));
    }
    
    /**
     * Updates the widget text. Child classes may override this to take over control of the
     * widget text.
     */
    public void setWidgetViewText(Context ctx, int state, RemoteViews rv, View view, int widgetTextResId, int textColor, String text) {
        // The base version ignores ctx and state and writes the given text and colour; overrides
        // can use them to choose their own text.
        WidgetComponentUtil.setTextViewText(rv, view, widgetTextResId, text, textColor);
    }
    
    /**
     * Sets a short text value that will fit on a compact switch.
     */
    public void setWidgetViewShortText(Context ctx, int state, RemoteViews rv, View view,
            int widgetTextResId, int textColor) {
        // Same as setWidgetViewText, but the text comes from getSwitchShortText for this state.
        WidgetComponentUtil.setTextViewText(rv, view, widgetTextResId,
                getSwitchShortText(ctx, state), textColor);
    }
    
    /**
     * @return A short text value that will fit on a compact switch.
     */
    public String getSwitchShortText(Context ctx, int state) {
        // By default the compact text is the full value text; Timeout overrides this.
        return getSwitchValueText(ctx, state);
    }
    
    public void setWidgetButtonState(Context ctx, String pkg, String iconPackPkg, int state, RemoteViews rv, 
            View v, int bgdIndicatorResId, int iconResId, int bgdIndicatorRes) {
        // The indicator layout is tried first, and the plain layout below runs only if it returns
        // false, which is why the background indicator is hidden and the icon shown here.
        if (!setSimpleSwitchState(ctx, pkg, iconPackPkg, state, rv, v, bgdIndicatorResId, iconResId, bgdIndicatorRes)) {
            WidgetComponentUtil.setViewVisibility(rv, v, bgdIndicatorResId, View.INVISIBLE);
            WidgetComponentUtil.setViewVisibility(rv, v, iconResId, View.VISIBLE);
            // Off shows the off icon at full alpha 255, tinted with the icon colour.
            if (state == -1) {
                int offIconRes = SwitchIcons.getOffIconResource(ctx, pkg, iconPackPkg, getId());
                // A zero resource means the icon is missing, so only an error is logged and the
                // icon view keeps its previous drawable.
                if (offIconRes == 0) {
                    L.e("Missing off icon: " + getId());
                } else {
                    WidgetComponentUtil.setImageViewDrawable(ctx, pkg, rv, v, iconResId, offIconRes, 255);
                    
                    WidgetComponentUtil.setImageViewColorFilter(rv, v, iconResId, mIconColor);
                }
            } else if (state == 0) {
                int offIconRes = SwitchIcons.getOffIconResource(ctx, pkg, iconPackPkg, getId());
                // Changing reuses the off icon at alpha 70 of 255, about 27% opaque, so it looks
                // dimmed.
                WidgetComponentUtil.setImageViewDrawable(ctx, pkg, rv, v, iconResId, offIconRes, 70);
                
                WidgetComponentUtil.setImageViewColorFilter(rv, v, iconResId, mIconColor);
            } else if (state == 1) {
                // On shows the on icon at full alpha, tinted with the active colour.
                int onIconRes = SwitchIcons.getOnIconResource(ctx, pkg, iconPackPkg, getId());
                if (onIconRes == 0) {
                    L.e("Missing on icon: " + getId());
                } else {
                    WidgetComponentUtil.setImageViewDrawable(ctx, pkg, rv, v, iconResId, onIconRes, 255);
                    
                    WidgetComponentUtil.setImageViewColorFilter(rv, v, iconResId, mActiveColor);
                }
            } else {
                // An unknown state only logs a warning, after the visibility changes above have
                // already been applied.
                L.w("Problem setting switch button state, invalid state: " + state);
            }
        }
    }

    /**
     * @return true if the simple switch state was set with an indicator with given res id.
     */
    public boolean setSimpleSwitchState(Context ctx, String pkg, String iconPackPkg, int state, RemoteViews rv, View v, 
            int bgdIndicatorResId, int iconResId, int bgdIndicatorRes) {
        // If an indicator was specified use a more complex set of graphics
        // to display the state.
        if (bgdIndicatorRes != DEFAULT_INDICATOR_RES) {
            // Only whether bgdIndicatorRes differs from DEFAULT_INDICATOR_RES matters here; the
            // drawables are picked by name in setWidgetSimpleButtonState, and the active colour is
            // passed as the indicator colour.
            setWidgetSimpleButtonState(ctx, pkg, iconPackPkg, state, rv, v, bgdIndicatorResId, iconResId, mActiveColor);
            return true;
        }
        return false;
    }
    
    /**
     * Renders the simple switch state.
     */
    protected void setWidgetSimpleButtonState(Context ctx, String pkg, String iconPackPkg, int state,
            RemoteViews rv, View v, int bgdIndicatorResId, int iconResId, int indicatorColor) {
        // Off uses the "switch_indicator" background at alpha 125 and the off icon at 150, both
        // with a Color.TRANSPARENT filter instead of indicatorColor.
        if (state == -1) {
            int offIconRes = SwitchIcons.getOffIconResource(ctx, pkg, iconPackPkg, getId());

            WidgetComponentUtil.setImageViewDrawable(ctx, pkg, rv, v, bgdIndicatorResId, "switch_indicator", 125);
            WidgetComponentUtil.setImageViewDrawable(ctx, pkg, rv, v, iconResId, offIconRes, 150);
            WidgetComponentUtil.setImageViewColorFilter(rv, v, bgdIndicatorResId, Color.TRANSPARENT);
            WidgetComponentUtil.setImageViewColorFilter(rv, v, iconResId, Color.TRANSPARENT);
        } else if (state == 0) {
            int offIconRes = SwitchIcons.getOffIconResource(ctx, pkg, iconPackPkg, getId());
            
            // Changing swaps in the "switch_changing" background at alpha 200 and shows the off
            // icon at full alpha.
            WidgetComponentUtil.setImageViewDrawable(ctx, pkg, rv, v, bgdIndicatorResId, "switch_changing", 200);
            WidgetComponentUtil.setImageViewDrawable(ctx, pkg, rv, v, iconResId, offIconRes, 255);
            WidgetComponentUtil.setImageViewColorFilter(rv, v, bgdIndicatorResId, Color.TRANSPARENT);
            WidgetComponentUtil.setImageViewColorFilter(rv, v, iconResId, Color.TRANSPARENT);
        } else if (state == 1) {
            int onIconRes = SwitchIcons.getOnIconResource(ctx, pkg, iconPackPkg, getId());
            
            // On is the only state where both the background and the icon are fully opaque and
            // filtered with indicatorColor.
            WidgetComponentUtil.setImageViewDrawable(ctx, pkg, rv, v, bgdIndicatorResId, "switch_indicator", 255);
            WidgetComponentUtil.setImageViewDrawable(ctx, pkg, rv, v, iconResId, onIconRes, 255);
            WidgetComponentUtil.setImageViewColorFilter(rv, v, bgdIndicatorResId, indicatorColor);
            WidgetComponentUtil.setImageViewColorFilter(rv, v, iconResId, indicatorColor);
        } else {
            L.w("Problem setting switch button state, invalid state: " + state);
        }
        
        // We don't want to show the off icons if the switch is blank.
        if ("blank".equals(getId())) {
            WidgetComponentUtil.setViewVisibility(rv, v, iconResId, View.GONE);
            WidgetComponentUtil.setViewVisibility(rv, v, bgdIndicatorResId, View.GONE);
        } else {
            WidgetComponentUtil.setViewVisibility(rv, v, iconResId, View.VISIBLE);
            WidgetComponentUtil.setViewVisibility(rv, v, bgdIndicatorResId, View.VISIBLE);
        }
    }
    
    /**
     * The alpha setter method. On older versions of Android we do not have access to alpha directly.
     */
    protected void setAlpha(ImageView imageView, int alpha) {
        // API 16 added ImageView.setImageAlpha; older releases use the deprecated setAlpha(int),
        // and both take 0 to 255.
        if (Build.VERSION.SDK_INT >= 16) {
            imageView.setImageAlpha(alpha);
        } else {
            imageView.setAlpha(alpha);
        }
    }
}
