/*
 * Handles geofence transitions in a service that enters the foreground as soon as it is created.
 * For each transition it waits for a network, posts the new proximity state through a
 * GeofenceTask, and tries up to three times. The updated field is the only link between the retry
 * loop and success: postState clears it, and handleStateChange sets it. After a change,
 * updateStatus posts a notification and refreshes matching widgets. Failures become debug
 * notifications only in debuggable builds.
 */
package net.lanlatra.android.geofence;

import android.content.Context;
import android.content.Intent;

import app.support.DebugLog;
import app.support.ServerSwitcher;
import app.firmware.HttpClients;
import app.firmware.RestApi;
import app.sync.GeofenceTask;
import app.geofence.NotificationHelper;

import okhttp3.OkHttpClient;

import net.lanlatra.android.MercuryApplication;

/**
 * IntentService subclass that posts geofence transition states to the server
 * and refreshes widgets. Shows debug and error notifications in debuggable
 * builds. See GeofenceTransitionsReceiver and BaseTransitionHandler.
 */
public class BackgroundTransitionHandler extends BaseTransitionHandler {

    // Logcat output tag
    public static final String LOG_TAG =
            BackgroundTransitionHandler.class.getSimpleName();

    /**
     * Success flag for the retry loop in postState. It is set to false before the first attempt
     * and to true only in handleStateChange, so the loop ends once that method has run during an
     * attempt.
     */
    public boolean updated;

    public BackgroundTransitionHandler() {
        super(BackgroundTransitionHandler.class.getSimpleName());
    }

    @Override
    public void handleStateChange(Context context, String locationId,
            String state, String action) {

        super.handleStateChange(context, locationId, state, action);
        updated = true;
    }

    @Override
    public void updateStatus(Context context, String locationId, String state,
            String action) {

        DebugLog.debug(LOG_TAG,
                "Background geofencing update for location: " + locationId);

        TransitionResult result = buildResult(context, state, action);

        NotificationHelper.postGeofenceNotification(context, "Radius Event",
                result.message);

        refreshWidgets(context, locationId, result.away);
    }

    @Override
    public void postState(Context context, MonitoredRegion region,
            String state) {

        // Wait up to five minutes for a network connection.
        waitForNetwork(context);

        // Checked again because waitForNetwork also returns when its time limit passes with no
        // connection. In that case the update is dropped rather than attempted.
        boolean networkAvailable = RestApi.isNetworkConnected(context);

        if (!networkAvailable) {
            DebugLog.debug(LOG_TAG, "Proximity state update "
                    + "skipped due to lack of network connection");

            if (MercuryApplication.debuggable) {
                NotificationHelper.postDebugNotification(context,
                        "Radius failed",
                        "No network connection");
            }
            return;
        }

        // The counter drops before each call, so the loop makes at most three postUpdate calls. A
        // call that ends in a swallowed auth or API error counts as one failed attempt.
        int numRetries = 3;
        MercuryApplication application =
                (MercuryApplication) context.getApplicationContext();

        OkHttpClient client = HttpClients.createClientWithUserAgent(
                application.getUserAgent());

        MercuryApplication.AppState session =
                new MercuryApplication.AppState();

        session.authToken = application.getPreferences().getMtoken();
        session.baseUrl = ServerSwitcher.getServer(context);

        // Cleared here so that a true value left from an earlier transition on this service
        // instance cannot end the loop before any attempt is made.
        updated = false;

        while (!updated && numRetries > 0) {
            --numRetries;
            postUpdate(context, session, client, region, state);
        }

        if (!updated && MercuryApplication.debuggable) {
            NotificationHelper.postDebugNotification(context, "Radius failed",
                    "Unabled to update the server after: 3 attempts");
            DebugLog.error(LOG_TAG,
                    "Background radius failed to update the server");
        }
    }

    @Override
    public boolean handleError(Context context, Exception e) {
        if (!super.handleError(context, e)) {
            if (MercuryApplication.debuggable) {
                NotificationHelper.postDebugNotification(context,
                        "Radius error", e.getMessage());
                DebugLog.errorWithThrowable(LOG_TAG,
                        "Background radius exception", e);
            } else {
                DebugLog.debug(LOG_TAG, "Suppressing exception with message: "
                        + e.getMessage() + " thrown from BackgroundLocationHandler");
            }
        }

        // Returns true in every case, so the caller treats each error as handled, whether or not
        // the base class recognised it.
        return true;
    }

    /**
     * Runs one GeofenceTask synchronously on the calling worker thread and passes this handler to
     * it. Auth and API errors are swallowed so that postState can simply try again.
     */
    public final void postUpdate(Context context, MercuryApplication.AppState session,
            OkHttpClient client, MonitoredRegion region, String proximity) {

        GeofenceTask task = new GeofenceTask(session,
                client,
                context,
                null,
                proximity,
                region,
                this);

        try {
            task.execute();
        } catch (RestApi.AuthException ignored) {
        } catch (RestApi.ApiException ignored) {
        }
    }

    public final void waitForNetwork(Context context) {
        long start = System.currentTimeMillis();

        // Polls every 20 seconds until a connection appears or 300000 ms (five minutes) have
        // passed. The time is checked before each sleep, so a last sleep starting just before the
        // limit can overrun it by up to 20 seconds. An interrupt only cuts the current sleep
        // short, and the loop carries on.
        while ((System.currentTimeMillis() - start) < 300000L
                && !RestApi.isNetworkConnected(context)) {
            try {
                Thread.sleep(20000L);
            } catch (InterruptedException ignored) {
                DebugLog.debug(LOG_TAG, "Interrupted while waiting for network connection");
            }
        }
    }

    // Runs in the foreground while the state is being updated.
    @Override
    public void onCreate() {
        super.onCreate();

        // Entering the foreground here matters because the receiver starts this service with
        // startForegroundService on Android O and later. That call requires the service to call
        // startForeground soon after it starts.
        startForeground(76543, NotificationHelper
                .buildServiceNotification(this, "Radius",
                        "Radius is updating the AWAY state"));
    }

    @Override
    public void onHandleIntent(Intent intent) {
        if (MercuryApplication.debuggable) {
            NotificationHelper.postDebugNotification(this,
                    "BackgroundTransitionHandler",
                    "Handler started");
        }

        super.onHandleIntent(intent);
    }
}
