/*
 * Changes a thermostat's fan mode through the shared setting flow of ThermostatSettingTask. The
 * device gets the mode's ordinal under "fmode" and the server gets its name. A view refresh is
 * broadcast once either path succeeds.
 */
package app.sync;

import android.content.Context;
import android.content.Intent;

import java.util.concurrent.locks.ReentrantReadWriteLock;

import okhttp3.OkHttpClient;
import net.lanlatra.android.MercuryApplication;
import net.lanlatra.android.model.FanMode;
import net.lanlatra.android.model.ThermostatStatus;

/**
 * Sets the fan mode.
 */
public class FanModeTask extends ThermostatSettingTask {

    public FanModeTask(MercuryApplication.AppState session, OkHttpClient client, Context context, ReentrantReadWriteLock settingsLock,
                       ReentrantReadWriteLock localLock, String uuid, FanMode mode) {
        // The ordinal is the local value, so reordering the FanMode constants changes the number
        // sent to the device, while the server keeps receiving the name.
        super(session, client, context, settingsLock, localLock, uuid,
                "fmode", mode.name(), mode.ordinal(), ThermostatStatus.Setting.FAN);
    }

    @Override
    public void onSuccess() {
        context.sendBroadcast(new Intent("RadioThermostat.com.REFRESH_VIEW_BROADCAST_SIGNAL"));
    }
}
