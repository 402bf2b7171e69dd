/*
 * Posts a thermostat schedule to the server, then reloads that thermostat from the server. When
 * the device has a known IP, it also pushes the current mode's setpoint to the device directly.
 * The schedule post sits outside the try, so its failure goes straight to run. Failures after it
 * are only logged, since the schedule has already been posted.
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
import net.lanlatra.android.model.Schedule;
import net.lanlatra.android.model.Thermostat;
import net.lanlatra.android.model.ThermostatMode;
import net.lanlatra.android.model.ThermostatStatus;

/**
 * Posts a thermostat schedule.
 */
public class ScheduleTask extends ThermostatTask
{
    public static final String LOG_TAG = ScheduleTask.class.getSimpleName();

    public Schedule schedule;
    public boolean scheduleWizzed;
    public String locationId;

    public ScheduleTask(MercuryApplication.AppState session, OkHttpClient client, Context context,
                        ReentrantReadWriteLock settingsLock, String uuid,
                        String locationId, Schedule schedule, boolean scheduleWizzed)
    {

        super(session, client, context, settingsLock, null, uuid);
        this.schedule = schedule;
        this.scheduleWizzed = scheduleWizzed;
        this.locationId = locationId;
    }

    @Override
    public void execute() throws RestApi.AuthException, RestApi.ApiException
    {

        RestApi.postSchedule(uuid, schedule, scheduleWizzed, session.authToken, session.baseUrl, client);

        try
        {

            // Replaces the session's thermostat with the server copy, so the getThermostat call
            // below reads the fresh object; an AuthException here is not caught and reaches run.
            session.updateThermostat(RestApi.getThermostat(uuid, locationId, session.authToken, session.baseUrl, client));

            context.sendBroadcast(new Intent("RadioThermostat.com.REFRESH_VIEW_BROADCAST_SIGNAL"));

            Thermostat thermostat = session.getThermostat(uuid);
            if (thermostat != null && thermostat.getIpAddress() != null)
            {

                try
                {

                    // Only COOL pushes t_cool and only HEAT pushes t_heat; any other mode sends
                    // nothing to the device.
                    if (thermostat.getThermostatMode() == ThermostatMode.COOL)
                    {

                        ThermostatClient.postSetting("t_cool", thermostat.getCoolSetpoint(), thermostat.getIpAddress(), "tstat", client);
                    }
                    else if (thermostat.getThermostatMode() == ThermostatMode.HEAT)
                    {

                        ThermostatClient.postSetting("t_heat", thermostat.getHeatSetpoint(), thermostat.getIpAddress(), "tstat", client);
                    }
                }
                catch (ThermostatClient.ThermostatException e)
                {

                    DebugLog.warn(LOG_TAG, "couldn't post target locally");
                    // Clearing the IP makes later tasks for this thermostat skip the local path
                    // and go through the server.
                    thermostat.setIpAddress(null);
                }
            }
        }
        catch (RestApi.ApiException e)
        {

            DebugLog.warn(LOG_TAG, "couldn't refresh thermostat, but schedule posted successfully");
        }
        finally
        {

            // Clears the SCHEDULE processing flag after the refresh attempt, whether it succeeded
            // or threw.
            session.setSettingProcessing(uuid, ThermostatStatus.Setting.SCHEDULE, false);
        }

        context.sendBroadcast(new Intent("RadioThermostat.com.REFRESH_VIEW_BROADCAST_SIGNAL"));
    }
}
