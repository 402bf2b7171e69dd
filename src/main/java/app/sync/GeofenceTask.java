/*
 * Reports a proximity state string for a location to the server, then lets either a transition
 * handler or a full settings refetch react to it. The region constructor ties the task to a stored
 * MonitoredRegion, whose state is updated and saved after a successful post. The id constructor
 * posts for an explicit location and device, with no region or handler. Errors go to the handler
 * when one is set; otherwise they are rethrown for run's error handling. Only the settings read
 * lock is passed in, and there is no uuid.
 */
package app.sync;

import android.content.Context;

import java.util.concurrent.locks.ReentrantReadWriteLock;

import app.firmware.RestApi;
import app.geofence.GeofenceManager;
import okhttp3.OkHttpClient;
import net.lanlatra.android.MercuryApplication;
import net.lanlatra.android.geofence.BaseTransitionHandler;
import net.lanlatra.android.geofence.MonitoredRegion;

/**
 * Posts a geofence proximity state change.
 */

public class GeofenceTask extends ThermostatTask {

    public MonitoredRegion region;
    public String locationId;
    public String state;
    public String deviceId;
    public BaseTransitionHandler handler;

    public GeofenceTask(MercuryApplication.AppState session, OkHttpClient client, Context context, ReentrantReadWriteLock settingsLock,
                         String state, MonitoredRegion region, BaseTransitionHandler handler) {
        // Region-based form: locationId comes from the region, and deviceId stays null.
        super(session, client, context, settingsLock, null, null);
        this.state = state;
        this.region = region;
        // locationId is copied once here, so a later change to the region's location id does not
        // reach the post, and region must be non-null for this constructor.
        this.locationId = region.getLocationId();
        this.handler = handler;
    }

    public GeofenceTask(MercuryApplication.AppState session, OkHttpClient client, Context context, ReentrantReadWriteLock settingsLock,
                        String state, String locationId, String deviceId) {
        super(session, client, context, settingsLock, null, null);
        this.state = state;
        this.locationId = locationId;
        this.deviceId = deviceId;
    }

    @Override
    public void execute() throws RestApi.AuthException, RestApi.ApiException {
        try {
            // The returned change type is used only as an argument to the handler; the settings
            // refetch ignores it.
            String changeType = RestApi.postProximityState(state, locationId, deviceId, session.authToken, session.baseUrl, client);
            // The region is saved with its new state only after the post succeeded, so a failed
            // post leaves the stored region unchanged.
            if (region != null) {
                region.setState(state);
                GeofenceManager.putRegion(context, region);
            }
            
            if (handler != null) {
                handler.handleStateChange(context, locationId, state, changeType);
            } else {
                // refresh all settings with the new proximity state
                MercuryApplication app = ((MercuryApplication) context.getApplicationContext());
                app.fetchAllSettings(false, false);
            }
        }
        catch (RestApi.ApiException e) {
            handleError(e);
        }
        catch (RestApi.AuthException e) {
            handleError(e);
        }
    }

    /**
     * With a handler, the error goes to it and nothing is thrown. Without one, the original
     * checked exception is rethrown unchanged, so run's handlers still see it.
     */
    public final <T extends Exception> void handleError(T error) {
        // If the handler's own handleError throws, that throwable is caught below as well and
        // leaves this method unchanged.
        try {
            if (handler != null) {
                handler.handleError(context, error);
            } else {
                throw error;
            }
        } catch (Throwable thrown) {
            // rethrow unchanged, checked or not
            throw GeofenceTask.<RuntimeException>sneakyThrow(thrown);
        }
    }

    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E {
        // Erasure turns the cast into a cast to Throwable, so the checked exception is thrown
        // without wrapping; callers write throw on the result only so the compiler sees the method
        // end.
        throw (E) thrown;
    }
}
