/*
 * Turns one location fix into an enter or exit decision for every stored region and hands each
 * decision to a foreground-transition service. For each region read through
 * GeofenceManager.getStoredRegions, the distance from the fix to the region centre is compared
 * with the region's radius. An intent carrying the transition code and the location id is then
 * started, so one fix produces one service start per stored region.
 */
package app.geofence;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;

import net.lanlatra.android.geofence.ForegroundTransitionHandler;
import net.lanlatra.android.geofence.MonitoredRegion;

public class GeofenceLocationCallback extends LocationCallback {
    public final Context context;

    public GeofenceLocationCallback(Context context) {
        this.context = context;
    }

    @Override
    public void onLocationResult(final LocationResult locationResult) {
        if (this.context == null) {
            return;
        }
        for (final MonitoredRegion region : GeofenceManager.getStoredRegions(this.context).values()) {
            final float distanceMeters = locationResult.getLastLocation().distanceTo(MonitoredRegion.toLocation(region));
            int geofenceTransition;
            // A fix exactly on the boundary counts as inside: with radius 100 and a distance of
            // 100.0 the transition is ENTER.
            if (distanceMeters <= region.getRadius()) {
                geofenceTransition = Geofence.GEOFENCE_TRANSITION_ENTER;
            } else {
                geofenceTransition = Geofence.GEOFENCE_TRANSITION_EXIT;
            }
            final Intent intent = new Intent(this.context, ForegroundTransitionHandler.class);
            intent.putExtra("geofenceTransition", geofenceTransition);
            intent.putExtra("locationId", region.getLocationId());
            this.context.startService(intent);
        }
    }
}
