/*
 * Posts the humidity setpoint off flag of one thermostat to the server inside a "humidityControl"
 * object. There is no local device path. Failures reach run, which reverts the thermostat and
 * reports the error.
 */
package app.sync;

import android.content.Context;

import java.util.concurrent.locks.ReentrantReadWriteLock;

import app.support.DebugLog;
import app.firmware.RestApi;
import okhttp3.OkHttpClient;
import net.lanlatra.android.MercuryApplication;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sets the humidity setpoint off status.
 */

public class HumiditySetpointOffTask extends ThermostatTask {

    public static final String LOG_TAG = HumiditySetpointOffTask.class.getSimpleName();
    public Boolean setpointOff;

    public HumiditySetpointOffTask(MercuryApplication.AppState session, OkHttpClient client, Context context, ReentrantReadWriteLock settingsLock,
                                   String uuid, Boolean setpointOff) {
        super(session, client, context, settingsLock, null, uuid);
        this.setpointOff = setpointOff;
    }

    @Override
    public void execute() throws RestApi.AuthException, RestApi.ApiException {

        DebugLog.debug(LOG_TAG, "Posting humidification setpoint off for thermostat " + uuid);

        JSONObject humidityControl = new JSONObject();

        try {
            // Under org.json rules, a null setpointOff removes the key, which leaves the object
            // empty.
            humidityControl.put("humiditySetpointOff", setpointOff);
        }
        catch (JSONException e) {

            // After this is logged, the object is still posted below, possibly empty.
            DebugLog.debug(LOG_TAG, "humidity setpoint off unavailable");
        }
        
        RestApi.postThermostatSetting("humidityControl", humidityControl, uuid, session.authToken, session.baseUrl, client);
    }
}
