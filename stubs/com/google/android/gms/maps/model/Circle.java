// Plain stand-in for Google Play services (maps), which runs on the phone as a host program.
// Only the members this app calls, written from its callers.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Circle {
    private final CircleOptions options;
    private final List<Circle> owner;

    /** Made by GoogleMap.addCircle; owner is the map's list of circles. */
    public Circle(CircleOptions options, List<Circle> owner) {
        this.options = options;
        this.owner = owner;
    }

    public LatLng getCenter() {
        return options.center;
    }

    public double getRadius() {
        return options.radius;
    }

    public void remove() {
        owner.remove(this);
    }
}
