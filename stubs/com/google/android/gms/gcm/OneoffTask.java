// Plain stand-in for Google Cloud Messaging task scheduling (Google Play services gcm), which runs
// on the phone as a host program and is not served as a library. Only the members this app calls,
// written from its callers.
package com.google.android.gms.gcm;

import android.os.Bundle;

public class OneoffTask extends Task {
    private final long windowStartDelaySeconds;
    private final long windowEndDelaySeconds;

    OneoffTask(Builder builder) {
        super(builder);
        this.windowStartDelaySeconds = builder.windowStart;
        this.windowEndDelaySeconds = builder.windowEnd;
    }

    public long getWindowStart() {
        return windowStartDelaySeconds;
    }

    public long getWindowEnd() {
        return windowEndDelaySeconds;
    }

    @Override
    public String toString() {
        return "OneoffTask[" + getTag() + " " + getServiceName() + " window=" + windowStartDelaySeconds + ".." + windowEndDelaySeconds + "s]";
    }

    /**
     * Unlike the library's builder, this one has no setUpdateCurrent or setPersisted. A one-off
     * task is never update-current here, so GcmNetworkManager drops a repeat schedule with the
     * same service and tag.
     */
    public static class Builder extends Task.Builder {
        private long windowStart = -1;
        private long windowEnd = -1;

        public Builder setService(Class<? extends GcmTaskService> service) {
            this.gcmTaskService = service.getName();
            return this;
        }

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        public Builder setRequiredNetwork(int requiredNetworkState) {
            this.requiredNetworkState = requiredNetworkState;
            return this;
        }

        public Builder setExecutionWindow(long windowStartDelaySeconds, long windowEndDelaySeconds) {
            this.windowStart = windowStartDelaySeconds;
            this.windowEnd = windowEndDelaySeconds;
            return this;
        }

        public Builder setExtras(Bundle extras) {
            this.extras = extras;
            return this;
        }

        @Override
        public OneoffTask build() {
            if (gcmTaskService == null || tag == null || windowStart < 0 || windowEnd < windowStart) {
                throw new IllegalArgumentException("OneoffTask needs a service, a tag and an execution window");
            }
            return new OneoffTask(this);
        }
    }
}
