/*
 * After a reboot, starts a new GeofenceRequest for each stored monitored region. Any other action
 * is only logged.
 */
package net.lanlatra.android.geofence;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.support.DebugLog;
import app.geofence.GeofenceManager;

import java.util.Map;

/**
 * BroadcastReceiver that re-registers the stored monitored geofence regions
 * after the device is rebooted.
 */
public class StartupReceiver extends BroadcastReceiver {

    public static final String TAG = StartupReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {

        if (intent.getAction() != null &&
                intent.getAction().equals("android.intent.action.BOOT_COMPLETED")) {

            // The stored regions are read twice: once to check that there are any, and once to
            // loop over them. An empty store skips both the log line and the loop.
            if (GeofenceManager.getStoredRegions(context).size() > 0) {
                DebugLog.debug(TAG, "Re-registering geofences after device reboot");

                Map<String, MonitoredRegion> regions =
                        GeofenceManager.getStoredRegions(context);

                for (MonitoredRegion region : regions.values()) {
                    // Each region gets its own request object, which is started right away.
                    new GeofenceManager.GeofenceRequest(context, region).start();
                }
            }
        } else {
            DebugLog.debug(TAG, "Unexpected action: " + intent.getAction());
        }
    }
}
