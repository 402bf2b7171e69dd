package app.firmware;

import android.content.Context;
import android.provider.Settings;

/**
 * Tells whether location services are switched on (Wi-Fi scan results need them).
 */
public class LocationSettings {
    /**
     * A missing setting reads as LOCATION_MODE_OFF, so only a stored non-off mode reports true.
     */
    public static boolean isLocationEnabled(Context context) {
        int mode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
        return mode != Settings.Secure.LOCATION_MODE_OFF;
    }
}
