package net.lanlatra.android.appwidget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import app.support.DebugLog;
import app.support.PrefsStore;
import app.widget.LocationWidgetPrefs;

import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.PeriodicTask;
import com.google.android.gms.gcm.Task;

public class LocationWidgetProvider extends AppWidgetProvider {

    public static final String TAG = LocationWidgetProvider.class.getSimpleName();

    /**
     * Check whether there are any widgets for sites that have been selected.
     *
     * @param context the application context
     * @return true if there are non-null locationIds set for the current widget IDs
     */
    public static boolean hasWidgets(Context context) {
        int[] appWidgetIds = AppWidgetManager.getInstance(context)
                .getAppWidgetIds(new ComponentName(context, LocationWidgetProvider.class));
        for (int widgetId : appWidgetIds) {
            LocationWidgetPrefs widgetPrefs = new LocationWidgetPrefs(context, widgetId);
            if (widgetPrefs.getLocationId() != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reschedule the update timer for running a service that goes out onto the network.
     * Will not schedule a timer unless there are widgets for active locations.
     *
     * @param context the application context
     */
    public static void resetUpdateTimer(Context context, AppWidgetManager appWidgetManager) {
        DebugLog.debug(TAG, "resetting update timer");

        GcmNetworkManager taskManager = GcmNetworkManager.getInstance(context);

        // A default of 0 means no stored interval, which schedules nothing.
        int intervalMs = new PrefsStore(context)
                .getWidgetRefreshInterval(0);

        // Only schedule a task if there are locations with active widgets
        if (intervalMs > 0 && hasWidgets(context)) {
            DebugLog.debug(TAG, "scheduling update task at interval: " + intervalMs);
            // Task service handles running a background task periodically at the given interval
            taskManager.schedule(new PeriodicTask.Builder()
                    .setService(LocationUpdateTaskService.class)
                    .setTag(LocationUpdateTaskService.PERIODIC_TAG)
                    .setRequiredNetwork(Task.NETWORK_STATE_CONNECTED)
                    .setPeriod(intervalMs / 1000)
                    .setPersisted(true)
                    .setUpdateCurrent(true)
                    .build());

            // Request an update right away so there's something to display.
            // The task service will update again at the next interval.
            requestLocationUpdate(context);
        }

    }

    public static void requestLocationUpdate(Context context) {
        Intent locationIntent = new Intent(context, LocationWidgetService.class);
        locationIntent.setAction(LocationWidgetService.LocationWidgetCommand.UPDATE_ALL.name());
        LocationWidgetService.enqueueWork(context, locationIntent);
    }

	@Override
    public void onDeleted(Context context, int[] appWidgetIds) {
		for (int appWidgetId : appWidgetIds) {
            DebugLog.debug(TAG, "deleting prefs for widget id: " + appWidgetId);
            // Delete the prefs for the deleted widget
            new LocationWidgetPrefs(context, appWidgetId).clear();
		}

		// Cancel the periodic refresh if we have no more widgets
		if (!hasWidgets(context)) {
            DebugLog.debug(TAG, "cancelling update task, no more widgets");
            GcmNetworkManager
                    .getInstance(context)
                    .cancelTask(LocationUpdateTaskService.PERIODIC_TAG, LocationUpdateTaskService.class);
		}
	}
	
	@Override
	public void onEnabled(Context context) {
        DebugLog.debug(TAG, "enabling location widgets");
		resetUpdateTimer(context, AppWidgetManager.getInstance(context));
	}
	
	@Override
    public void onReceive(Context context, Intent intent) {

        DebugLog.debug(TAG, "onReceive: " + intent);
        if (Intent.ACTION_USER_PRESENT.equals(intent.getAction())) {
            // Reset the update timer if the refresh interval has passed since the last update
            PrefsStore prefStore = new PrefsStore(context);

            long lastRefresh = prefStore.getLastLocationWidgetRefresh();
            int interval = prefStore.getWidgetRefreshInterval(0);
            // Only when a full interval has passed since the last refresh, e.g. interval 900000
            // and last refresh 1000000 ms ago, is the timer reset, which also triggers an
            // immediate update.
            if (interval > 0 && interval <= (System.currentTimeMillis() - lastRefresh)) {
                resetUpdateTimer(context, AppWidgetManager.getInstance(context));
            }
        } else if (LocationWidgetService.LocationWidgetCommand.SET_AWAY.name().equals(intent.getAction()) ||
                    LocationWidgetService.LocationWidgetCommand.END_AWAY.name().equals(intent.getAction())) {

            // Proxy away mode commands to the service for processing
            if (intent.getExtras() != null) {
                Intent locationIntent = new Intent(context, LocationWidgetService.class);
                locationIntent.setAction(intent.getAction());
                locationIntent.putExtras(intent.getExtras());
                LocationWidgetService.enqueueWork(context, locationIntent);
            }
        }

		// Passed to the base class so standard widget broadcasts still reach onDeleted and
		// onEnabled.
		super.onReceive(context, intent);
	}
}
