// Plain stand-in for Google Cloud Messaging task scheduling (Google Play services gcm), which runs
// on the phone as a host program and is not served as a library. Only the members this app calls,
// written from its callers.
// GcmNetworkManager starts the service with the task's tag and extras; onStartCommand runs
// onRunTask on a background thread and stops the service after the run.
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public abstract class GcmTaskService extends Service {
    public static final String SERVICE_ACTION_EXECUTE_TASK = "com.google.android.gms.gcm.ACTION_TASK_READY";
    static final String EXTRA_TAG = "tag";
    static final String EXTRA_EXTRAS = "extras";

    public abstract int onRunTask(TaskParams params);

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        if (intent == null || !SERVICE_ACTION_EXECUTE_TASK.equals(intent.getAction())) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        Bundle extras = intent.getBundleExtra(EXTRA_EXTRAS);
        final TaskParams params = new TaskParams(intent.getStringExtra(EXTRA_TAG),
                extras != null ? extras : new Bundle());
        new Thread(new Runnable() {
            public void run() {
                try {
                    // The result is ignored, while real GCM retries a task that returns
                    // RESULT_RESCHEDULE.
                    onRunTask(params);
                } finally {
                    stopSelf(startId);
                }
            }
        }, "GcmTaskService-" + params.getTag()).start();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
