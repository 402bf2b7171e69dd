// Plain stand-in for Google Play services (common), which runs on the phone as a host program.
// Only the members this app calls, written from its callers.
package com.google.android.gms.common;

public final class GooglePlayServicesNotAvailableException extends Exception {
    public final int errorCode;

    public GooglePlayServicesNotAvailableException(int errorCode) {
        this.errorCode = errorCode;
    }
}
