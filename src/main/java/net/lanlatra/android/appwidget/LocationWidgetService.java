/*
 * Runs queued widget work for location widgets. Each intent's action names a command, and
 * onHandleWork either refreshes every placed widget from the server or dispatches a per-widget
 * refresh, set-away or end-away request. Every path that renders goes through updateWidgetViews or
 * showWidgetError, which build a fresh RemoteViews from the location_widget layout, rebind both
 * away buttons and push it to AppWidgetManager. Each widget's location id and cached name come
 * from LocationWidgetPrefs keyed by widget id, and a widget with no stored id is treated as a
 * phantom and skipped. The inherited authToken and baseUrl decide whether a request is made or the
 * sign-in error is shown.
 */
package net.lanlatra.android.appwidget;

import RadioThermostat.com.R;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.JobIntentService;

import app.support.DebugLog;
import app.support.PrefsStore;
import app.firmware.HttpClients;
import app.firmware.RestApi;
import app.firmware.ThermostatClient;
import app.sync.SetAwayTask;
import app.widget.LocationWidgetPrefs;

import okhttp3.OkHttpClient;

import java.util.HashMap;
import java.util.Map;

import net.lanlatra.android.MercuryApplication;
import net.lanlatra.android.appwidget.model.SimpleLocation;
import net.lanlatra.android.view.SetAwayActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationWidgetService extends AbstractWidgetService {
    public static final String TAG = LocationWidgetService.class.getSimpleName();

    /**
     * Action strings are these constant names; onHandleWork parses them with valueOf, so renaming
     * a constant breaks intents already bound to widget buttons.
     */
    public enum LocationWidgetCommand {
        REFRESH, UPDATE_ALL, SET_AWAY, END_AWAY;
    }

    /**
     * The job id 432430 identifies this service's work to JobIntentService, and work enqueued
     * under one id must always name the same service class.
     */
    public static void enqueueWork(Context context, Intent intent) {
        JobIntentService.enqueueWork(context, LocationWidgetService.class, 432430, intent);
    }

    @Override
    public void onHandleWork(Intent intent) {
        LocationWidgetCommand cmd = null;
        // valueOf throws IllegalArgumentException for an unknown name and NullPointerException for
        // an intent with no action; both are swallowed so cmd stays null and the intent is dropped
        // below.
        try {
            cmd = LocationWidgetCommand.valueOf(intent.getAction());
        } catch (Exception ignored) {}

        if (cmd == null) {
            DebugLog.error(TAG, "invalid command");
            return;
        }

        // UPDATE_ALL carries no widget id and covers every widget, so it bypasses
        // dispatchCommand's id check; updateAllWidgets does its own sign-in check.
        if (cmd == LocationWidgetCommand.UPDATE_ALL) {
            updateAllWidgets(intent);
        } else {
            dispatchCommand(cmd, intent);
        }
    }

    /**
     * Replaces the away buttons with an error text while keeping the stored location name; a
     * widget with no stored location id gets no update at all.
     */
    @Override
    public void showWidgetError(int appWidgetId, String msg) {
        LocationWidgetPrefs widgetPrefs = new LocationWidgetPrefs(this, appWidgetId);
        String locationId = widgetPrefs.getLocationId();
        String locationName = widgetPrefs.getLocationName();

        // bail on phantom widgets
        if (locationId == null) {
            DebugLog.debug(TAG, "can't refresh phantom widget: " + appWidgetId);
            return;
        }

        // bind button click intents
        RemoteViews rv = new RemoteViews(getPackageName(), R.layout.location_widget);
        // Buttons are rebound even though they are hidden, because each RemoteViews pushed by
        // updateAppWidget replaces the widget's whole view, click handlers included.
        bindAwayButtons(appWidgetId, rv);
        // render location name
        rv.setTextViewText(R.id.location_name, locationName);
        // hide state buttons
        rv.setViewVisibility(R.id.set_away_btn, View.INVISIBLE);
        rv.setViewVisibility(R.id.end_away_btn, View.INVISIBLE);
        // show error
        rv.setViewVisibility(R.id.error_message, View.VISIBLE);
        rv.setTextViewText(R.id.error_message, msg);

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
        appWidgetManager.updateAppWidget(appWidgetId, rv);
    }

    /**
     * Both buttons broadcast to LocationWidgetProvider with the widget id as an extra. They share
     * the request code appWidgetId yet stay separate PendingIntents because their actions differ,
     * and using the widget id as request code keeps one widget's intents from replacing another's.
     */
    public final void bindAwayButtons(int appWidgetId, RemoteViews rv) {
        Intent setAwayIntent = new Intent(getApplicationContext(), LocationWidgetProvider.class);
        setAwayIntent.setAction(LocationWidgetCommand.SET_AWAY.name());
        setAwayIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        PendingIntent pendingSetAwayIntent = PendingIntent.getBroadcast(this, appWidgetId, setAwayIntent, 0);
        rv.setOnClickPendingIntent(R.id.set_away_btn, pendingSetAwayIntent);

        Intent endAwayIntent = new Intent(getApplicationContext(), LocationWidgetProvider.class);
        endAwayIntent.setAction(LocationWidgetCommand.END_AWAY.name());
        endAwayIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        PendingIntent pendingEndAwayIntent = PendingIntent.getBroadcast(this, appWidgetId, endAwayIntent, 0);
        rv.setOnClickPendingIntent(R.id.end_away_btn, pendingEndAwayIntent);
    }

    /**
     * Requires a widget id extra and a signed-in token before running REFRESH, SET_AWAY or
     * END_AWAY; onHandleWork routes UPDATE_ALL elsewhere, so the switch has no case for it.
     */
    public final void dispatchCommand(LocationWidgetCommand command, Intent intent) {
        int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            DebugLog.error(TAG, "invalid appWidgetId");
            return;
        }

        if (this.authToken == null) {
            showWidgetError(appWidgetId, "Please sign in to app.");
            return;
        }

        switch(command) {
            case REFRESH:
                refreshWidget(appWidgetId, intent);
                break;
            case SET_AWAY:
                toggleAway(appWidgetId, true);
                break;
            case END_AWAY:
                toggleAway(appWidgetId, false);
                break;
        }
    }

    /**
     * Skips all work while the screen is off or there is no network. The refresh time is stored
     * once both checks pass but before any request is made, so it records attempts rather than
     * successes.
     */
    public final void updateAllWidgets(Intent intent) {
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (!pm.isScreenOn()) {
            DebugLog.debug(TAG, "screen off, skipping location widgets update");
            return;
        }

        // bail w/o network
        if (!RestApi.isNetworkConnected(this)) {
            DebugLog.debug(TAG, "no network connection, skipping location widgets update");
            return;
        }

        // persist last refresh
        PrefsStore prefsStore = new PrefsStore(this);
        prefsStore.setLastLocationWidgetRefresh(System.currentTimeMillis());

        // get widget ids
        AppWidgetManager widgetManager = AppWidgetManager.getInstance(this);
        ComponentName widget = new ComponentName(this, LocationWidgetProvider.class);
        // Every widget placed from LocationWidgetProvider, phantoms included; an empty array turns
        // both branches below into no-ops.
        int[] appWidgetIds = widgetManager.getAppWidgetIds(widget);

        if (this.authToken == null) {
            // render all errors for the not-signed-in state
            for (int appWidgetId : appWidgetIds) {
                showWidgetError(appWidgetId, "Please sign in to app.");
            }

        } else {
            updateWidgetsForLocations(appWidgetIds);
        }
    }

    /**
     * Applies state delivered in the intent extras, as RefreshReceiver sends them, without any
     * network call. The intent's locationId must equal the one stored for the widget, so a stale
     * or misaddressed refresh is ignored.
     */
    public final void refreshWidget(int appWidgetId, Intent intent) {
        LocationWidgetPrefs widgetPrefs = new LocationWidgetPrefs(this, appWidgetId);
        String locationId = widgetPrefs.getLocationId();

        // bail on phantom widgets
        if (locationId == null) {
            DebugLog.debug(TAG, "can't refresh phantom widget: " + appWidgetId);
            return;
        }

        // bail on mismatch
        if (!locationId.equals(intent.getStringExtra("locationId"))) {
            DebugLog.debug(TAG, "location ids don't match");
            return;
        }

        // parse args
        String name = intent.getStringExtra("locationName");
        // A missing away extra reads as false, so the set-away button is shown.
        boolean away = intent.getBooleanExtra("away", false);

        // handle refresh
        DebugLog.debug(TAG, "refreshing widget for location: " + locationId);

        // persist name if needed
        if (name != null && !name.equals(widgetPrefs.getLocationName())) {
            widgetPrefs.setLocationName(name);
        }

        // render
        updateWidgetViews(appWidgetId, name, away);
    }

    /**
     * isAway is a Boolean so null can mean unknown: then neither button's visibility is set and
     * the layout's defaults apply, while the name is still shown and the error view hidden. For
     * example, true shows only end_away_btn and false shows only set_away_btn.
     */
    public final void updateWidgetViews(int appWidgetId, String locationName, Boolean isAway) {
        // always bind the buttons & render the location name, clear any existing error
        RemoteViews rv = new RemoteViews(getPackageName(), R.layout.location_widget);
        bindAwayButtons(appWidgetId, rv);
        rv.setTextViewText(R.id.location_name, locationName);

        // maybe render more info if we have a valid status
        if (isAway != null) {
            if (isAway) {
                rv.setViewVisibility(R.id.set_away_btn, View.INVISIBLE);
                rv.setViewVisibility(R.id.end_away_btn, View.VISIBLE);
            } else {
                rv.setViewVisibility(R.id.set_away_btn, View.VISIBLE);
                rv.setViewVisibility(R.id.end_away_btn, View.INVISIBLE);
            }
        }

        rv.setViewVisibility(R.id.error_message, View.GONE);

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
        appWidgetManager.updateAppWidget(appWidgetId, rv);
    }

    /**
     * Shows the requested state at once, then sends the change. On an API failure other than
     * FORBIDDEN_ERROR the view is rolled back to !isAway; for example, a failed set-away (true)
     * re-renders with the set-away button visible again.
     */
    public final void toggleAway(int appWidgetId, boolean isAway) {
        LocationWidgetPrefs widgetPrefs = new LocationWidgetPrefs(this, appWidgetId);
        String locationId = widgetPrefs.getLocationId();
        String name = widgetPrefs.getLocationName();

        // bail on phantom widgets
        if (locationId == null) {
            DebugLog.debug(TAG, "can't refresh phantom widget: " + appWidgetId);
            return;
        }

        // optimistically render the new away state
        updateWidgetViews(appWidgetId, name, isAway);

        // toggle away status
        DebugLog.debug(TAG, "toggling away on widget for location: " + locationId);

        MercuryApplication application = (MercuryApplication) getApplicationContext();
        OkHttpClient client = HttpClients.createClientWithUserAgent(application.getUserAgent());
        try {
            // apply new away status to cached state if possible
            MercuryApplication.AppState session = application.getAppState();
            // Without cached app state a minimal one is built from the stored token and server so
            // the task can still run; with a cached state the away change is applied to it first.
            if (session == null) {
                // minimal fake AppState
                session = new MercuryApplication.AppState();
                session.authToken = this.authToken;
                session.baseUrl = baseUrl;

            } else {
                // With a cached state the away change is applied to the matching location first,
                // so later refreshes built from that state show the new value.
                SetAwayActivity.applyAwayToLocation(this, session, isAway, locationId, null);
            }

            SetAwayTask awayTask = new SetAwayTask(session, client, this, null, null, isAway, locationId, null, true);
            awayTask.execute();

            // Reached only when execute() threw none of the exceptions caught below.
            ThermostatWidgetProvider.rescheduleUpdates(this, AppWidgetManager.getInstance(this));


        } catch (RestApi.AuthException e) {
            // An auth failure here passes only this widget's id, unlike updateWidgetsForLocations,
            // which passes every widget id.
            signOutWidgets(new int[] { appWidgetId });
        } catch (RestApi.ApiException e) {
            DebugLog.error(TAG, "EdxConnectionException: " + e);
            // render error message if forbidden
            if ("FORBIDDEN_ERROR".equals(e.getMessage())) {
                // A forbidden location gets the error view instead of the rollback, which hides
                // both away buttons.
                showWidgetError(appWidgetId, "Can't access this location.");
            } else {
                // rollback away status
                updateWidgetViews(appWidgetId, name, !isAway);
            }
        } catch (ThermostatClient.ThermostatException e) {
            // Only logged, so the optimistic away state stays on screen.
            DebugLog.error(TAG, "LocalConnectionException: " + e.getMessage());
        }
    }

    /**
     * Fetches all locations once, indexes them by id, then renders every non-phantom widget from
     * its match. An entry that fails to parse is logged and skipped, so only widgets tied to it
     * get the access error; with duplicate ids the last entry wins.
     */
    public final void updateWidgetsForLocations(int[] appWidgetIds) {
        // models
        OkHttpClient client = HttpClients.createClientWithUserAgent(((MercuryApplication) getApplicationContext()).getUserAgent());
        JSONArray locationsJson = null;
        try {
            locationsJson = RestApi.fetchLocations(this.authToken, baseUrl, client, true);

            // construct a map of locationId => SimpleLocation
            Map<String, SimpleLocation> locationsMap = new HashMap<>();
            for (int i = 0; i < locationsJson.length(); i++) {
                try {
                    JSONObject locationJson = locationsJson.getJSONObject(i);
                    SimpleLocation simpleLocation = new SimpleLocation(locationJson);
                    locationsMap.put(simpleLocation.getId(), simpleLocation);
                } catch (JSONException e) {
                    DebugLog.error(TAG, "JSONException getting object at index " + i + " in array " + locationsJson);
                }
            }

            // loop widgets & rendering state
            for (int appWidgetId : appWidgetIds) {
                LocationWidgetPrefs widgetPrefs = new LocationWidgetPrefs(this, appWidgetId);

                // bail on phantom widgets
                String widgetLocationId = widgetPrefs.getLocationId();
                if (widgetLocationId == null) {
                    DebugLog.debug(TAG, "can't refresh phantom widget: " + appWidgetId);
                    continue;
                }

                DebugLog.debug(TAG, "updating widget " + appWidgetId + " for location: " + widgetLocationId);
                SimpleLocation simpleLocation = locationsMap.get(widgetLocationId);

                // render error if no match
                if (simpleLocation == null) {
                    // render error message
                    showWidgetError(appWidgetId, "Can't access this location.");
                    continue;
                }

                // persist location name to use for error state
                String locationName = widgetPrefs.getLocationName();
                // The name is rewritten only when the server's name differs, keeping the stored
                // copy current for showWidgetError and the API-error path below.
                if (locationName == null || !locationName.equals(simpleLocation.getName())) {
                    locationName = simpleLocation.getName();
                    widgetPrefs.setLocationName(locationName);
                }

                // render en masse
                updateWidgetViews(appWidgetId, locationName, simpleLocation.isAway());
            }

        } catch (RestApi.AuthException e) {
            signOutWidgets(appWidgetIds);
        } catch (RestApi.ApiException e) {
            DebugLog.error(TAG, "EdxConnectionException: " + e);

            // render common error state
            for (int appWidgetId : appWidgetIds) {
                LocationWidgetPrefs widgetPrefs = new LocationWidgetPrefs(this, appWidgetId);
                // bail on phantom widgets
                String widgetLocationId = widgetPrefs.getLocationId();
                if (widgetLocationId == null) {
                    DebugLog.debug(TAG, "can't refresh phantom widget: " + appWidgetId);
                    continue;
                }
                updateWidgetViews(appWidgetId, widgetPrefs.getLocationName(), null);
            }
        }
    }
}
