/*
 * Posts a thermostat's battery profile to the server as a single named setting. The profile object
 * is stored at construction, and execute sends it under the setting name "batteryProfile" for the
 * thermostat uuid, with the session supplying credentials and base URL; failures reach the caller
 * as AuthException or ApiException.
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
import net.lanlatra.android.model.BatteryProfile;

public class BatteryProfileTask extends ThermostatTask {

    public static final String LOG_TAG = BatteryProfileTask.class.getSimpleName();
    public BatteryProfile batteryProfile;

    public BatteryProfileTask(MercuryApplication.AppState session, OkHttpClient client, Context context, ReentrantReadWriteLock settingsLock, String uuid, BatteryProfile batteryProfile) {
        // No local lock is passed, since execute here only calls the server API and never a
        // thermostat on the local network.
        super(session, client, context, settingsLock, null, uuid);
        this.batteryProfile = batteryProfile;
    }

    @Override
    public void execute() throws AuthException, ApiException {
        DebugLog.debug(LOG_TAG, "Posting battery profile for thermostat " + uuid);
        RestApi.postThermostatSetting("batteryProfile", batteryProfile, uuid, session.authToken, session.baseUrl, client);
    }
}
