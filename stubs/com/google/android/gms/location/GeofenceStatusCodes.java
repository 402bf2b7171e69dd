// Plain stand-in for Google Play services (location), which runs on the phone as a host program.
// Only the members this app calls, written from its callers.
package com.google.android.gms.location;

public class GeofenceStatusCodes {
    public static final int GEOFENCE_NOT_AVAILABLE = 1000;

    public static String getStatusCodeString(int statusCode) {
        if (statusCode == GEOFENCE_NOT_AVAILABLE) {
            return "GEOFENCE_NOT_AVAILABLE";
        }
        return "unknown status code: " + statusCode;
    }
}
