/*
 * Handles transitions while the app is in use. postState hands the region and state to the
 * application with this handler as the callback. updateStatus refetches settings, shows the result
 * message as a short toast and refreshes matching widgets.
 */
package net.lanlatra.android.geofence;

import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

import app.support.DebugLog;

import net.lanlatra.android.MercuryApplication;

/**
 * IntentService implementation that posts geofence transition states to the
 * server and refreshes widgets. Shows the result to the user as a toast.
 * See GeofenceTransitionsReceiver and BaseTransitionHandler.
 */
public class ForegroundTransitionHandler extends BaseTransitionHandler {

    // Logcat output tag
    public static final String LOG_TAG =
            ForegroundTransitionHandler.class.getSimpleName();

    /**
     * Shared by all instances and created when the class loads. The toast is posted through it
     * instead of being shown directly from the IntentService worker thread.
     */
    public static Handler handler = new Handler();

    public ForegroundTransitionHandler() {
        super(ForegroundTransitionHandler.class.getSimpleName());
    }

    @Override
    public void updateStatus(Context context, String locationId, String state,
            String action) {

        DebugLog.debug(LOG_TAG,
                "Foreground geofencing update for location: " + locationId);

        MercuryApplication application =
                (MercuryApplication) context.getApplicationContext();

        application.fetchAllSettings(false, true);

        final TransitionResult result = buildResult(context, state, action);

        Runnable r = new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, result.message, Toast.LENGTH_SHORT)
                        .show();
            }
        };

        handler.post(r);

        // Runs right after the toast is posted, without waiting for it to appear.
        refreshWidgets(context, locationId, result.away);
    }

    @Override
    public void postState(Context context, MonitoredRegion region, String state) {
        MercuryApplication application =
                (MercuryApplication) context.getApplicationContext();

        application.setProximityState(region, state, this);
    }

}
