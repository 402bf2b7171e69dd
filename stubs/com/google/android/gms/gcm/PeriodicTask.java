// Plain stand-in for Google Cloud Messaging task scheduling (Google Play services gcm), which runs
// on the phone as a host program and is not served as a library. Only the members this app calls,
// written from its callers.
package com.google.android.gms.gcm;

import android.os.Bundle;

public class PeriodicTask extends Task {
    private final long periodInSeconds;

    PeriodicTask(Builder builder) {
        super(builder);
        this.periodInSeconds = builder.periodInSeconds;
    }

    public long getPeriod() {
        return periodInSeconds;
    }

    @Override
    public String toString() {
        return "PeriodicTask[" + getTag() + " " + getServiceName() + " period=" + periodInSeconds + "s]";
    }

    public static class Builder extends Task.Builder {
        private long periodInSeconds = -1;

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

        public Builder setPeriod(long periodInSeconds) {
            this.periodInSeconds = periodInSeconds;
            return this;
        }

        public Builder setPersisted(boolean isPersisted) {
            this.isPersisted = isPersisted;
            return this;
        }

        public Builder setUpdateCurrent(boolean updateCurrent) {
            this.updateCurrent = updateCurrent;
            return this;
        }

        public Builder setExtras(Bundle extras) {
            this.extras = extras;
            return this;
        }

        @Override
        public PeriodicTask build() {
            if (gcmTaskService == null || tag == null || periodInSeconds <= 0) {
                throw new IllegalArgumentException("PeriodicTask needs a service, a tag and a period > 0");
            }
            return new PeriodicTask(this);
        }
    }
}
