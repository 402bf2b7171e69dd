/*
 * Shared flow for tasks that change one named thermostat setting, where the device and the server
 * may need different values for the same key. execute tries the device first over its local IP,
 * then mirrors the change to the server on a best-effort basis. Without an IP, or after a local
 * failure on a device that was online, it posts to the server instead. Both paths clear the
 * setting's processing flag and call onSuccess. Subclasses shape the requests by overriding
 * getParams or getLocalParams.
 */
package app.sync;

import android.content.Context;
import android.content.Intent;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import app.support.DebugLog;
import app.firmware.RestApi;
import app.firmware.ThermostatClient;
import okhttp3.OkHttpClient;
import net.lanlatra.android.MercuryApplication;
import net.lanlatra.android.model.Thermostat;
import net.lanlatra.android.model.ThermostatStatus;

/**
 * Base class for {@link ThermostatTask}s that relate to an individual
 * setting of a specific {@link net.lanlatra.android.model.Thermostat}.
 */
public abstract class ThermostatSettingTask extends ThermostatTask
{
    public static final String LOG_TAG = ThermostatSettingTask.class.getSimpleName();
    public final Thermostat thermostat;
    public final ThermostatStatus.Setting setting;
    public final String key;
    /**
     * value goes to the server and localValue goes to the device; for example, FanModeTask passes
     * the mode's name and its ordinal.
     */
    public final Object value, localValue;
    public boolean wasOffline = false;

    public ThermostatSettingTask(MercuryApplication.AppState session, OkHttpClient client, Context context, ReentrantReadWriteLock settingsLock,
                                 ReentrantReadWriteLock localLock, String uuid, String key, Object value, Object localValue, ThermostatStatus.Setting setting)
    {

        super(session, client, context, settingsLock, localLock, uuid);
        // Read once here, as is wasOffline below, so execute acts on the thermostat as it was when
        // the task was built.
        this.thermostat = session.getThermostat(uuid);
        this.key = key;
        this.value = value;
        this.localValue = localValue;
        this.setting = setting;

        if (this.thermostat != null)
        {

            this.wasOffline = this.thermostat.isOffline();
        }
    }

    /**
     * Called after a local change whatever the server mirror's outcome, or after a successful
     * server post. It is not called when either path throws.
     */
    public abstract void onSuccess();

    @Override
    public void execute() throws RestApi.AuthException, RestApi.ApiException, ThermostatClient.ThermostatException
    {

        if (thermostat != null)
        {

            String ip = thermostat.getIpAddress();
            if (ip != null)
            {

                try
                {

                    ThermostatClient.postSettings(getLocalParams(), ip, "tstat", client);
                    session.setSettingProcessing(uuid, setting, false);
                    context.sendBroadcast(new Intent("RadioThermostat.com.REFRESH_VIEW_BROADCAST_SIGNAL"));
                    try
                    {

                        // Only ApiException is caught. An AuthException here reaches run after the
                        // device has already changed, and onSuccess is skipped.
                        RestApi.postThermostatSetting(key, value, uuid, session.authToken, session.baseUrl, client);
                    }
                    catch (RestApi.ApiException e)
                    {

                        DebugLog.warn(LOG_TAG, key + " changed locally, post to server failed");
                    }
                    onSuccess();
                    return;
                }
                catch (ThermostatClient.ThermostatException e)
                {

                    // Reads the thermostat from the session again; one removed in the meantime
                    // has no IP to clear.
                    Thermostat current = session.getThermostat(uuid);
                    if (current != null) {
                        current.setIpAddress(null);
                    }
                    // Unlike ThermostatModeTask, this rethrows even when the thermostat has left
                    // the session. A device that was offline at construction gets no server
                    // attempt, and run then reverts it and shows the local error.
                    if (wasOffline)
                    {

                        // don't try any remote updates if device was offline
                        session.setSettingProcessing(uuid, setting, false);
                        throw e;
                    }
                }
            }
        }

        try
        {

            // getParams may carry more keys than the local request, such as the holdUntil that
            // TargetSetpointTask adds.
            RestApi.postThermostatSettings(getParams(), uuid, session.authToken, session.baseUrl, client);
            onSuccess();
        }
        finally
        {

            session.setSettingProcessing(uuid, setting, false);
        }

        context.sendBroadcast(new Intent("RadioThermostat.com.REFRESH_VIEW_BROADCAST_SIGNAL"));
    }

    public Map<String, Object> getParams()
    {

        return Collections.singletonMap(key, value);
    }

    public Map<String, Object> getLocalParams()
    {

        return Collections.singletonMap(key, localValue);
    }
}
