/*
 * Renders the cast widget and wires its button to the cast click broadcast. On any broadcast it
 * collects the widget ids. It takes them from the intent's extra, or from the widget manager when
 * the extra is missing. If any ids exist, it builds the layout, attaches a pending broadcast to
 * the cast button, and pushes the views to those widgets. Errors while looking up ids or pushing
 * updates are logged, not thrown.
 */
package dorrarix.dayframe.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import dorrarix.dayframe.R;
import dorrarix.util.ExceptionLogger;
import dorrarix.util.L;

public class CastAppWidgetProvider extends AppWidgetProvider
{

    protected static final ComponentName COMPONENT_NAME = new ComponentName(
	    "dorrarix.dayframe",
	    CastAppWidgetProvider.class.getCanonicalName());

    /**
     * Uses the intent's id extra when present, else asks the manager for every widget of
     * componentName; yields null when neither gives ids, because a manager exception is only
     * logged.
     */
    public static int[] getAppWidgetIds(Context context,
	    ComponentName componentName, Intent intent)
    {
	int[] appWidgetIds = null;

	if (intent != null)
	{
	    appWidgetIds = intent
		    .getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
	}

	try
	{
	    if (appWidgetIds == null)
	    {
		AppWidgetManager appWidgetManager = AppWidgetManager
			.getInstance(context);
		appWidgetIds = appWidgetManager
			.getAppWidgetIds(componentName);

	    }
	} catch (Exception e)
	{
	    ExceptionLogger.log(e);
	}

	return appWidgetIds;
    }

    /**
     * A non-null id array updates just those widgets; null falls back to updating every widget of
     * the component.
     */
    public static void pushUpdate(Context context,
	    ComponentName componentName, int[] appWidgetIds, RemoteViews update)
	    throws Exception
    {
	AppWidgetManager appWidgetManager = AppWidgetManager
		.getInstance(context);

	if (appWidgetIds != null)
	{
	    appWidgetManager.updateAppWidget(appWidgetIds, update);
	} else
	{
	    appWidgetManager.updateAppWidget(componentName, update);
	}
    }

    @Override
    public void onEnabled(Context context)
    {
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
	L.d("intent.getAction(): %s", intent.getAction());

	int[] appWidgetIds = null;

	if (appWidgetIds == null)
	{
	    // Get all ids
	    appWidgetIds = getAppWidgetIds(context, COMPONENT_NAME, intent);
	}

	L.d("appwdigetsIds len: %s",
		appWidgetIds != null ? appWidgetIds.length : "null");

	// With no ids, no layout is built and nothing is pushed.
	if (appWidgetIds == null || appWidgetIds.length == 0)
	{
	    L.d("skipping updates because we have 0 appWidgetIds");
	}
	else {
	    RemoteViews mainView = new RemoteViews(context.getPackageName(),
		    R.layout.widget_1x1);
	    // Limiting the broadcast to this app's package keeps it aimed at the app's own click
	    // receiver.
	    Intent castIntent = new Intent(
		    CastAppWidgetClickReceiver.WIDGET_CAST_CLICK);
	    castIntent.setPackage(context.getPackageName());
	    // Request code 0 and no flags, so every widget's button maps to the same pending intent
	    // for this action.
	    PendingIntent castPendingIntent = PendingIntent.getBroadcast(
		    context, 0, castIntent, 0);
	    mainView.setOnClickPendingIntent(R.id.cast_btn, castPendingIntent);

	    try
	    {
		pushUpdate(context, COMPONENT_NAME, appWidgetIds, mainView);
	    } catch (Exception e)
	    {
		ExceptionLogger.log(e);
	    }
	}

    }
}
