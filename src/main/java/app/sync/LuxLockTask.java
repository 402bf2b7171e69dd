/*
 * Posts a thermostat's Lux control lock setting to the server under the "lock" key, with no local
 * device path and no refresh afterwards. A failed post goes to run, which reverts the thermostat
 * to its stored json and shows an error.
 */
package app.sync;

import android.content.Context;

import java.util.concurrent.locks.ReentrantReadWriteLock;

import app.support.DebugLog;
import app.firmware.RestApi;
import okhttp3.OkHttpClient;
import net.lanlatra.android.MercuryApplication;
import net.lanlatra.android.model.LuxControlLock;

/**
 * Posts the Lux control lock setting of a thermostat.
 */

public class LuxLockTask extends ThermostatTask {

    public static final String LOG_TAG = LuxLockTask.class.getSimpleName();
    public LuxControlLock lock;

    public LuxLockTask(MercuryApplication.AppState session, OkHttpClient client, Context context, ReentrantReadWriteLock settingsLock, String uuid, LuxControlLock lock) {
        // No local lock is passed, so run holds only the settings read lock around execute.
        super(session, client, context, settingsLock, null, uuid);
        this.lock = lock;
    }

    @Override
    public void execute() throws RestApi.AuthException, RestApi.ApiException {
        DebugLog.debug(LOG_TAG, "Posting control lock for thermostat " + uuid);
        RestApi.postThermostatSetting("lock", lock, uuid, session.authToken, session.baseUrl, client);
    }
}
