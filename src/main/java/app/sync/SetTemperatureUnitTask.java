/*
 * Saves the user's temperature unit choice to the account on the server. No locks or thermostat
 * uuid are involved, and on failure revertThermostat only logs, so the unit already chosen stays
 * in use for the session.
 */
package app.sync;

import android.content.Context;

import app.support.DebugLog;
import app.firmware.RestApi;
import app.firmware.RestApi.ApiException;
import app.firmware.RestApi.AuthException;

import okhttp3.OkHttpClient;

import net.lanlatra.android.MercuryApplication;

public class SetTemperatureUnitTask extends ThermostatTask {

    public static final String LOG_TAG = SetTemperatureUnitTask.class.getSimpleName();
    public boolean fahrenheit;

    public SetTemperatureUnitTask(MercuryApplication.AppState session, OkHttpClient client,
                                  Context context, boolean fahrenheit) {
        super(session, client, context, null, null, null);
        this.fahrenheit = fahrenheit;
    }

    @Override
    public void revertThermostat() {
        DebugLog.info(LOG_TAG, "Error setting temperature unit, but continue using for this session.");
    }

    @Override
    public void execute() throws AuthException, ApiException {
        // AuthException and ApiException propagate to the caller unchanged.
        RestApi.postTemperatureUnit(fahrenheit, session.authToken, session.baseUrl, client);
    }

}
