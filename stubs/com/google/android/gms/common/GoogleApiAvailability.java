// Plain stand-in for Google Play services (common), which runs on the phone as a host program.
// Only the members this app calls, written from its callers.
// The stand-in is always available, so it answers SUCCESS.
package com.google.android.gms.common;

import android.content.Context;
import android.util.Log;

public class GoogleApiAvailability {
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    /**
     * Logs only; the real one posts a notification.
     */
    public void showErrorNotification(Context context, int errorCode) {
        Log.w("GoogleApiAvailability", "Google Play services error " + errorCode);
    }
}
