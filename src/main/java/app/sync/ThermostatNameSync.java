/*
 * Renames one thermostat. The new name is posted to the server REST API first, then a refresh
 * broadcast is sent, then the name is posted directly to the device at its cached IP address when
 * one is known. A failure on the device side is only logged, because the server already holds the
 * new name.
 */
package app.sync;

import android.content.Context;
import android.content.Intent;

import java.util.concurrent.locks.ReentrantReadWriteLock;

import okhttp3.OkHttpClient;
import app.firmware.RestApi;
import app.firmware.ThermostatClient;
import app.support.DebugLog;
import net.lanlatra.android.MercuryApplication;
import net.lanlatra.android.model.Thermostat;

public class ThermostatNameSync extends ThermostatTask {

    public static final String TAG = ThermostatNameSync.class.getSimpleName();

    public String ipAddress;
    public String thermostatName;

    public ThermostatNameSync(MercuryApplication.AppState session, OkHttpClient client, Context context, ReentrantReadWriteLock settingsLock, ReentrantReadWriteLock localLock, String uuid, String thermostatName) {
        super(session, client, context, settingsLock, localLock, uuid);
        this.thermostatName = thermostatName;
        // The IP address is read once, here. If the session has no thermostat for this uuid,
        // ipAddress stays null and the device post is skipped.
        Thermostat thermostat = session.getThermostat(uuid);
        if (thermostat != null) {
            ipAddress = thermostat.getIpAddress();
        }
    }

    @Override
    public void execute() throws RestApi.AuthException, RestApi.ApiException {
        // An AuthException or ApiException thrown here propagates out of execute, so neither the
        // broadcast nor the device post happens.
        RestApi.postThermostatSetting("name", thermostatName, this.uuid, session.authToken, session.baseUrl, client);

        context.sendBroadcast(new Intent("RadioThermostat.com.REFRESH_VIEW_BROADCAST_SIGNAL"));
        if (ipAddress != null) {
            try {
                ThermostatClient.postSetting("name", thermostatName, ipAddress, "sys/name", client);
            } catch (ThermostatClient.ThermostatException e) {
                DebugLog.error(TAG, "name changed on server, local post failed");
            }
        }
    }
}
