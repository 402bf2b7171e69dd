/*
 * Keeps the home-screen thermostat widgets up to date as a JobIntentService worker. Work queued
 * through enqueueWork carries a WidgetAction name, and onHandleWork routes it. UPDATE_ALL fetches
 * every thermostat over the REST API and redraws each widget, while REFRESH redraws one widget
 * from the thermostat already held in the application state. Each widget finds its thermostat uuid
 * and name in its own ThermostatWidgetPrefs, and widgets with no stored uuid are skipped. When the
 * inherited authToken is null, widgets show a sign-in message instead of data.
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
import app.support.FormatUtils;
import app.support.PrefsStore;
import app.firmware.HttpClients;
import app.firmware.RestApi;
import app.firmware.RestApi.ApiException;
import app.firmware.RestApi.AuthException;
import app.widget.ThermostatWidgetPrefs;

import okhttp3.OkHttpClient;

import java.util.HashMap;
import java.util.Map;

import net.lanlatra.android.MercuryApplication;
import net.lanlatra.android.appwidget.model.SimpleThermostat;
import net.lanlatra.android.model.Thermostat;
import net.lanlatra.android.view.Authentication;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ThermostatWidgetService extends AbstractWidgetService {
    public static final String TAG = ThermostatWidgetService.class.getSimpleName();

    // Commands for the widgets
    public static enum WidgetAction {
        /**
         * The intent action must equal one of these constant names exactly, because onHandleWork
         * parses it with valueOf.
         */
        REFRESH,
        UPDATE_ALL
    }

    /**
     * Unique job ID for this service.
     */
    private static final int JOB_ID = 432431;

    /**
     * All work for this service is queued under the single JOB_ID, which JobIntentService expects
     * to stay the same for a given service class.
     */
    public static void enqueueWork(Context context, Intent work) {
        JobIntentService.enqueueWork(context, ThermostatWidgetService.class, JOB_ID, work);
    }

    @Override
    public void onHandleWork(Intent intent) {
        WidgetAction action = null;
        try {
            // valueOf throws for an unknown name and for a null action, and both are caught so
            // action stays null. For example, "REFRESH" maps to REFRESH, but "refresh" is rejected
            // because the match is case-sensitive.
            action = WidgetAction.valueOf(intent.getAction());
        } catch(Exception e) {}
        if (action == null) {
            DebugLog.error(TAG, "invalid command");
            return;
        }
        if (action == WidgetAction.UPDATE_ALL) {
            handleUpdateAll(intent);
        } else if (action == WidgetAction.REFRESH) {
            handleRefresh(intent);
        }
    }

    @Override
    public void showWidgetError(int appWidgetId, String errorMessage) {
        // The stored uuid only decides whether the widget is drawn at all. The stored name is
        // still shown beside the error.
        ThermostatWidgetPrefs prefs = new ThermostatWidgetPrefs(this, appWidgetId);
        String uuid = prefs.getUuid();
        String thermostatName = prefs.getThermostatName();

        if (uuid == null) {
            DebugLog.debug(TAG, "can't refresh phantom widget: " + appWidgetId);
            return;
        }

        // A fresh layout is built with every data view hidden and only the error text visible. The
        // click intent is still attached, so tapping the widget still opens the Authentication
        // activity.
        RemoteViews views = new RemoteViews(getPackageName(), R.layout.thermostat_widget);
        setClickIntent(appWidgetId, views);
        views.setTextViewText(R.id.thermostat_name, thermostatName);
        views.setViewVisibility(R.id.ambient_temp, View.GONE);
        views.setViewVisibility(R.id.target_temp, View.GONE);
        views.setViewVisibility(R.id.mode, View.GONE);
        views.setViewVisibility(R.id.offline, View.GONE);
        views.setViewVisibility(R.id.error_message, View.VISIBLE);
        views.setTextViewText(R.id.error_message, errorMessage);
        AppWidgetManager.getInstance(this).updateAppWidget(appWidgetId, views);
    }

    // Sets the intent to execute when the widget is clicked.
    public final void setClickIntent(int appWidgetId, RemoteViews views) {
        Intent i = new Intent(getApplicationContext(), Authentication.class);
        // The widget id travels as an extra, so the opened activity can tell which widget was
        // tapped.
        i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Using appWidgetId as the request code gives each widget its own PendingIntent. Extras
        // are not compared when matching PendingIntents, so one shared request code would let
        // every widget reuse the first widget's extras.
        PendingIntent pi = PendingIntent.getActivity(this, appWidgetId, i, 0);

        views.setOnClickPendingIntent(R.id.widget, pi);
    }

    // Handles a REFRESH intent
    public final void handleRefresh(Intent intent) {
        // A missing extra falls back to INVALID_APPWIDGET_ID, and the request is then dropped.
        int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID);
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            DebugLog.error(TAG, "invalid appWidgetId");
            return;
        }
        if (this.authToken == null) {
            showWidgetError(appWidgetId, "Please sign in to app.");
        } else {
            // A missing uuid extra yields null. refreshWidget then finds no match with the stored
            // uuid and leaves the widget unchanged.
            String uuid = intent.getStringExtra("uuid");
            refreshWidget(appWidgetId, uuid);
        }
    }

    // Handles a UPDATE_ALL intent
    public final void handleUpdateAll(Intent intent) {
        // Both early returns come before the refresh timestamp is written, so the last-refresh
        // time only moves forward when an update attempt actually proceeds.
        PowerManager pwrMgr = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
        if (!pwrMgr.isScreenOn()) {
            DebugLog.debug(TAG, "screen off, skipping thermostat widgets update");
            return;
        }

        if (!RestApi.isNetworkConnected(this)) {
            DebugLog.debug(TAG, "no network connection, skipping thermostat widgets update");
            return;
        }

        // The timestamp is stored before the fetch, so a fetch that later fails still counts as a
        // refresh.
        new PrefsStore(this).setLastThermostatWidgetRefresh(System.currentTimeMillis());

        AppWidgetManager mgr = AppWidgetManager.getInstance(this);
        ComponentName provider = new ComponentName(this, ThermostatWidgetProvider.class);
        // These are the ids of every placed instance of ThermostatWidgetProvider, including any
        // that were never configured with a uuid.
        int[] appWidgetIds = mgr.getAppWidgetIds(provider);

        if (this.authToken == null) {
            for (int appWidgetId : appWidgetIds) {
                showWidgetError(appWidgetId, "Please sign in to app.");
            }
        } else {
            updateAllWidgets(appWidgetIds);
        }
    }

    // Refresh a given widget by id.
    // The uuid must match the uuid of the
    // thermostat associated with the widget.
    public final void refreshWidget(int appWidgetId, String uuid) {
        // Uses the thermostat cached in the application state and makes no network call, so the
        // result is only as fresh as that state.
        ThermostatWidgetPrefs prefs = new ThermostatWidgetPrefs(this, appWidgetId);

        if (prefs.getUuid() == null) {
            DebugLog.debug(TAG, "can't refresh phantom widget: " + appWidgetId);
            return;
        }

        // The stored uuid is known to be non-null here, so a null uuid argument simply fails to
        // match.
        if (!prefs.getUuid().equals(uuid)) {
            DebugLog.debug(TAG, "uuids don't match");
            return;
        }

        DebugLog.debug(TAG, "refreshing widget for thermostat: " + uuid);

        MercuryApplication app = (MercuryApplication)getApplicationContext();
        MercuryApplication.AppState session = app.getAppState();
        // If the state or the thermostat is missing, nothing is drawn and the widget keeps its
        // previous contents.
        if (session == null) {
            DebugLog.debug(TAG, "state is null");
            return;
        }

        Thermostat thermostat = session.getThermostat(uuid);
        if (thermostat == null) {
            DebugLog.debug(TAG, "can't get thermostat: " + uuid);
            return;
        }

        // The stored name is replaced only when the thermostat reports a non-null name that
        // differs from it.
        if ((thermostat.getName() != null) &&
            !thermostat.getName().equals(prefs.getThermostatName())) {
            prefs.setThermostatName(thermostat.getName());
        }

        // Converting to SimpleThermostat lets this path share renderThermostat with the bulk
        // update in updateAllWidgets.
        SimpleThermostat simpleThermostat = new SimpleThermostat(thermostat);
        renderThermostat(appWidgetId, simpleThermostat);
    }

    /**
     * Render a thermostat in the widget for the given id.
     */
    public final void renderThermostat(int appWidgetId, SimpleThermostat thermostat) {
        PrefsStore prefs = new PrefsStore(this);
        // The unit preference is read on every render, so a unit change shows up at the next
        // refresh.
        boolean useFahrenheit = prefs.isFahrenheit();

        RemoteViews views = new RemoteViews(getPackageName(), R.layout.thermostat_widget);
        setClickIntent(appWidgetId, views);

        // thermostat name
        views.setTextViewText(R.id.thermostat_name, thermostat.getName());

        // check offline
        if (thermostat.isOffline()) {
            // An offline thermostat shows only its name and the offline marker, with no
            // temperatures or mode.
            views.setViewVisibility(R.id.offline, View.VISIBLE);
            views.setViewVisibility(R.id.ambient_temp, View.GONE);
            views.setViewVisibility(R.id.target_temp, View.GONE);
            views.setViewVisibility(R.id.mode, View.GONE);
        } else {
            views.setViewVisibility(R.id.offline, View.GONE);

            // ambient temperature
            setTemperatureText(thermostat.getAmbientTemp(), useFahrenheit, views,
                R.id.ambient_temp, R.id.ambient_temp_whole, R.id.ambient_temp_decimal);

            // target temperature or mode
            if (thermostat.getThermostatMode() != null) {
                // AUTO and OFF show the mode name in place of a setpoint. HEAT and EMERGENCY_HEAT
                // show the heat setpoint with the heat icon, and COOL shows the cool setpoint with
                // the cool icon.
                switch(thermostat.getThermostatMode()) {
                    case AUTO:
                    case OFF:
                        // INVISIBLE keeps the target area's space in the layout, whereas GONE
                        // would collapse it.
                        views.setViewVisibility(R.id.target_temp, View.INVISIBLE);
                        views.setViewVisibility(R.id.mode, View.VISIBLE);
                        // The raw enum name is shown as it stands, for example "AUTO" or "OFF".
                        views.setTextViewText(R.id.mode, thermostat.getThermostatMode().name());
                        break;
                    case HEAT:
                    case EMERGENCY_HEAT:
                        setTemperatureText(thermostat.getHeatSetpoint(), useFahrenheit, views,
                            R.id.target_temp, R.id.target_temp_whole, R.id.target_temp_decimal);
                        views.setViewVisibility(R.id.mode, View.GONE);
                        views.setViewVisibility(R.id.cool_icon, View.GONE);
                        views.setViewVisibility(R.id.heat_icon, View.VISIBLE);
                        break;
                    case COOL:
                        setTemperatureText(thermostat.getCoolSetpoint(), useFahrenheit, views,
                            R.id.target_temp, R.id.target_temp_whole, R.id.target_temp_decimal);
                        views.setViewVisibility(R.id.mode, View.GONE);
                        views.setViewVisibility(R.id.cool_icon, View.VISIBLE);
                        views.setViewVisibility(R.id.heat_icon, View.GONE);
                        break;
                }
            } else {
                views.setViewVisibility(R.id.target_temp, View.INVISIBLE);
                views.setViewVisibility(R.id.mode, View.INVISIBLE);
            }
        }
        // Hiding the error view on every successful render keeps it from appearing next to live
        // data.
        views.setViewVisibility(R.id.error_message, View.GONE);
        AppWidgetManager.getInstance(this).updateAppWidget(appWidgetId, views);
    }

    // Renders all appwidget instances, fetching the latest thermostat details
    public final void updateAllWidgets(int[] appWidgetIds) {
        MercuryApplication app = (MercuryApplication)getApplicationContext();
        // A new HTTP client carrying the app's user agent is built for each bulk update.
        OkHttpClient client = HttpClients.createClientWithUserAgent(app.getUserAgent());

        // fetch all the thermostats of the user
        try {
            JSONArray rawThermostats = RestApi.fetchThermostats(this.authToken, baseUrl, client, true);

            // Thermostats are indexed by uuid so that each widget can find its own with one
            // lookup. If two entries share a uuid, the later one wins.
            Map<String, SimpleThermostat> thermostatLookup = new HashMap<>();
            for (int i = 0; i < rawThermostats.length(); i++) {
                try {
                    JSONObject rawThermostat = rawThermostats.getJSONObject(i);
                    SimpleThermostat thermostat = new SimpleThermostat(rawThermostat);
                    thermostatLookup.put(thermostat.getUUID(), thermostat);
                } catch (JSONException jsex) {
                    DebugLog.error(TAG, "JSONException getting object at index " + i +
                        " in array " + rawThermostats);
                }
            }
            for (int appWidgetId : appWidgetIds) {
                ThermostatWidgetPrefs prefs = new ThermostatWidgetPrefs(this, appWidgetId);
                String uuid = prefs.getUuid();

                if (uuid == null) {
                    DebugLog.debug(TAG, "can't refresh phantom widget: " + appWidgetId);
                    continue;
                }

                DebugLog.debug(TAG, "updating widget " + appWidgetId + " for thermostat: " + uuid);

                SimpleThermostat thermostat = thermostatLookup.get(uuid);
                // A uuid missing from the fetched list means the account can no longer see that
                // thermostat, so the widget shows an error.
                if (thermostat == null) {
                    showWidgetError(appWidgetId, "Can't access this thermostat.");
                    continue;
                }

                String thermostatName = prefs.getThermostatName();
                // Unlike refreshWidget, a null stored name is always overwritten with the fetched
                // name.
                if ((thermostatName == null) || !thermostatName.equals(thermostat.getName())) {
                    prefs.setThermostatName(thermostat.getName());
                }

                renderThermostat(appWidgetId, thermostat);
            }

        } catch (AuthException e) {
            // An authentication failure hands every widget id to signOutWidgets, and nothing is
            // rendered here.
            signOutWidgets(appWidgetIds);
        } catch (ApiException e) {
            DebugLog.error(TAG, "EdxConnectionException: " + e);
            // On an API failure, each configured widget is redrawn as a bare layout holding only
            // its stored name and the click intent.
            for (int appWidgetId : appWidgetIds) {
                ThermostatWidgetPrefs prefs = new ThermostatWidgetPrefs(this, appWidgetId);
                String uuid = prefs.getUuid();

                if (uuid == null) {
                    DebugLog.debug(TAG, "can't refresh phantom widget: " + appWidgetId);
                    continue;
                }

                String thermostatName = prefs.getThermostatName();

                RemoteViews views = new RemoteViews(getPackageName(), R.layout.thermostat_widget);
                setClickIntent(appWidgetId, views);
                views.setTextViewText(R.id.thermostat_name, thermostatName);

                AppWidgetManager.getInstance(this).updateAppWidget(appWidgetId, views);
            }
        }
    }

    // Helpful function to render a temperature
    public final void setTemperatureText(Double temp, boolean useFahrenheit, RemoteViews views,
                                    int containerId, int wholeId, int decimalId) {
        // A null temperature hides the whole container.
        if (temp != null) {
            views.setViewVisibility(containerId, View.VISIBLE);
            // Index 0 of the returned pair fills the whole-number view and index 1 the decimal
            // view. For example, a pair of "72" and "5" shows as "72" and ".5", and a null index 1
            // clears the decimal view.
            String[] temps = FormatUtils.splitTemperature(temp, useFahrenheit, true);
            views.setTextViewText(wholeId, temps[0]);
            if (temps[1] != null) {
                views.setTextViewText(decimalId, "." + temps[1]);
            } else {
                views.setTextViewText(decimalId, "");
            }
        } else {
            views.setViewVisibility(containerId, View.GONE);
        }
    }
}
