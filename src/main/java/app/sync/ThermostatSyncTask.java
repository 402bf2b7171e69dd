/*
 * At most once a week, pushes each locally reachable thermostat's name to the device and copies
 * its HVAC settings from the device to the server. run compares the time of the last pass stored
 * in the application preferences, walks the session's thermostats under the local read lock, and
 * records a new pass time only after the loop finishes. Caught errors for one thermostat are
 * logged and do not stop the others.
 */
package app.sync;

import android.content.Context;

import app.support.DebugLog;
import app.firmware.RestApi;
import app.firmware.RestApi.ApiException;
import app.firmware.RestApi.AuthException;
import app.firmware.ThermostatClient;

import okhttp3.OkHttpClient;

import java.util.concurrent.locks.ReentrantReadWriteLock;

import net.lanlatra.android.MercuryApplication;
import net.lanlatra.android.model.Thermostat;

import org.json.JSONObject;

public class ThermostatSyncTask extends ServiceTask {

    public static final String LOG_TAG = ThermostatSyncTask.class.getSimpleName();

    public ThermostatSyncTask(MercuryApplication.AppState session, OkHttpClient client, Context context, ReentrantReadWriteLock localLock) {
        super(session, client, context, null, localLock);
    }

    @Override
    public void run() {
        MercuryApplication app = (MercuryApplication) context.getApplicationContext();
        // sync at most once every 7 days
        long updateTime = System.currentTimeMillis();
        // 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms, which still fits in an int before widening to
        // long.
        long syncInterval = 7 * 24 * 60 * 60 * 1000; // 1 week
        // Example: with the last check at time T, a run at T + 604,800,000 ms or later syncs,
        // while any earlier run does nothing and leaves the stored time untouched.
        if ((updateTime - syncInterval) >= app.getPreferences().getLastTasksCheck()) {
            localLock.readLock().lock();
            try {
                for (Thermostat t : session.getThermostats()) {
                    if (t.getIpAddress() != null) {
                        // post to thermostat if possible to keep local names updated
                        try {
                            // The name post and the HVAC fetch sit in separate try blocks, so a
                            // failed name post still lets the HVAC copy be attempted.
                            ThermostatClient.postSetting("name", t.getName(), t.getIpAddress(),
                                    "sys/name", client);
                        } catch (ThermostatClient.ThermostatException e) {
                            DebugLog.debug(LOG_TAG, "local post {name: " + t.getName() + "} failed for " + t.getIpAddress());
                        }
                        try {
                            JSONObject localSettings = ThermostatClient.fetchHvacSettings(t.getIpAddress(), client);
                            // A null from the device means nothing is posted for that thermostat.
                            if (localSettings != null) {
                                RestApi.postHvacSettings(localSettings, t.getUUID(), session.authToken, session.baseUrl, client);
                            }
                        } catch (ThermostatClient.ThermostatException e) {
                            DebugLog.debug(LOG_TAG, "local hvac settings failed for " + t.getIpAddress());
                        } catch (AuthException e1) {
                            DebugLog.errorWithThrowable(LOG_TAG, "post hvac settings for " + t.getUUID() + " to EDX failed", e1);
                        } catch (ApiException e2) {
                            DebugLog.errorWithThrowable(LOG_TAG, "post hvac settings for " + t.getUUID() + " to EDX failed", e2);
                        }
                    }
                }
            } finally {
                localLock.readLock().unlock();
            }
            // Reached even when individual thermostats failed, so the next attempt waits a full
            // week.
            app.getPreferences().markTasksChecked();
        }
    }
}
