/*
 * Keeps per-location maps of the last enter time and last exit time, saved as one object in the
 * app preferences. The static methods load that object, stamp the current time for one location
 * and save it back.
 */
package net.lanlatra.android.geofence;

import android.content.Context;

import app.support.PrefsStore;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.lanlatra.android.MercuryApplication;

/**
 * Stores the last enter and exit times of each location in the preferences.
 */
public class LocationStats {

    private static final SimpleDateFormat dateFormatter =
            new SimpleDateFormat("MMMd:HH:mm:ss.SSS", Locale.US);

    private Map<String, Date> lastExit = new HashMap<>();

    private Map<String, Date> lastEnter = new HashMap<>();

    public static void entered(Context context, String locationId) {

        MercuryApplication application =
                (MercuryApplication) context.getApplicationContext();

        PrefsStore prefsStore = application.getPreferences();

        // The read, change and write run under a lock on the preferences object, so concurrent
        // enter and exit updates do not overwrite each other. This holds only while both callers
        // get the same PrefsStore instance.
        synchronized (prefsStore) {
            LocationStats stats = prefsStore.getLocationStats();

            Date date = new Date();

            // A repeat entry for the same location replaces the earlier time, so only the latest
            // one is kept.
            stats.getLastEnter().put(locationId, date);
            application.getPreferences().setLocationStats(stats);
        }
    }

    public static void exited(Context context, String locationId) {

        MercuryApplication application =
                (MercuryApplication) context.getApplicationContext();

        PrefsStore prefsStore = application.getPreferences();

        synchronized (prefsStore) {
            LocationStats stats = prefsStore.getLocationStats();

            Date date = new Date();

            stats.getLastExit().put(locationId, date);

            application.getPreferences().setLocationStats(stats);
        }
    }

    /**
     * Returns the live map rather than a copy. entered and exited rely on this to change it in
     * place before saving.
     */
    public Map<String, Date> getLastEnter() {
        return lastEnter;
    }

    public Map<String, Date> getLastExit() {
        return lastExit;
    }

    public void setLastEnter(Map<String, Date> lastEnter) {
        this.lastEnter = lastEnter;
    }

    public void setLastExit(Map<String, Date> lastExit) {
        this.lastExit = lastExit;
    }
}
