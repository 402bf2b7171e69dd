/*
 * Posts a humidity setpoint to the server inside a "humidityControl" object, choosing the field
 * from the humidity mode. Nothing is sent to the device directly, and errors reach run for
 * reverting and reporting.
 */
package app.sync;

import android.content.Context;

import java.util.concurrent.locks.ReentrantReadWriteLock;

import app.support.DebugLog;
import app.firmware.RestApi;
import okhttp3.OkHttpClient;
import net.lanlatra.android.MercuryApplication;
import net.lanlatra.android.model.HumidityMode;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sets the humidity setpoint value.
 */

public class HumiditySetpointTask extends ThermostatTask {

    public static final String LOG_TAG = HumiditySetpointTask.class.getSimpleName();
    public Integer setpoint;
    public HumidityMode humidityMode;

    public HumiditySetpointTask(MercuryApplication.AppState session, OkHttpClient client, Context context, ReentrantReadWriteLock settingsLock, String uuid,
                                Integer setpoint, HumidityMode humidityMode) {
        super(session, client, context, settingsLock, null, uuid);
        this.setpoint = setpoint;
        this.humidityMode = humidityMode;
    }

    @Override
    public void execute() throws RestApi.AuthException, RestApi.ApiException {

        JSONObject humidityControl = new JSONObject();
        
        try {
            // humidityMode must be non-null because equals is called on it. HUMIDIFICATION writes
            // humidificationSetpoint and DEHUMIDIFICATION writes dehumidificationSetpoint; for
            // example, DEHUMIDIFICATION with 45 gives {"dehumidificationSetpoint":45}. Any other
            // mode adds no field.
            if (humidityMode.equals(HumidityMode.HUMIDIFICATION)) {
                humidityControl.put("humidificationSetpoint", setpoint);
            } else if (humidityMode.equals(HumidityMode.DEHUMIDIFICATION)) {
                humidityControl.put("dehumidificationSetpoint", setpoint);
            }
        }
        catch (JSONException e) {

            DebugLog.debug(LOG_TAG, "humidity setpoint unavailable");
        }
        
        DebugLog.debug(LOG_TAG, "Posting humidity setpoint value for thermostat " + uuid);
        // The object is posted even when no field was added, so the server can receive an empty
        // humidityControl object.
        RestApi.postThermostatSetting("humidityControl", humidityControl, uuid, session.authToken, session.baseUrl, client);
    }
}
