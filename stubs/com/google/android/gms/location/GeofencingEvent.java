// Plain stand-in for Google Play services (location), which runs on the phone as a host program.
// Only the members this app calls, written from its callers.
// fromIntent reads the extras that fillIntent/fillErrorIntent write (the names are this
// stand-in's own).
package com.google.android.gms.location;

import android.content.Intent;
import android.location.Location;

import java.util.ArrayList;
import java.util.List;

public class GeofencingEvent {
    public static final String EXTRA_ERROR_CODE = "com.google.android.gms.location.stub.ERROR_CODE";
    public static final String EXTRA_TRANSITION = "com.google.android.gms.location.stub.TRANSITION";
    public static final String EXTRA_REQUEST_IDS = "com.google.android.gms.location.stub.REQUEST_IDS";
    public static final String EXTRA_LOCATION = "com.google.android.gms.location.stub.LOCATION";

    private final int errorCode;
    private final int transition;
    private final List<Geofence> triggeringGeofences;
    private final Location triggeringLocation;

    private GeofencingEvent(int errorCode, int transition, List<Geofence> triggeringGeofences, Location triggeringLocation) {
        this.errorCode = errorCode;
        this.transition = transition;
        this.triggeringGeofences = triggeringGeofences;
        this.triggeringLocation = triggeringLocation;
    }

    public static GeofencingEvent fromIntent(Intent intent) {
        if (intent == null) {
            return null;
        }
        List<Geofence> list = null;
        ArrayList<String> ids = intent.getStringArrayListExtra(EXTRA_REQUEST_IDS);
        if (ids != null) {
            list = new ArrayList<>();
            for (String id : ids) {
                Geofence geofence = GeofencingClient.getGeofence(id);
                list.add(geofence != null ? geofence : new Geofence.Builder().setRequestId(id).build());
            }
        }
        return new GeofencingEvent(intent.getIntExtra(EXTRA_ERROR_CODE, -1),
                intent.getIntExtra(EXTRA_TRANSITION, -1), list,
                (Location) intent.getParcelableExtra(EXTRA_LOCATION));
    }

    public boolean hasError() {
        return errorCode != -1;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public int getGeofenceTransition() {
        return transition;
    }

    public List<Geofence> getTriggeringGeofences() {
        return triggeringGeofences;
    }

    public Location getTriggeringLocation() {
        return triggeringLocation;
    }

    /** Writes a transition into the intent the way fromIntent reads it. */
    public static Intent fillIntent(Intent intent, int transition, List<String> requestIds, Location location) {
        intent.putExtra(EXTRA_TRANSITION, transition);
        intent.putStringArrayListExtra(EXTRA_REQUEST_IDS, new ArrayList<>(requestIds));
        if (location != null) {
            intent.putExtra(EXTRA_LOCATION, location);
        }
        return intent;
    }

    /** Writes an error (e.g. GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE) the way fromIntent reads it. */
    public static Intent fillErrorIntent(Intent intent, int errorCode) {
        intent.putExtra(EXTRA_ERROR_CODE, errorCode);
        return intent;
    }
}
