/*
 * Schedules and runs the background refresh through GcmNetworkManager. startIfIdle guards
 * scheduling with the shared AppState flag pollingScheduled, and schedule enqueues either a
 * one-off task or a repeating one. onRunTask refreshes settings and weather while some view is
 * active. A one-off run, or one asked to fetch IPs, then enqueues the plain periodic task; stop
 * cancels that task and clears the flag so a later startIfIdle can schedule again.
 */
package net.lanlatra.android.services;

import android.content.Context;
import android.os.Bundle;

import app.support.DebugLog;

import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.GcmTaskService;
import com.google.android.gms.gcm.OneoffTask;
import com.google.android.gms.gcm.PeriodicTask;
import com.google.android.gms.gcm.Task;
import com.google.android.gms.gcm.TaskParams;

import net.lanlatra.android.MercuryApplication;

public class PollingService extends GcmTaskService {
    
    public static final String tag = PollingService.class.getSimpleName();
    /**
     * Separate tags keep the one-off and periodic tasks apart, so cancelling by one tag leaves the
     * other.
     */
    public static final String periodicTag = "periodic_" + PollingService.class.getSimpleName();
    public static final String oneoffTag = "oneoff_" + PollingService.class.getSimpleName();


    /**
     * Both flags travel in the task extras so that onRunTask can read them back.
     */
    public static void schedule(Context context, boolean fireImmediate, boolean getIps) {

        DebugLog.debug(tag, "Starting polling service");

        GcmNetworkManager gcmTaskManager = GcmNetworkManager.getInstance(context);

        Bundle extras = new Bundle();
        extras.putBoolean("fireImmediately", fireImmediate);
        extras.putBoolean("getIps", getIps);

        if (fireImmediate) {
            // Needs a connected network and may start anywhere from 0 to 1 seconds after
            // scheduling.
            OneoffTask task = new OneoffTask.Builder()
                    .setService(PollingService.class)
                    .setTag(oneoffTag)
                    .setRequiredNetwork(Task.NETWORK_STATE_CONNECTED)
                    .setExecutionWindow(0, 1)
                    .setExtras(extras)
                    .build();
            gcmTaskManager.schedule(task);
        } else {
            // Runs about every 60 seconds and is persisted across reboots. setUpdateCurrent
            // replaces an existing task with the same tag instead of adding a second one.
            PeriodicTask task = new PeriodicTask.Builder()
                    .setService(PollingService.class)
                    .setTag(periodicTag)
                    .setRequiredNetwork(Task.NETWORK_STATE_CONNECTED)
                    .setPeriod(60)
                    .setPersisted(true)
                    .setUpdateCurrent(true)
                    .setExtras(extras)
                    .build();
            gcmTaskManager.schedule(task);
        }
    }

	/**
	 * Starts the periodic schedule with both flags false, unless polling is already scheduled.
	 */
	public static void start(Context context) {
		startIfIdle(context, false, false);
	}
	
	public static void startIfIdle(Context context, boolean immediate, boolean getIps) {
		final MercuryApplication.AppState session = ((MercuryApplication) context.getApplicationContext()).getAppState();
		// With no AppState nothing is scheduled; the flag turns repeated calls into no-ops until
		// stop clears it.
		if (session != null && !session.pollingScheduled) {
			session.pollingScheduled = true;
			PollingService.schedule(context, immediate, getIps);
		}
	}
	
	public static void stop(Context context) {
		DebugLog.debug(tag, "Stopping polling service");

		GcmNetworkManager gcmTaskManager = GcmNetworkManager.getInstance(context);
        // Only the periodic tag is cancelled; a pending one-off task is left in place.
        gcmTaskManager.cancelTask(periodicTag, PollingService.class);

		MercuryApplication.AppState session = ((MercuryApplication) context.getApplicationContext()).getAppState();
		if (session != null) {
			session.pollingScheduled = false;
		}
	}

    @Override
    public int onRunTask(TaskParams taskParams) {

        DebugLog.debug(tag, "Running polling task");

        // Falls back to an empty Bundle when the task has no extras, so both flags then read
        // false.
        Bundle extras = new Bundle();

        if (taskParams.getExtras() != null) {
            extras = taskParams.getExtras();
        }

        boolean getIps = extras.getBoolean("getIps", false);
        boolean fireImmediate = extras.getBoolean("fireImmediately", false);

        final MercuryApplication app = (MercuryApplication) getApplicationContext();
        MercuryApplication.AppState session = app.getAppState();

        // Polling continues only while activeViewCount is above zero; otherwise the service stops
        // itself.
        if (session != null && session.activeViewCount > 0) {
            app.fetchAllSettings(getIps, false);
            app.refreshWeather(false);
            // An immediate or IP-fetching run hands over to the plain periodic task. For example,
            // startIfIdle(ctx, true, true) gives one immediate run with IPs, then a run every 60
            // seconds without them.
            if (getIps || fireImmediate) {
                schedule(this, false, false);
            }
        } else {
            // Cancels the periodic task and clears pollingScheduled, so polling resumes only
            // through a later startIfIdle or schedule.
            PollingService.stop(this);
        }

        // Reports success even when it only stopped polling, so GcmNetworkManager does not
        // reschedule this run.
        return GcmNetworkManager.RESULT_SUCCESS;
    }
}
