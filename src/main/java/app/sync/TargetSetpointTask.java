/*
 * Changes a thermostat's heating or cooling target through ThermostatSettingTask, adding an
 * optional hold end time to the server request only. After success it broadcasts a view refresh
 * and refetches all settings.
 */
package app.sync;

import android.content.Context;
import android.content.Intent;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import okhttp3.OkHttpClient;
import net.lanlatra.android.MercuryApplication;
import net.lanlatra.android.model.ThermostatMode;
import net.lanlatra.android.model.ThermostatStatus;

/**
 * Sets the target temperature (t_cool or t_heat), depending on the given mode.
 */
public class TargetSetpointTask extends ThermostatSettingTask
{
    public final Date holdUntil;

    public TargetSetpointTask(MercuryApplication.AppState session, OkHttpClient client, Context context,
                              ReentrantReadWriteLock settingsLock, ReentrantReadWriteLock localLock,
                              String uuid, ThermostatMode mode, Double target, Date holdUntil)
    {

        // Only COOL picks "t_cool"; every other mode, AUTO included, picks "t_heat". The same
        // target is used as both the server value and the device value.
        super(session, client, context, settingsLock, localLock, uuid,
                mode == ThermostatMode.COOL ? "t_cool" : "t_heat", target, target,
                ThermostatStatus.Setting.TARGET);
        this.holdUntil = holdUntil;
    }

    @Override
    public Map<String, Object> getParams()
    {

        // super returns an immutable singleton map, so it is copied before adding to it. For
        // example, COOL with 72.0 and a hold time gives t_cool 72.0 plus holdUntil as epoch
        // milliseconds. getLocalParams is not overridden, so the device never receives holdUntil.
        Map<String, Object> params = new HashMap<String, Object>(super.getParams());
        if (holdUntil != null)
        {

            params.put("holdUntil", holdUntil.getTime());
        }
        return params;
    }

    @Override
    public void onSuccess()
    {

        context.sendBroadcast(new Intent("RadioThermostat.com.REFRESH_VIEW_BROADCAST_SIGNAL"));
        MercuryApplication app = ((MercuryApplication) context.getApplicationContext());
        app.fetchAllSettings(false, false);
    }
}
