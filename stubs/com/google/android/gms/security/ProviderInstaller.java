// Plain stand-in for Google Play services (security), which runs on the phone as a host program.
// Only the members this app calls, written from its callers. The platform's own security
// provider is kept as it is, so there is nothing to install.
package com.google.android.gms.security;

import android.content.Context;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

public class ProviderInstaller {
    /**
     * Never throws; the Play services method can.
     */
    public static void installIfNeeded(Context context)
            throws GooglePlayServicesRepairableException, GooglePlayServicesNotAvailableException {
    }
}
