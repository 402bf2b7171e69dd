package net.lanlatra.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.geofence.GeofenceManager;

import app.support.DebugLog;

public class SignOutReceiver extends BroadcastReceiver {
    public static final String TAG = SignOutReceiver.class.getSimpleName();

    /**
     * Geofences are removed before the prefs are cleared, which may still hold the stored regions.
     * The in-memory state is wiped only if it has been created, and baseUrl is left as
     * it is.
     */
    public static void signOut(Context context) {
        DebugLog.debug(TAG, "received SIGN_OUT, signing out and clearing prefs");

        MercuryApplication application = ((MercuryApplication) context.getApplicationContext());

        GeofenceManager.removeAllGeofences(context);

        application.getPreferences().clearAll();

        MercuryApplication.AppState session = application.getAppState();
        if (session != null) {
            session.authToken = null;

            session.clearLocations();
            session.clearThermostats();
            session.clearStatuses();
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        signOut(context);
    }
}
