/*
 * Changes a thermostat's HVAC mode, trying the device on the local network first and the server
 * second. The thermostat and its offline flag are captured when the task is built. A local success
 * clears the MODE processing flag, refreshes the view, then mirrors the mode to the server without
 * failing on server errors. A local failure drops the thermostat's IP; for a device that was
 * already offline it ends with the error, and otherwise it falls back to the server post. AUTO may
 * first be resolved by the server into a concrete mode for the device.
 */
package app.sync;

import android.content.Context;
import android.content.Intent;

import java.util.concurrent.locks.ReentrantReadWriteLock;

import app.support.DebugLog;
import app.firmware.RestApi;
import app.firmware.ThermostatClient;
import okhttp3.OkHttpClient;
import net.lanlatra.android.MercuryApplication;
import net.lanlatra.android.model.Thermostat;
import net.lanlatra.android.model.ThermostatMode;
import net.lanlatra.android.model.ThermostatStatus;

/**
 * Sets the system operation (HVAC) mode.
 */
public class ThermostatModeTask extends ThermostatTask
{
    public static final String LOG_TAG = ThermostatModeTask.class.getSimpleName();

    public Thermostat thermostat;
    public ThermostatMode mode;
    public boolean wasOffline = false;

    public ThermostatModeTask(MercuryApplication.AppState session, OkHttpClient client, Context context, ReentrantReadWriteLock settingsLock,
                              ReentrantReadWriteLock localLock, String uuid, ThermostatMode mode)
    {

        super(session, client, context, settingsLock, localLock, uuid);
        // This snapshot is taken at construction; a thermostat missing now leaves the task on the
        // server-only path, even if one is added before the task runs.
        this.thermostat = session.getThermostat(uuid);
        this.mode = mode;

        if (this.thermostat != null)
        {

            this.wasOffline = this.thermostat.isOffline();
        }
    }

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

                    // For devices needing server-side AUTO, the device gets the resolved mode's
                    // ordinal while the server below still gets "AUTO". A null answer sends
                    // nothing locally yet still counts as success. ApiException and AuthException
                    // from fetchServerMode are not caught here and reach run.
                    if (mode == ThermostatMode.AUTO && thermostat.requiresServerAuto())
                    {

                        ThermostatMode correctMode = RestApi.fetchServerMode(uuid, thermostat.getAmbientTemp(), session.authToken, session.baseUrl, client);
                        if (correctMode != null)
                        {

                            ThermostatClient.postSetting("tmode", correctMode.ordinal(), thermostat.getIpAddress(), "tstat", client);
                        }
                    }
                    else
                    {

                        ThermostatClient.postSetting("tmode", mode.ordinal(), thermostat.getIpAddress(), "tstat", client);
                    }
                    session.setSettingProcessing(uuid, ThermostatStatus.Setting.MODE, false);
                    context.sendBroadcast(new Intent("RadioThermostat.com.REFRESH_VIEW_BROADCAST_SIGNAL"));
                    try
                    {

                        RestApi.postThermostatSetting("tmode", mode.name(), uuid, session.authToken, session.baseUrl, client);
                    }
                    catch (RestApi.ApiException e)
                    {

                        DebugLog.warn(LOG_TAG, "tmode changed locally, post to server failed");
                    }
                    // Returns so that the server fallback below is not run a second time after a
                    // local success.
                    return;
                }
                catch (ThermostatClient.ThermostatException e)
                {

                    Thermostat current = session.getThermostat(uuid);
                    // A thermostat removed meanwhile falls through to the server post even if the
                    // device was offline.
                    if (current != null)
                    {

                        current.setIpAddress(null);
                        if (wasOffline)
                        {

                            session.setSettingProcessing(uuid, ThermostatStatus.Setting.MODE, false);
                            throw e;
                        }
                    }
                }
            }
        }

        try
        {

            // If this throws, the IP is kept, and the finally block still clears the flag before
            // run handles the error.
            RestApi.postThermostatSetting("tmode", mode.name(), uuid, session.authToken, session.baseUrl, client);
            // Clears the IP after a server-side change, so the next task also goes through the
            // server; a thermostat removed from the session meanwhile has none to clear.
            Thermostat current = session.getThermostat(uuid);
            if (current != null) {
                current.setIpAddress(null);
            }
        }
        finally
        {

            session.setSettingProcessing(uuid, ThermostatStatus.Setting.MODE, false);
        }

        context.sendBroadcast(new Intent("RadioThermostat.com.REFRESH_VIEW_BROADCAST_SIGNAL"));
    }
}
