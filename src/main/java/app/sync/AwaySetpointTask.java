/*
 * Sends one thermostat's away heat and cool setpoints to the server through RestApi, using the
 * auth token and base URL held in the shared session. The constructor passes the thermostat uuid
 * up to ThermostatTask with no local lock, and execute only forwards the stored values, letting
 * any AuthException or ApiException reach its caller.
 */
package app.sync;

import android.content.Context;

import app.support.DebugLog;
import app.firmware.RestApi;
import app.firmware.RestApi.ApiException;
import app.firmware.RestApi.AuthException;

import okhttp3.OkHttpClient;

import java.util.concurrent.locks.ReentrantReadWriteLock;

import net.lanlatra.android.MercuryApplication;

public class AwaySetpointTask extends ThermostatTask {

    public static final String LOG_TAG = AwaySetpointTask.class.getSimpleName();
    /**
     * Boxed values passed unchanged to postAwayTargets; this class does not check them for null.
     */
    public Double heatSetpoint;
    public Double coolSetpoint;

    public AwaySetpointTask(MercuryApplication.AppState session, OkHttpClient client, Context context, ReentrantReadWriteLock settingsLock, String uuid, Double heatTarget, Double coolTarget) {
        super(session, client, context, settingsLock, null, uuid);
        heatSetpoint = heatTarget;
        coolSetpoint = coolTarget;
    }

    @Override
    public void execute() throws AuthException, ApiException {
        DebugLog.debug(LOG_TAG, "Posting away setpoint(s) for thermostat " + uuid);
        RestApi.postAwayTargets(heatSetpoint, coolSetpoint, uuid, session.authToken, session.baseUrl, client);
    }

}
