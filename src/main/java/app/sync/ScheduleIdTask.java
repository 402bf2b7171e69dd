/*
 * Selects a schedule id for a thermostat on the server, then refetches all settings. The refetch
 * runs only if the post succeeded, and errors reach run for reverting and reporting.
 */
package app.sync;

import android.content.Context;

import java.util.concurrent.locks.ReentrantReadWriteLock;

import app.firmware.RestApi;
import okhttp3.OkHttpClient;
import net.lanlatra.android.MercuryApplication;

/**
 * A task to handle posting of a new schedule id.
 */

public class ScheduleIdTask extends ThermostatTask {
    public double scheduleId;

    public ScheduleIdTask(MercuryApplication.AppState session, OkHttpClient client, Context context, ReentrantReadWriteLock settingsLock, String uuid, int scheduleId) {
        super(session, client, context, settingsLock, null, uuid);
        // The int id is widened to double here, and that double is the value posted under
        // "scheduleId".
        this.scheduleId = scheduleId;
    }

    @Override
    public void execute() throws RestApi.AuthException, RestApi.ApiException {
        RestApi.postThermostatSetting("scheduleId", scheduleId, uuid, session.authToken, session.baseUrl, client);
        MercuryApplication app = ((MercuryApplication) context.getApplicationContext());
        app.fetchAllSettings(false, false);
    }
}
