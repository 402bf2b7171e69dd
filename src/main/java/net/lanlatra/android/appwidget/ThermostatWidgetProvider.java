/*
 * Keeps a periodic background refresh scheduled for thermostat widgets only while at least one
 * widget has a chosen thermostat. rescheduleUpdates runs when the first widget is enabled, from
 * the configuration screen, and on device unlock once the interval has elapsed. It schedules a
 * persisted periodic task that runs ThermostatUpdateTaskService and also enqueues an immediate
 * update-all request to ThermostatWidgetService. Deleting widgets clears their prefs and cancels
 * the periodic task once no configured widget is left. The interval comes from PrefsStore in
 * milliseconds, and a value of 0 or less means nothing is scheduled.
 */
package net.lanlatra.android.appwidget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import app.support.DebugLog;
import app.support.PrefsStore;
import app.widget.ThermostatWidgetPrefs;

import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.PeriodicTask;
import com.google.android.gms.gcm.Task;

/**
 * AppWidget provider that schedules updates for the thermostat widgets
 */
public class ThermostatWidgetProvider extends AppWidgetProvider {
    private static final String TAG = ThermostatWidgetProvider.class.getSimpleName();

    @Override
    public void onEnabled(Context context) {
        DebugLog.debug(TAG, "enabling thermostat widgets");
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        rescheduleUpdates(context, appWidgetManager);
    }

    /**
     * A widget counts only once configuration has stored its UUID, so placed but unconfigured
     * widgets keep no task alive; with no widget ids it returns false.
     */
    private static boolean hasConfiguredWidgets(Context context) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int[] allWidgetIds = appWidgetManager.getAppWidgetIds(
                new ComponentName(context, ThermostatWidgetProvider.class));
        for (int widgetId : allWidgetIds) {
            ThermostatWidgetPrefs widgetStorage = new ThermostatWidgetPrefs(context, widgetId);
            if (widgetStorage.getUuid() != null) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        // Clearing prefs first means the deleted widgets count as unconfigured in the check below.
        for (int appWidgetId : appWidgetIds) {
            DebugLog.debug(TAG, "deleting prefs for widget id: " + appWidgetId);
            ThermostatWidgetPrefs widgetStorage = new ThermostatWidgetPrefs(context, appWidgetId);
            widgetStorage.clear();
        }

        // Remove the update task if now no widgets
        if (!hasConfiguredWidgets(context)) {
            DebugLog.debug(TAG, "cancelling update task, no more widgets");
            GcmNetworkManager gcmNetworkManager = GcmNetworkManager.getInstance(context);
            gcmNetworkManager.cancelTask(ThermostatUpdateTaskService.PERIODIC_TASK_TAG,
                    ThermostatUpdateTaskService.class);
        }
    }

    public static void rescheduleUpdates(Context context, AppWidgetManager appWidgetManager) {
        DebugLog.debug(TAG, "resetting update timer");

        // Setup an update task
        GcmNetworkManager gcmNetworkManager = GcmNetworkManager.getInstance(context);

        // Defaults to 0 when no interval is stored, which skips scheduling; this method never
        // cancels an existing task.
        int refreshInterval = new PrefsStore(context).getWidgetRefreshInterval(0);
        if (refreshInterval > 0 && hasConfiguredWidgets(context)) {
            DebugLog.debug(TAG, "scheduling update task at interval: " + refreshInterval);
            // Integer division, e.g. 900000 ms becomes 900 s; any interval under 1000 ms yields 0.
            long fetchPeriodSecs = refreshInterval / 1000; //Convert to seconds
            // setUpdateCurrent makes a task with the same tag replace the existing one instead of
            // adding another, and setPersisted keeps it scheduled across reboots.
            PeriodicTask task = new PeriodicTask.Builder()
                    .setService(ThermostatUpdateTaskService.class)
                    .setTag(ThermostatUpdateTaskService.PERIODIC_TASK_TAG)
                    .setRequiredNetwork(Task.NETWORK_STATE_CONNECTED)
                    .setPeriod(fetchPeriodSecs)
                    .setPersisted(true)
                    .setUpdateCurrent(true)
                    .build();
            gcmNetworkManager.schedule(task);

            // And also schedule an immediate update
            requestUpdateAll(context);
        }
    }

    static void requestUpdateAll(Context context) {
        // The UPDATE_ALL action name tells the service to refresh every widget, not just one id.
        Intent updateIntent = new Intent(context, ThermostatWidgetService.class);
        updateIntent.setAction(ThermostatWidgetService.WidgetAction.UPDATE_ALL.name());
        ThermostatWidgetService.enqueueWork(context, updateIntent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        DebugLog.debug(TAG, "onReceive: " + intent);
        // On unlock the timer is reset when a full interval has passed, e.g. a 1800000 ms interval
        // with the last refresh 40 minutes ago; rescheduling also triggers an immediate update.
        if (Intent.ACTION_USER_PRESENT.equals(intent.getAction())) {
            // Check if the widget update needs to happen
            PrefsStore prefsStore = new PrefsStore(context);
            long lastRefresh = prefsStore.getLastThermostatWidgetRefresh();
            int refreshInterval = prefsStore.getWidgetRefreshInterval(0);
            if (refreshInterval > 0 &&
                    refreshInterval <= (System.currentTimeMillis() - lastRefresh)) {
                rescheduleUpdates(context, AppWidgetManager.getInstance(context));
            }
        }

        // The superclass dispatches the standard widget broadcasts to onEnabled, onDeleted and the
        // other callbacks.
        super.onReceive(context, intent);
    }
}
