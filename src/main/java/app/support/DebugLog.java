/*
 * Writes to the Android log only while the application's static debuggable flag is set. Otherwise
 * nothing is logged and each method returns 0 instead of the byte count that Log reports.
 */
package app.support;

import android.util.Log;

import net.lanlatra.android.MercuryApplication;

/**
 * Stateless helper; callers pass their own LOG_TAG as the tag.
 */
public class DebugLog {
    public static int debug(String tag, String message) {
        return (MercuryApplication.debuggable) ? Log.d(tag, message) : 0;
    }

    public static int debugWithThrowable(String tag, String message, Throwable tr) {
        return (MercuryApplication.debuggable) ? Log.d(tag, message, tr) : 0;
    }

    public static int error(String tag, String message) {
        return (MercuryApplication.debuggable) ? Log.e(tag, message) : 0;
    }

    public static int errorWithThrowable(String tag, String message, Throwable tr) {
        return (MercuryApplication.debuggable) ? Log.e(tag, message, tr) : 0;
    }

    public static int info(String tag, String message) {
        return (MercuryApplication.debuggable) ? Log.i(tag, message) : 0;
    }

    public static int warn(String tag, String message) {
        return (MercuryApplication.debuggable) ? Log.w(tag, message) : 0;
    }
}
