// Plain stand-in for Google Play services (location), which runs on the phone as a host program.
// Only the members this app calls, written from its callers.
// The geofences added are kept (per request id, with the PendingIntent they report to) in a
// process-wide record: getGeofences() reads it, and sendTransition() delivers a transition
// through the stored PendingIntent, filled as GeofencingEvent.fromIntent reads it.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GeofencingClient {
    private static final Map<String, Geofence> geofences = new LinkedHashMap<>();
    private static final Map<String, PendingIntent> pendingIntents = new LinkedHashMap<>();

    GeofencingClient(Context context) {
    }

    /**
     * Never fails and sends no initial transition, unlike Play services, whose task can fail
     * (location off, no permission) and which honours the request's initial trigger.
     */
    public Task<Void> addGeofences(GeofencingRequest request, PendingIntent pendingIntent) {
        synchronized (geofences) {
            for (Geofence geofence : request.getGeofences()) {
                geofences.put(geofence.getRequestId(), geofence);
                pendingIntents.put(geofence.getRequestId(), pendingIntent);
            }
        }
        return done();
    }

    public Task<Void> removeGeofences(List<String> requestIds) {
        synchronized (geofences) {
            for (String requestId : requestIds) {
                geofences.remove(requestId);
                pendingIntents.remove(requestId);
            }
        }
        return done();
    }

    private static Task<Void> done() {
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        source.setResult(null);
        return source.getTask();
    }

    /** The geofences currently added, by request id. */
    public static Map<String, Geofence> getGeofences() {
        synchronized (geofences) {
            return Collections.unmodifiableMap(new LinkedHashMap<>(geofences));
        }
    }

    /** The PendingIntent the geofence with this request id reports to, or null. */
    public static PendingIntent getPendingIntent(String requestId) {
        synchronized (geofences) {
            return pendingIntents.get(requestId);
        }
    }

    /**
     * Sends a transition of the added geofence with this request id through its PendingIntent.
     * Returns false when no such geofence is added.
     */
    public static boolean sendTransition(Context context, String requestId, int transition, Location location) {
        PendingIntent pendingIntent = getPendingIntent(requestId);
        if (pendingIntent == null) {
            return false;
        }
        Intent fillIn = GeofencingEvent.fillIntent(new Intent(), transition,
                Collections.singletonList(requestId), location);
        try {
            pendingIntent.send(context, 0, fillIn);
            return true;
        } catch (PendingIntent.CanceledException e) {
            return false;
        }
    }

    static Geofence getGeofence(String requestId) {
        synchronized (geofences) {
            return geofences.get(requestId);
        }
    }
}
