// Plain stand-in for Google Play services (location), which runs on the phone as a host program.
// Only the members this app calls, written from its callers.
package com.google.android.gms.location;

public interface Geofence {
    int GEOFENCE_TRANSITION_ENTER = 1;
    int GEOFENCE_TRANSITION_EXIT = 2;
    int GEOFENCE_TRANSITION_DWELL = 4;
    long NEVER_EXPIRE = -1L;

    String getRequestId();

    double getLatitude();

    double getLongitude();

    float getRadius();

    int getTransitionTypes();

    final class Builder {
        private String requestId;
        private double latitude;
        private double longitude;
        private float radius;
        private int transitionTypes;
        private long expirationDuration = NEVER_EXPIRE;

        public Builder setRequestId(String requestId) {
            this.requestId = requestId;
            return this;
        }

        public Builder setCircularRegion(double latitude, double longitude, float radius) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.radius = radius;
            return this;
        }

        public Builder setTransitionTypes(int transitionTypes) {
            this.transitionTypes = transitionTypes;
            return this;
        }

        public Builder setExpirationDuration(long durationMillis) {
            this.expirationDuration = durationMillis;
            return this;
        }

        /**
         * Play services' build() throws IllegalArgumentException if the request id, region,
         * transition types or expiration are unset. This stub checks none of them and drops the
         * expiration duration.
         */
        public Geofence build() {
            final String id = requestId;
            final double lat = latitude;
            final double lng = longitude;
            final float r = radius;
            final int types = transitionTypes;
            return new Geofence() {
                public String getRequestId() {
                    return id;
                }

                public double getLatitude() {
                    return lat;
                }

                public double getLongitude() {
                    return lng;
                }

                public float getRadius() {
                    return r;
                }

                public int getTransitionTypes() {
                    return types;
                }

                public String toString() {
                    return "Geofence[" + id + " " + lat + "," + lng + " r=" + r + " types=" + types + "]";
                }
            };
        }
    }
}
