// Plain stand-in for Google Cloud Messaging task scheduling (Google Play services gcm), which runs
// on the phone as a host program and is not served as a library. Only the members this app calls,
// written from its callers.
package com.google.android.gms.gcm;

import android.os.Bundle;

public abstract class Task {
    public static final int NETWORK_STATE_CONNECTED = 0;
    public static final int NETWORK_STATE_UNMETERED = 1;
    public static final int NETWORK_STATE_ANY = 2;

    private final String serviceName;
    private final String tag;
    private final boolean updateCurrent;
    private final boolean persisted;
    private final int requiredNetwork;
    private final Bundle extras;

    Task(Builder builder) {
        this.serviceName = builder.gcmTaskService;
        this.tag = builder.tag;
        this.updateCurrent = builder.updateCurrent;
        this.persisted = builder.isPersisted;
        this.requiredNetwork = builder.requiredNetworkState;
        this.extras = builder.extras;
    }

    public String getServiceName() {
        return serviceName;
    }

    public String getTag() {
        return tag;
    }

    public boolean isUpdateCurrent() {
        return updateCurrent;
    }

    public boolean isPersisted() {
        return persisted;
    }

    public int getRequiredNetwork() {
        return requiredNetwork;
    }

    public Bundle getExtras() {
        return extras;
    }

    public abstract static class Builder {
        protected String gcmTaskService;
        protected String tag;
        protected boolean updateCurrent;
        protected boolean isPersisted;
        protected int requiredNetworkState = NETWORK_STATE_CONNECTED;
        protected Bundle extras;

        public abstract Task build();
    }
}
