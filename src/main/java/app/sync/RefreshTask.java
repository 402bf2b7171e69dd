/*
 * Reloads all locations and thermostats from the server, merges in settings read directly from
 * thermostats on the local network, and tells the view to redraw. run holds the settings write
 * lock for the whole refresh and takes the local read lock briefly inside it, so the lock order is
 * settings first, then local. Interruption is checked between the network stages; an interrupted
 * foreground refresh asks the application to fetch settings again, and the requeued flag then
 * stops the final cleanup from clearing session.updating. Auth and connection failures are
 * reported through broadcasts and an error dialog instead of being thrown.
 */
package app.sync;

import android.content.Context;
import android.content.Intent;

import app.support.DebugLog;
import app.firmware.RestApi;
import app.firmware.RestApi.ApiException;
import app.firmware.RestApi.AuthException;
import app.firmware.RestApi.InterruptedRequestException;
import app.firmware.ThermostatClient;

import okhttp3.OkHttpClient;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import net.lanlatra.android.MercuryApplication;
import net.lanlatra.android.model.Thermostat;
import net.lanlatra.android.view.MercuryDialog;

import org.json.JSONArray;
import org.json.JSONObject;

public class RefreshTask extends ServiceTask {

    public static final String LOG_TAG = RefreshTask.class.getSimpleName();

    /**
     * Fixed at construction from the application's theme attributes; when false, no thermostat is
     * contacted directly and the server data is used as it stands.
     */
    public boolean localConnectEnabled;

    /**
     * A forced refresh clears session.updating when it finishes unless it was re-queued; a
     * background refresh is dropped rather than re-queued when interrupted.
     */
    public boolean forced;
    public boolean background;
    /**
     * Set only by handleInterrupt; once true, the finally block in run leaves session.updating
     * alone because another fetch has been requested.
     */
    public boolean requeued;

    public RefreshTask(MercuryApplication.AppState session, OkHttpClient client, Context context,
                       ReentrantReadWriteLock settingsLock, ReentrantReadWriteLock localLock,
                       boolean forced, boolean background) {
        super(session, client, context, settingsLock, localLock);
        this.forced = forced;
        this.background = background;
        localConnectEnabled = ((MercuryApplication) context.getApplicationContext()).getThemeAttributes().localApi;
    }

    public final void handleInterrupt() {
        // thread was interrupted: cancel, and re-queue the command unless running in the background
        DebugLog.debug(LOG_TAG, "thread interrupted, canceling command");
        if (!background) {
            DebugLog.debug(LOG_TAG, "re-queueing command");
            requeued = true;
            MercuryApplication app = (MercuryApplication) context.getApplicationContext();
            app.fetchSettings(false, forced, background, false);
        }
    }

    @Override
    public void run() {
        try {
            settingsLock.writeLock().lock();

            try {
                // Thread.interrupted clears the flag as it reads it, so each check sees only
                // interrupts that arrived after the previous check.
                if (Thread.interrupted()) {
                    handleInterrupt();
                    return;
                }
                // With no session or token there is nothing to fetch; the method returns quietly
                // and the finally block still releases the settings lock.
                if (session == null || session.authToken == null) {
                    return;
                }

                DebugLog.debug(LOG_TAG, "getting server settings for all locations & thermostats");
                JSONArray locations = RestApi.getLocations(session.authToken, session.baseUrl, client);
                JSONArray thermostats = RestApi.getThermostats(session.authToken, session.baseUrl, client);
                if (Thread.interrupted()) {
                    handleInterrupt();
                    return;
                }
                localLock.readLock().lock();
                DebugLog.debug(LOG_TAG, "getting local settings for all thermostats");
                // Keyed by thermostat UUID so the results still match the thermostats even if
                // setThermostats below replaces the session's thermostat objects.
                Map<String, JSONObject> localSettings = new HashMap<String, JSONObject>();
                try {
                    if (localConnectEnabled) {
                        for (Thermostat t : session.getThermostats()) {
                            if (t.getIpAddress() != null) {
                                try {
                                    JSONObject json = ThermostatClient.fetchSettings(t.getIpAddress(), client);
                                    localSettings.put(t.getUUID(), json);
                                } catch (ThermostatClient.ThermostatException e) {
                                    DebugLog.debug(LOG_TAG, "Exception getting local thermostat settings from uuid = " + t.getUUID());
                                    // Clearing the address makes the IP checks here and in the
                                    // other tasks skip this thermostat for local calls.
                                    t.setIpAddress(null);
                                }
                            }

                        }
                    }
                } finally {
                    localLock.readLock().unlock();
                }
                if (Thread.interrupted()) {
                    handleInterrupt();
                    return;
                }
                // Server data is applied first and local readings afterwards, on top of it; a
                // thermostat with no local entry is passed null from the map.
                session.setLocations(locations, context);
                session.setThermostats(thermostats);
                if (localConnectEnabled) {
                    for (Thermostat t : session.getThermostats()) {
                        t.updateFromLocal(localSettings.get(t.getUUID()));
                    }
                }

                if (forced) {
                    session.updating = false;
                }
                context.sendBroadcast(new Intent("RadioThermostat.com.REFRESH_VIEW_BROADCAST_SIGNAL"));
            } catch (AuthException e) {
                DebugLog.debug(LOG_TAG, "EdxAuthenticationException");
                // Auth failures are only broadcast with the exception message; no dialog is shown.
                Intent intent = new Intent("RadioThermostat.com.AUTH_EXCEPTION_BROADCAST_SIGNAL");
                intent.putExtra("msg", e.getMessage());
                context.sendBroadcast(intent);
            } catch (InterruptedRequestException e) {
                DebugLog.debug(LOG_TAG, "Command interrupted");
                handleInterrupt();
            } catch (ApiException e) {
                // The view is told to redraw even on a connection failure, then an error dialog
                // activity is started; FLAG_ACTIVITY_NEW_TASK is needed because startActivity is
                // called on a Context that need not be an activity.
                context.sendBroadcast(new Intent("RadioThermostat.com.REFRESH_VIEW_BROADCAST_SIGNAL"));
                DebugLog.debug(LOG_TAG, "EdxConnectionException: " + e);
                Intent errDialog = new Intent(context, MercuryDialog.class);
                errDialog.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                errDialog.putExtra("msg", e.getMessage());
                errDialog.putExtra("GET", true);
                if (forced) {
                    errDialog.putExtra("refresh", true);
                }
                context.startActivity(errDialog);
            }
        } finally { // always release the settings lock
            settingsLock.writeLock().unlock();
            // Skipped when requeued, so a re-queued forced refresh leaves session.updating set for
            // the new fetch; it also runs after the early return for a missing session, hence the
            // null check.
            if (forced && !requeued && session != null) {
                session.updating = false;
            }
        }
    }
}
