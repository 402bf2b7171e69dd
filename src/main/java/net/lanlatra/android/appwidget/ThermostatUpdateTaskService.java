/*
 * Periodic task callback that hands a thermostat UPDATE_ALL job to ThermostatWidgetService and
 * returns success at once, so the task reports success whether or not the queued update later
 * works.
 */
package net.lanlatra.android.appwidget;

import android.content.Intent;

import app.support.DebugLog;

import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.GcmTaskService;
import com.google.android.gms.gcm.TaskParams;

public class ThermostatUpdateTaskService extends GcmTaskService {
    public static final String TAG = ThermostatUpdateTaskService.class.getSimpleName();
    public  static final String PERIODIC_TASK_TAG = "periodic_" + ThermostatUpdateTaskService.class.getSimpleName();

    @Override
    public int onRunTask(TaskParams taskParams) {
        DebugLog.debug(TAG, "Running thermostat update task");

        // delegate update to service
        Intent updateIntent = new Intent(this, ThermostatWidgetService.class);
        updateIntent.setAction(ThermostatWidgetService.WidgetAction.UPDATE_ALL.name());
        ThermostatWidgetService.enqueueWork(this, updateIntent);

        return GcmNetworkManager.RESULT_SUCCESS;
    }
}
