/*
 * Opts a thermostat out of a demand-response event by posting the event id to the server. There is
 * no local path, only the settings read lock is held, and errors reach run, which reverts the
 * thermostat and reports them.
 */
package app.sync;

import android.content.Context;

import java.util.concurrent.locks.ReentrantReadWriteLock;

import app.firmware.RestApi;
import okhttp3.OkHttpClient;
import net.lanlatra.android.MercuryApplication;

/**
 * Posts a thermostat's opt-out of a demand-response event.
 */
public class SetpointTask extends ThermostatTask {

    public double drEventId;
    
    public SetpointTask(MercuryApplication.AppState session, OkHttpClient client, Context context, ReentrantReadWriteLock settingsLock, String uuid, double drEventId) {
        super(session, client, context, settingsLock, null, uuid);
        this.drEventId = drEventId;
    }

    @Override
    public void execute() throws RestApi.AuthException, RestApi.ApiException {
        RestApi.postOptOut(uuid, drEventId, session.authToken, session.baseUrl, client);
    }
}
