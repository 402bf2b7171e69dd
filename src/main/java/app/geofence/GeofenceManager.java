/*
 * Registers circular geofences with Play services, mirrors them in a JSON region map kept in
 * preferences, and moves regions between that map and the disabled map. startGeofencing or
 * reenableGeofencing build a GeofenceRequest. With auto-start, its start() adds the geofence,
 * registers the device with the app, and then saveRegion writes the region and asks for one
 * location fix, which GeofenceLocationCallback evaluates. removeGeofence and disableRegion run the
 * reverse path, and removeAllGeofences reports each removal to the server in the background before
 * clearing location data. Each change reads the whole map, edits it and writes the whole map back.
 */
package app.geofence;

import androidx.core.content.ContextCompat;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Looper;

import app.support.DebugLog;
import app.firmware.HttpClients;
import app.firmware.RestApi;
import app.sync.CompletionListener;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import okhttp3.OkHttpClient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.lanlatra.android.MercuryApplication;
import net.lanlatra.android.geofence.MonitoredRegion;
import net.lanlatra.android.model.GeofenceDevice;
import net.lanlatra.android.model.Location;

/**
 * Two region maps are kept as JSON in app preferences: the monitored regions (getStoredRegions,
 * writeRegions), whose geofences are registered, and the disabled regions (getDisabledRegions,
 * writeDisabledRegions), kept aside while radius is turned off so they can be turned on again.
 */
public class GeofenceManager {
    /**
     * A request for one region: listeners are collected first, then start() adds the geofence.
     * Success listeners are either attached to the add task directly, or, with autoStart, called
     * from saveRegion only after device registration completes.
     */
    public static class GeofenceRequest {
        public final Context context;
        public final List<OnFailureListener> failureListeners;
        public final MonitoredRegion region;
        public final List<OnSuccessListener<Void>> successListeners;
        /**
         * Set by enableAutoStart; chooses which of the two success paths start() takes.
         */
        public boolean autoStart;

        public GeofenceRequest(Context context, MonitoredRegion region) {
            this.context = context;
            this.region = region;
            this.successListeners = new ArrayList();
            this.failureListeners = new ArrayList();
        }

        public GeofenceRequest addFailureListener(OnFailureListener failureListener) {
            this.failureListeners.add(failureListener);
            return this;
        }

        public GeofenceRequest addSuccessListener(OnSuccessListener<Void> successListener) {
            this.successListeners.add(successListener);
            return this;
        }

        /**
         * Marks the region as geofenced with an UNKNOWN proximity state and stores it under its
         * location id, replacing any earlier entry with that id. It then requests one location fix
         * so the state can be settled, and finally calls every success listener with a null
         * result. A null region does nothing and calls no listener.
         */
        public final void saveRegion() {
            if (this.region == null) {
                return;
            }
            this.region.setGeofencing(Boolean.valueOf(true));
            this.region.setState(GeofenceDevice.ProximityState.UNKNOWN.name());
            Map<String, MonitoredRegion> regions = GeofenceManager.getStoredRegions(this.context);
            regions.put(this.region.getLocationId(), this.region);
            GeofenceManager.writeRegions(this.context, regions);
            GeofenceManager.requestSingleLocationUpdate(this.context);
            for (OnSuccessListener<Void> listener : this.successListeners) {
                listener.onSuccess(null);
            }
        }

        public GeofenceRequest enableAutoStart() {
            this.autoStart = true;
            return this;
        }

        /**
         * A null region is logged and dropped without calling any listener.
         */
        public void start() {
            if (this.region == null) {
                DebugLog.debug(TAG, "null region, geofencing not started");
                return;
            }
            // Without the permission geofencing is skipped with no failure listener called.
            if (ContextCompat.checkSelfPermission(this.context, "android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
                DebugLog.error(TAG, "ACCESS_FINE_LOCATION permissions not granted!");
                return;
            }
            // The application object must be a MercuryApplication; it supplies the pending intent
            // that Play services fires on geofence transitions.
            final MercuryApplication app = (MercuryApplication) this.context.getApplicationContext();
            // Initial trigger 0 raises no event for the position at registration time, and
            // transition types 3 cover enter and exit.
            Task<Void> result = LocationServices.getGeofencingClient(this.context).addGeofences(new GeofencingRequest.Builder().setInitialTrigger(0).addGeofence(new Geofence.Builder().setRequestId(this.region.getLocationId()).setCircularRegion(this.region.getLatitude(), this.region.getLongitude(), (float) this.region.getRadius()).setTransitionTypes(3).setExpirationDuration(Geofence.NEVER_EXPIRE).build()).build(), app.getGeofencePendingIntent()).addOnFailureListener(new OnFailureListener() {
                // The failure listeners are attached on both paths, so every failure reaches them
                // once.
                public void onFailure(Exception e) {
                    DebugLog.errorWithThrowable(GeofenceManager.TAG, "Failed to add geofence for: " + GeofenceRequest.this.region.getLocationId(), e);
                    for (OnFailureListener listener : GeofenceRequest.this.failureListeners) {
                        listener.onFailure(e);
                    }
                }
            });
            // With autoStart, the success listeners are not attached to the task. They run later
            // from saveRegion, after registerGeofenceDevice reports completion, so the region is
            // persisted only after both the geofence and the device registration are done.
            if (this.autoStart) {
                result.addOnSuccessListener(new OnSuccessListener<Void>() {
                    public void onSuccess(Void aVoid) {
                        app.registerGeofenceDevice(GeofenceRequest.this.region.getLocationId(), new CompletionListener() {
                            public void onComplete() {
                                GeofenceRequest.this.saveRegion();
                            }
                        });
                    }
                });
                // Returning here keeps the success listeners off the task, so they are not called
                // twice.
                return;
            }
            // Without autoStart the region is not saved; these listeners only learn that the
            // geofence was added.
            for (OnSuccessListener<Void> listener : this.successListeners) {
                result.addOnSuccessListener(listener);
            }
        }
    }

    /**
     * Runs the server unregister call off the main thread; nothing is returned or reported to the
     * caller.
     */
    public static class GeofenceReportTask extends AsyncTask<String, Void, Void> {
        public GeofenceReportTask() {
        }

        @Override
        public Void doInBackground(String... params) {
            // Expects exactly five params in this order: location id, geofence device id, auth
            // token, base URL, user agent.
            String locationId = params[0];
            String geofenceDeviceId = params[1];
            String authToken = params[2];
            String baseUrl = params[3];
            // Each task builds its own client carrying the caller's user agent.
            OkHttpClient client = HttpClients.createClientWithUserAgent(params[4]);
            try {
                RestApi.unregisterGeofenceDevice(geofenceDeviceId, locationId, authToken, baseUrl, client);
            } catch (RestApi.ApiException | RestApi.AuthException e) {
                // Best effort: failures are ignored.
            }
            return null;
        }
    }

    public static final String TAG = GeofenceManager.class.getSimpleName();

    /**
     * Asks the platform geocoder for at most one match and returns it. Returns null when the
     * lookup throws IOException or finds nothing, so callers must handle null.
     */
    public static Address geocodeAddress(Context context, String addressString) {
        List<Address> addresses;
        Geocoder geocoder = new Geocoder(context);
        DebugLog.debug(TAG, "address string: " + addressString);
        try {
            addresses = geocoder.getFromLocationName(addressString, 1);
        } catch (IOException e) {
            DebugLog.error(TAG, "problem resolving location " + addressString + " " + e);
            addresses = null;
        }
        DebugLog.debug(TAG, "Geocoded result: " + addresses);
        if (addresses == null || addresses.isEmpty()) {
            return null;
        }
        return addresses.get(0);
    }

    /**
     * Removes the geofence and, only on success, copies the region into the disabled map so
     * reenableGeofencing can find it later. The given listeners are attached to the same task and
     * fire whether the removal succeeds or fails.
     */
    @SafeVarargs
    public static void disableRegion(final Context context, final MonitoredRegion region, OnCompleteListener<Void>... completionListeners) {
        Task<Void> task = removeGeofence(context, region.getLocationId()).addOnSuccessListener(new OnSuccessListener<Void>() {
            public void onSuccess(Void aVoid) {
                Map<String, MonitoredRegion> disabledRegions = GeofenceManager.getDisabledRegions(context);
                disabledRegions.put(region.getLocationId(), region);
                GeofenceManager.writeDisabledRegions(context, disabledRegions);
            }
        });
        for (OnCompleteListener<Void> onCompleteListener : completionListeners) {
            task.addOnCompleteListener(onCompleteListener);
        }
    }

    /**
     * Parses the whole stored map for one lookup; returns null when the id is absent.
     */
    public static MonitoredRegion getRegion(Context context, String regionId) {
        return getStoredRegions(context).get(regionId);
    }

    public static LatLngBounds getBoundsAround(LatLng point, double radius) {
        // Converts a distance in meters to degrees of latitude on the Earth's mean radius.
        double r = radius / 6371000.0d * 180.0d / 3.141592653589793d;
        // Both corners keep the point's longitude, so the bounds span latitude only. For radius
        // 1000 m, r is 1000 / 6371000 * 180 / pi ≈ 0.009 degrees, giving latitudes point.latitude
        // ± 0.009.
        LatLng southwest = new LatLng(point.latitude - r, point.longitude);
        LatLng northeast = new LatLng(point.latitude + r, point.longitude);
        return new LatLngBounds(southwest, northeast);
    }

    /**
     * Divides by 1609.34 for miles or by 1000 for kilometres: 1609.34 m gives 1.0 imperial or
     * 1.60934 metric.
     */
    public static double convertMetersToUnit(double distance, boolean imperial) {
        return distance / (imperial ? 1609.34d : 1000.0d);
    }

    /**
     * Inverse of convertMetersToUnit: 2 miles gives 3218.68 m, and 2 km gives 2000 m.
     */
    public static double convertUnitToMeters(double distance, boolean imperial) {
        return distance * (imperial ? 1609.34d : 1000.0d);
    }

    /**
     * Builds an auto-start request from the disabled entry; nothing happens until the caller calls
     * start(). If the id is not in the disabled map, the region is null and start() returns
     * without doing anything. The success listener runs from saveRegion after registration. It
     * removes the id from the map as it was read here and writes that map back.
     */
    public static GeofenceRequest reenableGeofencing(final Context context, final String locationId) {
        final Map<String, MonitoredRegion> regions = getDisabledRegions(context);
        GeofenceRequest request = new GeofenceRequest(context, regions.get(locationId)).enableAutoStart();
        request.addSuccessListener(new OnSuccessListener<Void>() {
            public void onSuccess(Void aVoid) {
                regions.remove(locationId);
                GeofenceManager.writeDisabledRegions(context, regions);
            }
        });
        return request;
    }

    public static void unregisterDevice(Context context, String locationId, String deviceId) {
        // A null deviceId unregisters nothing.
        if (deviceId != null) {
            ((MercuryApplication) context.getApplicationContext()).unregisterGeofenceDevice(locationId, deviceId);
        }
    }

    /**
     * Adds or replaces the entry under the region's location id without touching any Play services
     * geofence.
     */
    public static void putRegion(Context context, MonitoredRegion region) {
        Map<String, MonitoredRegion> regions = getStoredRegions(context);
        regions.put(region.getLocationId(), region);
        writeRegions(context, regions);
    }

    /**
     * Replaces the whole stored JSON with this map, so any entry absent from the map is dropped.
     */
    public static void writeRegions(Context context, Map<String, MonitoredRegion> regions) {
        MercuryApplication app = (MercuryApplication) context.getApplicationContext();
        String json = new Gson().toJson(regions);
        app.getPreferences().setMonitoredRegions(json);
    }

    /**
     * Same as writeRegions, but for the disabled map.
     */
    public static void writeDisabledRegions(Context context, Map<String, MonitoredRegion> regions) {
        MercuryApplication app = (MercuryApplication) context.getApplicationContext();
        String json = new Gson().toJson(regions);
        app.getPreferences().setDisabledRegions(json);
    }

    /**
     * The geofence device id is looked up before removal, from the app state if one exists.
     * Without state or a matching location it stays null and no device is unregistered. On success
     * the region leaves the stored map; on failure the map is kept and the error is logged. The
     * task returned is the one these listeners sit on, so callers can attach more.
     */
    public static Task<Void> removeGeofence(final Context context, final String locationId) {
        GeofencingClient geofencingClient = LocationServices.getGeofencingClient(context);
        MercuryApplication app = (MercuryApplication) context.getApplicationContext();
        Location location = null;
        MercuryApplication.AppState session = app.getAppState();
        if (session != null) {
            location = session.getLocation(locationId);
        }
        String geofenceDeviceId = null;
        if (location != null) {
            geofenceDeviceId = location.getGeofenceDeviceId();
        }
        final String deviceId = geofenceDeviceId;
        Task<Void> task = geofencingClient.removeGeofences(Collections.singletonList(locationId)).addOnSuccessListener(new OnSuccessListener<Void>() {
            public void onSuccess(Void aVoid) {
                Map<String, MonitoredRegion> regions = GeofenceManager.getStoredRegions(context);
                regions.remove(locationId);
                GeofenceManager.writeRegions(context, regions);
                GeofenceManager.unregisterDevice(context, locationId, deviceId);
            }
        }).addOnFailureListener(new OnFailureListener() {
            public void onFailure(Exception e) {
                DebugLog.errorWithThrowable(GeofenceManager.TAG, "Failed to stop geofencing for: " + locationId, e);
            }
        });
        return task;
    }

    /**
     * Reports each stored location that has a matching location in the app state to the server,
     * through a background GeofenceReportTask. It then asks Play services to remove every stored
     * geofence.
     */
    @SafeVarargs
    public static void removeAllGeofences(Context context, OnCompleteListener<Void>... completionListeners) {
        MercuryApplication app = (MercuryApplication) context.getApplicationContext();
        if (app.getAppState() != null) {
            for (String locationId : getStoredRegions(context).keySet()) {
                Location location = app.getAppState().getLocation(locationId);
                if (location != null) {
                    new GeofenceReportTask().execute(new String[]{locationId, location.getGeofenceDeviceId(), app.getAppState().authToken, app.getAppState().baseUrl, app.getUserAgent()});
                }
            }
        }
        GeofencingClient geofencingClient = LocationServices.getGeofencingClient(context);
        // With no stored regions no removal task is made, and the completion listeners are never
        // called.
        if (getStoredRegions(context).size() > 0) {
            Task<Void> task = geofencingClient.removeGeofences(new ArrayList(getStoredRegions(context).keySet()));
            for (OnCompleteListener<Void> onCompleteListener : completionListeners) {
                task.addOnCompleteListener(onCompleteListener);
            }
        }
        // Runs right after the removal is started, not after it finishes, and also when no removal
        // was requested.
        app.getPreferences().clearLocationData();
    }

    public static String getTag() {
        return TAG;
    }

    /**
     * Each call parses a fresh map, so edits to it persist only through writeDisabledRegions. When
     * parsing yields null, an empty HashMap is returned, so callers can add to the result without
     * a null check.
     */
    public static Map<String, MonitoredRegion> getDisabledRegions(Context context) {
        Map<String, MonitoredRegion> regions = new Gson().fromJson(((MercuryApplication) context.getApplicationContext()).getPreferences().getDisabledRegions(), new TypeToken<Map<String, MonitoredRegion>>() {
        }.getType());
        if (regions == null) {
            return new HashMap();
        }
        return regions;
    }

    /**
     * Same contract as getDisabledRegions, for the monitored map; edits persist only through
     * writeRegions.
     */
    public static Map<String, MonitoredRegion> getStoredRegions(Context context) {
        Map<String, MonitoredRegion> regions = new Gson().fromJson(((MercuryApplication) context.getApplicationContext()).getPreferences().getMonitoredRegions(), new TypeToken<Map<String, MonitoredRegion>>() {
        }.getType());
        if (regions == null) {
            return new HashMap();
        }
        return regions;
    }

    /**
     * Both checks parse the full map on every call.
     */
    public static boolean hasDisabledRegion(Context context, String locationId) {
        return getDisabledRegions(context).containsKey(locationId);
    }

    public static boolean hasStoredRegion(Context context, String locationId) {
        return getStoredRegions(context).containsKey(locationId);
    }

    // Requests a single high-accuracy fix so the stored regions can be evaluated right away.
    public static void requestSingleLocationUpdate(Context context) {
        if (ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
            DebugLog.error(TAG, "ACCESS_FINE_LOCATION permissions not granted!");
        } else {
            // One high-accuracy fix, giving up after 30 s. The callback runs on the main looper.
            LocationServices.getFusedLocationProviderClient(context).requestLocationUpdates(LocationRequest.create().setNumUpdates(1).setExpirationDuration(30000).setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY), new GeofenceLocationCallback(context), Looper.getMainLooper());
        }
    }

    public static void disableGeofencing(Context context, String locationId, OnCompleteListener<Void> completionListener) {
        // With nothing stored for this id there is no region to keep aside; the geofence is still
        // removed and the listener told.
        MonitoredRegion region = getRegion(context, locationId);
        if (region == null) {
            removeGeofence(context, locationId).addOnCompleteListener(completionListener);
        } else {
            disableRegion(context, region, completionListener);
        }
    }

    /**
     * Only builds the request, and the caller must still call start(). The radius is in meters and
     * is cast to float when the geofence is built.
     */
    public static GeofenceRequest startGeofencing(Context context, String locationId, double latitude, double longitude, double radius) {
        MonitoredRegion region = new MonitoredRegion();
        region.setLocationId(locationId);
        region.setLatitude(latitude);
        region.setLongitude(longitude);
        region.setRadius(radius);
        return new GeofenceRequest(context, region).enableAutoStart();
    }
}
