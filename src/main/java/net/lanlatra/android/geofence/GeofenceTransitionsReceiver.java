/*
 * Receives geofencing events sent with the app's own action and fans them out. Each triggering
 * geofence of an enter, dwell or exit event becomes one intent to BackgroundTransitionHandler,
 * carrying the transition type and the geofence request id as the location id. An error event
 * never starts a handler. When the error is GEOFENCE_NOT_AVAILABLE, every stored region is
 * disabled before returning. In debuggable builds, each received transition also shows a debug
 * notification.
 */
package net.lanlatra.android.geofence;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import app.support.DebugLog;
import app.geofence.GeofenceManager;
import app.geofence.NotificationHelper;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.GeofencingEvent;

import java.util.List;
import java.util.Map;

import net.lanlatra.android.MercuryApplication;

/**
 * BroadcastReceiver that receives geofence transition events from the OS.
 * Enter, dwell and exit transitions are passed on for processing by the
 * BackgroundTransitionHandler.
 */
public class GeofenceTransitionsReceiver extends BroadcastReceiver {

    public static final String TAG =
            GeofenceTransitionsReceiver.class.getSimpleName();

    /**
     * Maps the transition constant to a short label for a debug notification. Any value other than
     * dwell, enter or exit shows as unknown.
     */
    public final void logTransition(Context context, int type) {

        String label;

        if (type == Geofence.GEOFENCE_TRANSITION_DWELL) {
            label = "Dwell";
        } else if (type == Geofence.GEOFENCE_TRANSITION_ENTER) {
            label = "Enter";
        } else if (type == Geofence.GEOFENCE_TRANSITION_EXIT) {
            label = "Exit";
        } else {
            label = "Unknown???";
        }

        NotificationHelper.postDebugNotification(context, "Transition", label);
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        if (intent.getAction() != null &&
                intent.getAction()
                        .equals("net.lanlatra.android.HANDLE_GEOFENCE_ACTION")) {

            GeofencingEvent event = GeofencingEvent.fromIntent(intent);

            if (event.hasError()) {
                String message =
                        GeofenceStatusCodes.getStatusCodeString(event.getErrorCode());

                DebugLog.error(TAG, message);

                // Only GEOFENCE_NOT_AVAILABLE sets the regions aside; every error returns without
                // handling a transition.
                if (GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE == event.getErrorCode()) {
                    DebugLog.debug(TAG,
                            "Geofencing unavailable. Disabling monitored regions.");

                    // Geofencing is unavailable, so every stored monitored
                    // region is disabled.
                    Map<String, MonitoredRegion> regions =
                            GeofenceManager.getStoredRegions(context);

                    for (MonitoredRegion region : regions.values()) {
                        GeofenceManager.disableRegion(context, region);
                    }
                }

                return;
            }

            int type = event.getGeofenceTransition();

            DebugLog.debug(TAG,
                    "Received geofencing transition: " + type);

            if (MercuryApplication.debuggable) {
                logTransition(context, type);
            }

            List<Geofence> list = event.getTriggeringGeofences();

            // Other transition types are logged and then dropped. An event with several geofences
            // starts the handler once per geofence, so each location is handled separately.
            if (type == Geofence.GEOFENCE_TRANSITION_ENTER ||
                    type == Geofence.GEOFENCE_TRANSITION_DWELL ||
                    type == Geofence.GEOFENCE_TRANSITION_EXIT) {

                for (Geofence geofence : list) {

                    DebugLog.debug(TAG, "Starting background transition service");

                    Intent backgroundIntent = new Intent(context,
                            BackgroundTransitionHandler.class);
                    backgroundIntent.putExtra("geofenceTransition", type);
                    // The request id becomes the locationId extra that BaseTransitionHandler uses
                    // to look up the stored region. If no region is stored under that id, the
                    // handler removes the geofence instead of posting a state.
                    backgroundIntent.putExtra("locationId", geofence.getRequestId());

                    // From Android O on, this start needs startForegroundService, which obliges
                    // the service to call startForeground. BackgroundTransitionHandler does so in
                    // onCreate.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        context.startForegroundService(backgroundIntent);
                    } else {
                        context.startService(backgroundIntent);
                    }
                }
            }
        } else {
            DebugLog.debug(TAG, "Unexpected action: " + intent.getAction());
        }
    }
}
