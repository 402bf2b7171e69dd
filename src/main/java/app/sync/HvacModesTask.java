/*
 * Sends the list of HVAC modes a thermostat supports to the server under "tmode_supported", then
 * refetches all settings so the app's copy reflects the change. Only the settings read lock is
 * held, and errors reach run.
 */
package app.sync;

import android.content.Context;

import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import app.support.DebugLog;
import app.firmware.RestApi;
import okhttp3.OkHttpClient;
import net.lanlatra.android.MercuryApplication;
import net.lanlatra.android.model.ThermostatMode;

import org.json.JSONArray;

/**
 * A task to handle posting of a (new) list of available thermostat HVAC system modes.
 */

public class HvacModesTask extends ThermostatTask
{
    public static final String LOG_TAG = HvacModesTask.class.getSimpleName();

    public List<ThermostatMode> modes;

    public HvacModesTask(MercuryApplication.AppState session, OkHttpClient client, Context context,
                         ReentrantReadWriteLock settingsLock, String uuid,
                         List<ThermostatMode> modes)
    {

        super(session, client, context, settingsLock, null, uuid);
        this.modes = modes;
    }

    @Override
    public void execute() throws RestApi.AuthException, RestApi.ApiException
    {

        DebugLog.debug(LOG_TAG, "Posting supported HVAC modes for thermostat " + uuid);

        JSONArray supportedModes = new JSONArray();

        // modes must be non-null. Names go into the array in list order; for example, [HEAT, COOL]
        // becomes ["HEAT","COOL"], and an empty list posts an empty array.
        for (ThermostatMode mode : this.modes)
        {

            supportedModes.put(mode.name());
        }

        RestApi.postThermostatSetting("tmode_supported", supportedModes, uuid, session.authToken, session.baseUrl, client);

        // Reached only when the post did not throw, so a failed post triggers no refetch.
        MercuryApplication app = ((MercuryApplication) context.getApplicationContext());
        app.fetchAllSettings(false, false);
    }
}
