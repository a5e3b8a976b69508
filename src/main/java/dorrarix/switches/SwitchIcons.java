package dorrarix.switches;

import android.content.Context;
import android.graphics.drawable.Drawable;

import dorrarix.switches.model.NextSunriseSunset;
import dorrarix.switches.model.RingVibrateSilent;
import dorrarix.util.Util;

/**
 * This class contains methods to help
 * grab the appropriate icon for any given
 * switch given an id, package, and theme--or
 * guessing at the theme.
 */
public class SwitchIcons
{
    public static final String JELLY_BEAN = "jb";
    public static final String STANDARD = "standard";
    public static final String LARGE = "large";

    /**
     * Gets the activated icon meant for
     * state indicators.
     *
     * @param ctx    the calling context
     * @param packageName    the package
     * @param theme     the theme
     * @param switchId    the switch id
     * @return    the resource id
     */
    public static int getOnIconResource(Context ctx, String packageName, String theme, String switchId)
    {
        // Resource names follow switch_<theme>_<id>, with optional _on or _off suffix.
        String baseSwitchId = "switch_" + theme + "_" + switchId;
        String stateId = baseSwitchId + "_on";
        int resource = Util.getDrawableResource(ctx, packageName, stateId);

        // A missing state icon falls back to the plain icon; zero or less means not found.
        if(resource <= 0)
        {
            resource = Util.getDrawableResource(ctx, packageName, baseSwitchId);
        }
        return resource;
    }

    /**
     * Gets the inactive icon meant for
     * state indicators.
     *
     * @param ctx    the calling context
     * @param packageName    the package
     * @param theme     the theme
     * @param switchId    the switch id
     * @return    the resource id
     */
    public static int getOffIconResource(Context ctx, String packageName, String theme, String switchId)
    {
        String baseSwitchId = "switch_" + theme + "_" + switchId;
        String stateId = baseSwitchId + "_off";
        int resource = Util.getDrawableResource(ctx, packageName, stateId);

        if(resource <= 0)
        {
            resource = Util.getDrawableResource(ctx, packageName, baseSwitchId);
        }
        return resource;
    }

    /**
     * Gets the resource id of the given
     * switch icon, theme, and package.
     *
     * @param ctx    the calling context
     * @param packageName    the package
     * @param theme     the theme
     * @param switchId    the switch id
     * @return    the resource id
     */
    public static int getIconResource(Context ctx, String packageName, String theme, String switchId)
    {
        String baseSwitchId = "switch_" + theme + "_" + switchId;
        return Util.getDrawableResource(ctx, packageName, baseSwitchId);
    }

    /**
     * Gets the drawable of the given
     * switch icon, theme, and package.
     *
     * @param ctx    the calling context
     * @param packageName    the package
     * @param theme     the theme
     * @param switchId    the switch id
     * @return    the drawable, or null if it can't be loaded
     */
    public static Drawable getIconResourceDrawable(Context ctx, String packageName, String theme, String switchId)
    {
        Drawable icon = null;
        try
        {
            // Loads resources from another package, so the lookup runs against that package's
            // context. Any failure, including a missing package or resource, yields null.
            Context packageContext = ctx.createPackageContext(packageName,
                    Context.CONTEXT_IGNORE_SECURITY);
            icon = packageContext.getResources().getDrawable(
                    getIconResource(packageContext, packageName, theme, switchId));
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return icon;
    }

    /**
     * Gets the Drawable of the given
     * switch and package. This method
     * attempts to determine the theme.
     *
     * @param ctx    the calling context
     * @param packageName    the package
     * @param switchId    the switch id
     */
    public static Drawable getIconDrawable(Context ctx, String packageName, String switchId)
    {
        // Theme is guessed from the package name when the caller doesn't give one.
        String theme = getThemeId(packageName);
        return getIconDrawable(ctx, packageName, switchId, theme);
    }

    /**
     * Gets the Drawable of the given
     * switch, package and theme.
     *
     * @param ctx    the calling context
     * @param packageName    the package
     * @param switchId    the switch id
     * @param theme     the theme
     */
    public static Drawable getIconDrawable(Context ctx, String packageName, String switchId, String theme)
    {
        Drawable icon;
        // These two switches pick an icon from current state instead of using their own id as the
        // icon name.
        if("next_sunrise_sunset".equals(switchId))
        {
            if(NextSunriseSunset.shouldShowSunrise(ctx))
            {
                icon = getIconResourceDrawable(ctx, packageName, theme, "sunrise");
            }
            else
            {
                icon = getIconResourceDrawable(ctx, packageName, theme, "sunset");
            }
        }
        else if("ring_vibrate_silent".equals(switchId))
        {
            int state = RingVibrateSilent.getRingVibrateSilentState(ctx);
            // State 1 is ringer and 2 vibrate; any other value shows the silent icon.
            if (state == 1)
            {
                icon = getIconResourceDrawable(ctx, packageName, theme, "ringer");
            }
            else if (state == 2)
            {
                icon = getIconResourceDrawable(ctx, packageName, theme, "vibrate");
            }
            else
            {
                // the silent icon always uses the package's default theme
                icon = getIconResourceDrawable(ctx, packageName, getThemeId(packageName), "silent");
            }
        }
        else
        {
            icon = getIconResourceDrawable(ctx, packageName, theme, switchId);
        }
        return icon;
    }

    /**
     * Gets the theme id from the package.
     *
     * @param packageName    the package
     */
    public static String getThemeId(String packageName)
    {
        String theme;
        // Matching is by substring, so any package whose name holds one of these words gets the jb
        // theme; null gets the standard theme.
        if(packageName != null && (packageName.contains("colourform") ||
                packageName.contains("beta")))
        {
            theme = JELLY_BEAN;
        }
        else if(packageName != null && packageName.contains("dayframe"))
        {
            theme = JELLY_BEAN;
        }
        else
        {
            theme = STANDARD;
        }
        return theme;
    }
}
