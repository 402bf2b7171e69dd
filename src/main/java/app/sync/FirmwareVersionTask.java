/*
 * Asks the server which firmware version the thermostats should run and stores the answer in the
 * session. run reads "flash_version" and "notify" from the reply and writes both into the session;
 * it uses the three-argument ServiceTask constructor, so no lock is set or used.
 */
package app.sync;

import android.content.Context;

import app.support.DebugLog;
import app.firmware.RestApi;
import app.firmware.RestApi.ApiException;
import app.firmware.RestApi.AuthException;

import okhttp3.OkHttpClient;

import net.lanlatra.android.MercuryApplication;

import org.json.JSONObject;

public class FirmwareVersionTask extends ServiceTask {

    public static final String LOG_TAG = FirmwareVersionTask.class.getSimpleName();

    public FirmwareVersionTask(MercuryApplication.AppState session, OkHttpClient client, Context context) {
        super(session, client, context);
    }

    @Override
    public void run() {
        try {
            JSONObject edxResponse = RestApi.getTargetFirmware(session.authToken, session.baseUrl, client);
            // Missing keys fall back to "1.0" and false, so a reply without them still overwrites
            // the session's values rather than leaving the old ones.
            String version = edxResponse.optString("flash_version", "1.0");
            boolean notify = edxResponse.optBoolean("notify", false);
            DebugLog.debug(LOG_TAG, "retrieved target firmware version: " + version + ", notify: " + notify);
            session.setTargetFirmwareVersion(version);
            session.setUpgradeAvailable(notify);
        } catch (AuthException e) {
            DebugLog.debug(LOG_TAG, "auth exception getting target firmware version");
        } catch (ApiException e) {
            DebugLog.debug(LOG_TAG, "connection exception getting target firmware version");
        }

    }

}
