// Plain stand-in for Google Cloud Messaging task scheduling (Google Play services gcm), which runs
// on the phone as a host program and is not served as a library. Only the members this app calls,
// written from its callers.
// Keeps the scheduled tasks (getScheduledTasks() for tests). A one-off task starts its service
// once its window opens; a periodic task starts it at each period, until cancelled. The timing runs
// on a main-looper Handler.
package com.google.android.gms.gcm;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GcmNetworkManager {
    public static final int RESULT_SUCCESS = 0;
    public static final int RESULT_RESCHEDULE = 1;
    public static final int RESULT_FAILURE = 2;

    private static GcmNetworkManager instance;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, Task> tasks = new LinkedHashMap<>();
    private final Map<String, Runnable> runners = new LinkedHashMap<>();

    private GcmNetworkManager(Context context) {
        this.context = context;
    }

    public static synchronized GcmNetworkManager getInstance(Context context) {
        // One manager per application (a new Application, as in each Robolectric test, gets a new one).
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new GcmNetworkManager(context.getApplicationContext());
        }
        return instance;
    }

    private static String key(String serviceName, String tag) {
        return serviceName + "/" + tag;
    }

    /**
     * Required network and persistence are ignored here, while the real GcmNetworkManager waits
     * for the network and keeps persisted tasks across reboots.
     */
    public synchronized void schedule(final Task task) {
        final String key = key(task.getServiceName(), task.getTag());
        if (tasks.containsKey(key)) {
            if (!task.isUpdateCurrent()) {
                return;
            }
            handler.removeCallbacks(runners.remove(key));
        }
        Runnable runner;
        long delayMs;
        if (task instanceof PeriodicTask) {
            delayMs = ((PeriodicTask) task).getPeriod() * 1000L;
            final long periodMs = delayMs;
            runner = new Runnable() {
                public void run() {
                    synchronized (GcmNetworkManager.this) {
                        if (runners.get(key) != this) {
                            return;
                        }
                        handler.postDelayed(this, periodMs);
                    }
                    startService(task);
                }
            };
        } else {
            // Runs at the window's start, while the real scheduler may pick any time in the
            // window.
            delayMs = ((OneoffTask) task).getWindowStart() * 1000L;
            runner = new Runnable() {
                public void run() {
                    synchronized (GcmNetworkManager.this) {
                        if (runners.get(key) != this) {
                            return;
                        }
                        runners.remove(key);
                        tasks.remove(key);
                    }
                    startService(task);
                }
            };
        }
        tasks.put(key, task);
        runners.put(key, runner);
        handler.postDelayed(runner, delayMs);
    }

    public synchronized void cancelTask(String tag, Class<? extends GcmTaskService> service) {
        String key = key(service.getName(), tag);
        tasks.remove(key);
        Runnable runner = runners.remove(key);
        if (runner != null) {
            handler.removeCallbacks(runner);
        }
    }

    /** The tasks scheduled and not yet cancelled (one-off tasks until they have run). */
    public synchronized List<Task> getScheduledTasks() {
        return new ArrayList<>(tasks.values());
    }

    private void startService(Task task) {
        Intent intent = new Intent(GcmTaskService.SERVICE_ACTION_EXECUTE_TASK);
        intent.setComponent(new ComponentName(context, task.getServiceName()));
        intent.putExtra(GcmTaskService.EXTRA_TAG, task.getTag());
        if (task.getExtras() != null) {
            intent.putExtra(GcmTaskService.EXTRA_EXTRAS, task.getExtras());
        }
        context.startService(intent);
    }
}
