/*
 * Turns one geofence transition intent into at most one proximity-state post, and a reported
 * change into stats, analytics and a user-facing result. onHandleIntent validates the extras and
 * calls handleTransition. handleTransition looks up the stored region and calls the subclass's
 * postState only if the region is not already in the target state. handleStateChange records the
 * event in LocationStats and then calls the subclass's updateStatus. Both subclasses build the
 * message and away flag with buildResult, then push that flag to widgets with refreshWidgets.
 */
package net.lanlatra.android.geofence;

import RadioThermostat.com.R;

import android.app.IntentService;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.location.Geofence;

import app.support.DebugLog;
import app.geofence.GeofenceManager;
import app.geofence.NotificationHelper;
import app.widget.LocationWidgetPrefs;

import net.lanlatra.android.MercuryApplication;
import net.lanlatra.android.appwidget.LocationWidgetProvider;
import net.lanlatra.android.appwidget.LocationWidgetService;
import net.lanlatra.android.model.GeofenceDevice.ProximityState;

/**
 * BaseTransitionHandler handles geofence transitions passed on by
 * GeofenceTransitionsReceiver and posts the new proximity state of the
 * monitored region. It records location stats and refreshes location widgets.
 * It is subclassed by BackgroundTransitionHandler and
 * ForegroundTransitionHandler.
 */
public abstract class BaseTransitionHandler extends IntentService {

    // Logcat output tag
    public static final String TAG = BaseTransitionHandler.class.getSimpleName();

    public BaseTransitionHandler(String name) {
        super(name);
    }

    // Reads the transition type and location id from the intent and
    // handles the transition.
    @Override
    public void onHandleIntent(Intent intent) {

        if (intent.getExtras() == null) {
            DebugLog.debug(TAG, "Bundle was null");
            return;
        }

        // Integer.MIN_VALUE is the default for a missing extra, so it stands for "no transition
        // given". The extra keys match the ones the transition receiver writes.
        int transitionType =
                intent.getExtras().getInt("geofenceTransition", Integer.MIN_VALUE);

        if (transitionType == Integer.MIN_VALUE) {
            DebugLog.debug(TAG, "Unknown transition value");
            return;
        }

        String id = intent.getExtras().getString("locationId");

        if (id == null) {
            DebugLog.debug(TAG, "Unknown locationId for geofence");
            return;
        }

        if (!MercuryApplication.debuggable) {
            FlurryAgent.onStartSession(this);
        }

        handleTransition(this, id, transitionType);
    }

    public final void handleTransition(Context context, String locationId,
            int transition) {

        DebugLog.debug(TAG, "Handling geofencing transition for location: " + locationId);

        // The geofence of a location that has no stored region is removed, and nothing is posted.
        MonitoredRegion region = GeofenceManager.getRegion(context, locationId);

        if (region == null) {
            DebugLog.debug(TAG, "Unable to find region for location: " +
                    locationId);

            GeofenceManager.removeGeofence(context, locationId);
            return;
        }

        switch (transition) {
            case Geofence.GEOFENCE_TRANSITION_ENTER:
            case Geofence.GEOFENCE_TRANSITION_DWELL:

                // A null stored state always counts as different, so a region with an unknown
                // state posts HOME on enter or dwell. Transition values other than enter, dwell
                // and exit fall through the switch, and nothing is posted.
                if (region.getState() == null ||
                        !region.getState().equals(ProximityState.HOME.name())) {
                    postState(context, region,
                            ProximityState.HOME.name());
                }
                break;
            case Geofence.GEOFENCE_TRANSITION_EXIT:

                if (region.getState() == null || !region.getState().equals(
                        ProximityState.AWAY.name())) {
                    postState(context, region,
                            ProximityState.AWAY.name());
                }
                break;
        }
    }

    public void handleStateChange(Context context, String locationId, String state, String action) {

        // Any state other than HOME, including null and AWAY, is logged and recorded as an exit.
        if (ProximityState.HOME.name().equals(state)) {
            FlurryAgent.logEvent("Radius Ended Away Mode");
            LocationStats.entered(context, locationId);
        } else {
            FlurryAgent.logEvent("Radius Started Away Mode");
            LocationStats.exited(context, locationId);
        }

        updateStatus(context, locationId, state, action);
    }

    /**
     * Maps a state and an action to a message and a three-valued away flag. The flag is true only
     * for AWAY with STARTED_AWAY. It is false for HOME with any action except NO_CHANGE and
     * DR_EVENT, which includes ENDED_AWAY and null. In every other case it stays null, which makes
     * refreshWidgets skip the refresh. For example, AWAY with STILL_HOME gives the still-home
     * message and a null flag. A state that is neither HOME nor AWAY gives a null message and a
     * null flag.
     */
    public TransitionResult buildResult(Context context,String state,String action) {

        String message = null;

        Boolean away = null;

        if (ProximityState.HOME.name().equals(state)) {
            if (TransitionAction.NO_CHANGE.name().equals(action)) {
                message = context.getResources().getString(R.string.radius_home_no_change_message);
            } else if (TransitionAction.DR_EVENT.name().equals(action)) {
                message = context.getResources().getString(R.string.radius_home_dr_message);
            } else {
                away = false;
                message = context.getResources().getString(R.string.radius_end_away_message);
            }
        } else if (ProximityState.AWAY.name().equals(state)) {
            if (TransitionAction.STARTED_AWAY.name().equals(action)) {
                away = true;
                message = context.getResources().getString(R.string.radius_start_away_message);
            } else if (TransitionAction.STILL_HOME.name().equals(action)) {
                message = context.getResources().getString(R.string.radius_away_still_home_message);
            } else if (TransitionAction.NO_CHANGE.name().equals(action)) {
                message = context.getResources().getString(R.string.radius_away_no_change_message);
            } else if (TransitionAction.DR_EVENT.name().equals(action)) {
                message = context.getResources().getString(R.string.radius_away_dr_message);
            } else { // Account for possible null action
                message = context.getResources().getString(R.string.radius_away_exit_message);
            }
        }

        return new TransitionResult(away, message);
    }

    public boolean handleError(Context context, Exception e) {

        // Only an exception whose message is exactly BAD_REQUEST_ERROR is handled here. Returning
        // false lets a subclass decide what to do with any other error.
        if ("BAD_REQUEST_ERROR".equals(e.getMessage())) {
            DebugLog.debug(TAG,
                    "Error on PostProximity. Device may have been removed from server.");

            if (MercuryApplication.debuggable) {
                NotificationHelper.postDebugNotification(context,
                        "Radius error", "Device was removed");
            }
            return true;
        }

        return false;
    }

    public void refreshWidgets(Context context, String locationId, Boolean away) {
        // A null flag means the away state did not change, so no widget is touched.
        if (away == null) {
            return;
        }

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

        ComponentName name = new ComponentName(context, LocationWidgetProvider.class);
        int[] ids = appWidgetManager.getAppWidgetIds(name);

        for (int id : ids) {
            LocationWidgetPrefs widgetPrefs =
                    new LocationWidgetPrefs(context, id);
            String locId = widgetPrefs.getLocationId();

            // Widget location ids are compared ignoring case. Each matching widget gets its own
            // REFRESH work item carrying its widget id, the location id and the away flag.
            if (locId != null && locId.equalsIgnoreCase(locationId)) {
                DebugLog.debug(TAG, "refreshing location widget id: " + id);
                Intent i = new Intent(context.getApplicationContext(),
                        LocationWidgetService.class);
                i.setAction(LocationWidgetService.LocationWidgetCommand.REFRESH.name());
                i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
                i.putExtra("locationId", locationId);
                i.putExtra("away", away);
                LocationWidgetService.enqueueWork(context, i);
            }
        }
    }

    public enum TransitionAction {STARTED_AWAY, ENDED_AWAY, NO_CHANGE, STILL_HOME, DR_EVENT}

    /**
     * A non-static inner class, so each instance is tied to the handler that built it.
     */
    public class TransitionResult {

        public Boolean away;

        public String message;

        public TransitionResult(Boolean away, String message) {
            this.away = away;
            this.message = message;
        }
    }

    /**
     * Called at the end of handleStateChange to report the outcome of a state change.
     */
    public abstract void updateStatus(Context context, String locationId, String state,
            String action);

    /**
     * Called from handleTransition only when the region's stored state differs from the state to
     * post.
     */
    public abstract void postState(Context context, MonitoredRegion region,
            String state);
}
