package net.lanlatra.android.geofence;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

import app.support.DebugLog;
import app.geofence.GeofenceManager;

import java.util.Map;

/**
 * Broadcast receiver for provider changes. Updates the monitored regions when
 * the GPS or network location provider is disabled.
 */
public class GeofenceProvidersChangedReceiver extends BroadcastReceiver {

    public static final String TAG =
            GeofenceProvidersChangedReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {

        // Any other action is only logged.
        if (intent.getAction() != null &&
                intent.getAction()
                        .equals(LocationManager.PROVIDERS_CHANGED_ACTION)) {
            LocationManager locationManager =
                    (LocationManager) context.getSystemService(
                            Context.LOCATION_SERVICE);

            // Without a location service nothing can be checked, so the broadcast is ignored.
            if (locationManager == null) {
                return;
            }

            // If one or more providers are disabled, every stored
            // monitored region is disabled.
            if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                    !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {

                Map<String, MonitoredRegion> regions =
                        GeofenceManager.getStoredRegions(context);

                // Each stored region is disabled, even when only one provider is off.
                for (MonitoredRegion region : regions.values()) {
                    GeofenceManager.disableRegion(context, region);
                }
            }
        } else {
            DebugLog.debug(TAG, "Unexpected action: " + intent.getAction());
        }
    }
}
