package net.lanlatra.android.geofence;

import android.location.Location;

/**
 * A circular region around a location that is geofenced. Stored as JSON with Gson in the
 * preferences, keyed by location id; see GeofenceManager.
 */
public class MonitoredRegion {

    private String locationId;

    private double latitude;

    private double longitude;

    // Radius in meters
    private double radius;

    // Name of a GeofenceDevice.ProximityState, or null when not yet known
    private String state;

    // Null in JSON written before the flag existed, read as false
    private Boolean geofencing;

    /**
     * Gson builds instances through this no-argument constructor before filling the fields from
     * JSON.
     */
    public MonitoredRegion() {
    }

    /**
     * Builds a platform location at the region's center, for distance checks against a fix.
     */
    public static Location toLocation(MonitoredRegion region) {
        // The provider name is left empty and only latitude and longitude are set, which is all a
        // distance check needs.
        Location location = new Location("");
        location.setLatitude(region.getLatitude());
        location.setLongitude(region.getLongitude());
        return location;
    }

    public String getLocationId() {
        return locationId;
    }

    public void setLocationId(String locationId) {
        this.locationId = locationId;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public double getRadius() {
        return radius;
    }

    public void setRadius(double radius) {
        this.radius = radius;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    /**
     * Guards the unboxing, so a null flag counts as off instead of throwing.
     */
    public boolean isGeofencing() {
        return geofencing != null && geofencing;
    }

    public void setGeofencing(Boolean geofencing) {
        this.geofencing = geofencing;
    }
}
