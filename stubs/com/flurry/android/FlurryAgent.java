// Plain stand-in for Flurry analytics, which reports to a remote service: the served library
// versions lack these members. Only the members this app calls, written from its callers; each
// call is logged with android.util.Log and nothing is sent anywhere.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class FlurryAgent {
    private static final String TAG = "FlurryAgent";

    private FlurryAgent() {
    }

    public static void setLogEnabled(boolean enabled) {
        Log.d(TAG, "setLogEnabled " + enabled);
    }

    public static void setCaptureUncaughtExceptions(boolean capture) {
        Log.d(TAG, "setCaptureUncaughtExceptions " + capture);
    }

    public static void setReportLocation(boolean report) {
        Log.d(TAG, "setReportLocation " + report);
    }

    /**
     * apiKey is ignored here, unlike real Flurry.
     */
    public static void init(Context context, String apiKey) {
        Log.d(TAG, "init");
    }

    public static void onStartSession(Context context) {
        Log.d(TAG, "onStartSession " + context.getClass().getSimpleName());
    }

    public static void logEvent(String eventId) {
        Log.i(TAG, "event: " + eventId);
    }

    public static void logEvent(String eventId, Map<String, String> parameters) {
        Log.i(TAG, "event: " + eventId + " " + parameters);
    }
}
