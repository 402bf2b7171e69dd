/*
 * Turns the schedule hold on or off through ThermostatSettingTask, sending 1 or 0 under "hold" to
 * both the device and the server. Only turning hold on sends a success broadcast, and that
 * broadcast carries the thermostat's uuid.
 */
package app.sync;

import android.content.Context;
import android.content.Intent;

import java.util.concurrent.locks.ReentrantReadWriteLock;

import okhttp3.OkHttpClient;
import net.lanlatra.android.MercuryApplication;
import net.lanlatra.android.model.ThermostatStatus;

/**
 * Sets the schedule hold state.
 */
public class HoldTask extends ThermostatSettingTask {

    public boolean hold;

    public HoldTask(MercuryApplication.AppState session, OkHttpClient client, Context context, ReentrantReadWriteLock settingsLock,
                    ReentrantReadWriteLock localLock, String uuid, boolean hold) {
        // true gives 1 and false gives 0, the same number for both the server value and the local
        // value.
        super(session, client, context, settingsLock, localLock, uuid,
                "hold", hold ? 1 : 0, hold ? 1 : 0, ThermostatStatus.Setting.HOLD);
        this.hold = hold;
    }

    @Override
    public void onSuccess() {
        if (hold) {
            Intent bi = new Intent("RadioThermostat.com.SET_HOLD_SUCCESSFUL_BROADCAST_SIGNAL");
            bi.putExtra("uuid", uuid);
            context.sendBroadcast(bi);
        }
    }
}
