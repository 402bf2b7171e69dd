/*
 * Handles each periodic tick by forwarding an UPDATE_ALL command to LocationWidgetService as
 * queued work, so the network refresh runs there and not in the task callback.
 */
package net.lanlatra.android.appwidget;

import android.content.Intent;

import app.support.DebugLog;

import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.GcmTaskService;
import com.google.android.gms.gcm.TaskParams;

/**
 * Task service used for scheduling recurring updates for the {@link LocationWidgetProvider}.
 */
public class LocationUpdateTaskService extends GcmTaskService {

    public final static String TAG = LocationUpdateTaskService.class.getSimpleName();
    /**
     * LocationWidgetProvider schedules and cancels the periodic task under this same tag, and with
     * update-current set a reschedule replaces the task instead of adding a second one.
     */
    public final static String PERIODIC_TAG = "periodic_" + TAG;

    @Override
    public int onRunTask(TaskParams taskParams) {
        DebugLog.debug(TAG, "Running location update task");
        Intent locationIntent = new Intent(this, LocationWidgetService.class);
        locationIntent.setAction(LocationWidgetService.LocationWidgetCommand.UPDATE_ALL.name());
        LocationWidgetService.enqueueWork(this, locationIntent);
        // Success is reported as soon as the work is queued, not after the update finishes.
        return GcmNetworkManager.RESULT_SUCCESS;
    }
}
