// Plain stand-in for Google Play services (location), which runs on the phone as a host program.
// Only the members this app calls, written from its callers.
// requestLocationUpdates hands the last known fix that Android's LocationManager holds (the newest
// over all its providers) to the callback on the given looper; with no fix nothing is delivered.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.Collections;

public class FusedLocationProviderClient {
    private final Context context;

    FusedLocationProviderClient(Context context) {
        this.context = context.getApplicationContext();
    }

    public Task<Void> requestLocationUpdates(LocationRequest request, final LocationCallback callback, Looper looper) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        if (manager != null) {
            for (String provider : manager.getAllProviders()) {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            }
        }
        // Delivers at most one stored fix, whatever the count or interval asked for, while the
        // real client keeps sending new fixes.
        if (best != null && request.getNumUpdates() > 0) {
            final Location fix = best;
            new Handler(looper != null ? looper : Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    callback.onLocationResult(LocationResult.create(Collections.singletonList(fix)));
                }
            });
        }
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        source.setResult(null);
        return source.getTask();
    }
}
