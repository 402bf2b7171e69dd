/*
 * Switches a location into or out of away mode on the server, then pushes matching settings
 * straight to each thermostat reachable on the local network. The thermostat list is captured at
 * construction, while revertThermostat looks up the location and its thermostats again and
 * restores each from stored JSON. For tasks not started from the widget, execute clears the
 * location's processing flag and asks the view to refresh whether or not the server call succeeds.
 */
package app.sync;

import android.content.Context;
import android.content.Intent;

import app.support.DebugLog;
import app.firmware.RestApi;
import app.firmware.RestApi.ApiException;
import app.firmware.RestApi.AuthException;
import app.firmware.ThermostatClient;

import okhttp3.OkHttpClient;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import net.lanlatra.android.MercuryApplication;
import net.lanlatra.android.model.Location;
import net.lanlatra.android.model.Thermostat;
import net.lanlatra.android.model.ThermostatMode;

public class SetAwayTask extends ThermostatTask {

    public static final String LOG_TAG = SetAwayTask.class.getSimpleName();
    public boolean away;
    public String locationId;
    public ThermostatMode mode;
    public boolean forWidget;
    public List<Thermostat> thermostats;

    public SetAwayTask(MercuryApplication.AppState session,
                       OkHttpClient client, Context context,
                       ReentrantReadWriteLock settingsLock,
                       ReentrantReadWriteLock localLock, boolean away,
                       String locationId, ThermostatMode mode,
                       boolean forWidget) {
        super(session, client, context, settingsLock, localLock, null);
        this.away = away;
        this.locationId = locationId;
        this.mode = mode;
        this.forWidget = forWidget;
        // Looked up once here; execute iterates this list, while revertThermostat queries the
        // session again.
        thermostats = session.getThermostatsForLocation(locationId);
    }

    @Override
    public void revertThermostat() {
        Location l = session.getLocation(locationId);
        if (l != null) {
            l.revertToStoredJson();
        }
        List<Thermostat> thermostats = session.getThermostatsForLocation(locationId);
        for (Thermostat t : thermostats) {
            t.revertToStoredJson();
        }
    }

    @Override
    public void execute() throws AuthException, ApiException, ThermostatClient.ThermostatException {
        try {
            // If this throws, the finally block still runs but the exception propagates, so the
            // away-success broadcast and the local posts below are skipped.
            RestApi.postAwayMode(away, mode, locationId, session.authToken, session.baseUrl, client, forWidget);
        } finally {
            if (!forWidget) {
                session.setLocationProcessing(locationId, false);
                context.sendBroadcast(new Intent("RadioThermostat.com.REFRESH_VIEW_BROADCAST_SIGNAL"));
            }
        }
        // Only entering away mode is announced; leaving it sends no success broadcast.
        if (away) {
            Intent broadcast = new Intent("RadioThermostat.com.SET_AWAY_SUCCESSFUL_BROADCAST_SIGNAL");
            broadcast.putExtra("locationId", locationId);
            context.sendBroadcast(broadcast);
        }

        // Post away settings directly to each local thermostat
        for (Thermostat t : thermostats) {
            if (t.getIpAddress() != null) {
                try {
                    Map<String, Object> values = new HashMap<String, Object>();
                    // only post the heat or cool setpoint when the thermostat is in that mode
                    if (t.getThermostatMode() == ThermostatMode.HEAT) {
                        values.put("hold", t.getHoldMode().getId());
                        // tmode is sent as the enum ordinal, so reordering the ThermostatMode
                        // constants would change the value sent; hold mode is sent by its id.
                        values.put("tmode", ThermostatMode.HEAT.ordinal());
                        values.put("t_heat", t.getHeatSetpoint());
                        ThermostatClient.postSettings(values, t.getIpAddress(), "tstat", client);
                    } else if (t.getThermostatMode() == ThermostatMode.COOL) {
                        values.put("hold", t.getHoldMode().getId());
                        values.put("tmode", ThermostatMode.COOL.ordinal());
                        values.put("t_cool", t.getCoolSetpoint());
                        ThermostatClient.postSettings(values, t.getIpAddress(), "tstat", client);
                    }
                } catch (ThermostatClient.ThermostatException e) {
                    // A failed local post clears the address on the session's thermostat with that
                    // UUID and moves on, so one unreachable thermostat neither stops the others
                    // nor fails the task.
                    session.getThermostat(t.getUUID()).setIpAddress(null);
                    DebugLog.error(LOG_TAG, "Failed to post AWAY settings directly to thermostat " + t.getUUID());
                }
            }
        }

    }
}
