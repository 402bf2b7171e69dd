/*
 * Adds or removes this device in the server's geofencing for one location. The constructor without
 * a device id delegates to the full one with null, and execute branches on that field: null posts
 * a device description built by describeDevice, otherwise the given id is sent for removal.
 * Session token, base URL and HTTP client come from the ServiceTask fields.
 */
package app.sync;

import android.content.Context;
import android.os.Build;

import app.support.DebugLog;
import app.firmware.RestApi;
import app.firmware.RestApi.ApiException;
import app.firmware.RestApi.AuthException;

import okhttp3.OkHttpClient;

import java.util.concurrent.locks.ReentrantReadWriteLock;

import net.lanlatra.android.MercuryApplication;

/**
 * Registers or unregisters this device for geofencing, depending on whether a device id was
 * given.
 */
public class RegistrationTask extends ThermostatTask {

    public static final String LOG_TAG = RegistrationTask.class.getSimpleName();
    public String locationId;
    public String deviceId;

    /**
     * Without a device id the task registers the device when executed.
     */
    public RegistrationTask(MercuryApplication.AppState session, OkHttpClient client, Context context, ReentrantReadWriteLock settingsLock, ReentrantReadWriteLock localLock, String locationId) {
        this(session, client, context, settingsLock, localLock, locationId, null);
    }

    public RegistrationTask(MercuryApplication.AppState session, OkHttpClient client, Context context, ReentrantReadWriteLock settingsLock, ReentrantReadWriteLock localLock, String locationId, String deviceId) {
        // No thermostat uuid is passed because registration is tied to a location, not to a single
        // thermostat.
        super(session, client, context, settingsLock, localLock, null);
        this.locationId = locationId;
        this.deviceId = deviceId;
    }

    /**
     * Joins manufacturer and model with one space; a device reporting manufacturer M and model N
     * yields "M N".
     */
    public static String describeDevice() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    @Override
    public void execute() throws AuthException, ApiException {
        if (deviceId == null) { // no deviceId yet, register this device
            DebugLog.debug(LOG_TAG, "Registering");
            RestApi.registerGeofenceDevice(describeDevice(), locationId, session.authToken, session.baseUrl, client);
        } else { // deviceId given, unregister this device
            DebugLog.debug(LOG_TAG, "Unregistering");
            RestApi.unregisterGeofenceDevice(deviceId, locationId, session.authToken, session.baseUrl, client);
        }
    }
}
