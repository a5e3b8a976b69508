package dorrarix.switches;

/**
 * A convenience class to house information about
 * the existing switches.
 */
public class SwitchConstants
{
    /* msg broadcast on several fronts */
    public static final String DATE_CHANGED = "dorrarix.hdwidgets.DATE_CHANGED";

    /* switch broadcasts */
    public static final String SWITCH_CHANGED = "dorrarix.hdwidgets.widgets.components.SWITCH_CHANGED";
    public static final String WEATHER_UPDATED = "dorrarix.hdwidgets.WEATHER_UPDATED";

    /**
     * Separator used when switch ids are joined into one string, so ids must not contain a comma.
     */
    public static final String SWITCH_SEPARATOR = ",";

    public static final String EXTRA_SWITCH_DEFAULT_IDS = "switch-default-ids";

    /**
     * Broadcast action whose extras carry the switch count and the joined id list below.
     */
    public static final String WIDGET_CHANGED = "dorrarix.hdwidgets.WIDGET_CHANGED";
    public static final String EXTRA_NUMBER_OF_SWITCHES = "numSwitches";
    public static final String EXTRA_SWITCHES_VALUE_LIST = "valueListSwitchIds";

    /* the default number of switches in a list */
    public static final int DEFAULT_SWITCH_COUNT = 5;

}
