package app.sync;

import android.content.Context;

import java.util.concurrent.locks.ReentrantReadWriteLock;

import app.firmware.RestApi;
import okhttp3.OkHttpClient;
import net.lanlatra.android.MercuryApplication;

/**
 * Posts an opt-out setpoint for a thermostat.
 */
public class SetpointTask extends ThermostatTask {

    public double setpoint;
    
    public SetpointTask(MercuryApplication.AppState session, OkHttpClient client, Context context, ReentrantReadWriteLock settingsLock, String uuid, double setpoint) {
        super(session, client, context, settingsLock, null, uuid);
        this.setpoint = setpoint;
    }

    @Override
    public void execute() throws RestApi.AuthException, RestApi.ApiException {
        // Server-only path; there is no device call and no local lock.
        RestApi.postOptOut(uuid, setpoint, session.authToken, session.baseUrl, client);
    }
}
