/*
 * Pushes cached app state to every placed location and thermostat widget without contacting the
 * server itself. onReceive and the static refreshWidgets share one path: with no AppState nothing
 * happens. Otherwise each location widget with a stored id and a known location gets a REFRESH job
 * carrying that location's id, name and away flag, and each thermostat widget with a stored uuid
 * gets a REFRESH job with that uuid. Widgets lacking stored prefs are skipped.
 */
package net.lanlatra.android.appwidget;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import app.support.DebugLog;
import app.widget.LocationWidgetPrefs;
import app.widget.ThermostatWidgetPrefs;

import net.lanlatra.android.MercuryApplication;
import net.lanlatra.android.model.Location;

public class RefreshReceiver extends BroadcastReceiver {
    public static final String TAG = RefreshReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        refreshWidgets(context);
    }

    public static void refreshWidgets(Context context) {
        DebugLog.debug(TAG, "refreshing location & thermostat widgets");

        // get latest state
        MercuryApplication app = (MercuryApplication) context.getApplicationContext();
        MercuryApplication.AppState session = app.getAppState();
        // Checked before either loop, so without AppState thermostat widgets are not refreshed
        // either, even though their jobs carry only the uuid.
        if (session == null) {
            // bail w/o state
            DebugLog.debug(TAG, "state is null");
            return;
        }

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

        // location widgets
        int[] locationWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, LocationWidgetProvider.class));
        for (int locationWidgetId : locationWidgetIds) {
            LocationWidgetPrefs widgetPrefs = new LocationWidgetPrefs(context, locationWidgetId);
            String locationId = widgetPrefs.getLocationId();
            if (locationId == null) {
                DebugLog.debug(TAG, "don't refresh phantom widget");
                continue;
            }

            Location location = session.getLocation(locationId);
            // A stored location absent from the cached state is only logged, and the widget keeps
            // what it already shows.
            if (location == null) {
                DebugLog.debug(TAG, "location is null");

            } else {
                DebugLog.debug(TAG, "refreshing location widget id: " + locationWidgetId);
                Intent updateIntent = new Intent(context.getApplicationContext(), LocationWidgetService.class);
                updateIntent.setAction(LocationWidgetService.LocationWidgetCommand.REFRESH.name());
                updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, locationWidgetId);
                // These extras are what LocationWidgetService.refreshWidget reads; locationId must
                // match the widget's stored id or the job is ignored there.
                updateIntent.putExtra("locationId", location.getId());
                updateIntent.putExtra("locationName", location.getName());
                updateIntent.putExtra("away", location.isAway());
                LocationWidgetService.enqueueWork(context, updateIntent);
            }
        }

        // thermostat widgets
        int[] thermostatWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, ThermostatWidgetProvider.class));
        for (int thermostatWidgetId : thermostatWidgetIds) {
            ThermostatWidgetPrefs widgetPrefs = new ThermostatWidgetPrefs(context, thermostatWidgetId);
            String uuid = widgetPrefs.getUuid();
            if (uuid == null) {
                DebugLog.debug(TAG, "don't refresh phantom widget");
                continue;
            }

            DebugLog.debug(TAG, "refreshing thermostat widget id: " + thermostatWidgetId);
            Intent updateIntent = new Intent(context.getApplicationContext(), ThermostatWidgetService.class);
            updateIntent.setAction(ThermostatWidgetService.WidgetAction.REFRESH.name());
            updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, thermostatWidgetId);
            updateIntent.putExtra("uuid", uuid);
            ThermostatWidgetService.enqueueWork(context, updateIntent);
        }
    }
}
