/*
 * Lets the user pick which thermostat a home-screen widget shows and how often widgets refresh,
 * then saves that choice and reschedules widget updates. onCreate reads the widget id, wires up
 * the views and restores any state kept across a configuration change. If no thermostat is chosen
 * yet, it starts ThermostatLoadTask, which fetches the account's thermostats in the background
 * behind a loading dialog. When the task finishes it stores the map on the activity and opens
 * either a sorted selector or a no-thermostats or connection-error message; a pick in the selector
 * sets selectedUuid and selectedName and enables Save. Save writes the choice to per-widget prefs,
 * writes the shared interval, reschedules updates and returns RESULT_OK with the widget id.
 */
package net.lanlatra.android.appwidget;

import RadioThermostat.com.R;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.support.DebugLog;
import app.support.ServerSwitcher;
import app.widget.RefreshIntervalDialog;
import app.widget.ThermostatWidgetPrefs;
import app.firmware.HttpClients;
import app.firmware.RestApi;

import com.flurry.android.FlurryAgent;

import okhttp3.OkHttpClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.lanlatra.android.MercuryApplication;
import net.lanlatra.android.appwidget.model.SimpleThermostat;
import net.lanlatra.android.view.AbstractConfigure;
import net.lanlatra.android.view.BaseActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ThermostatWidgetConfigure extends AbstractConfigure
        implements RefreshIntervalDialog.OnIntervalSelectedListener {
    private static final String TAG = ThermostatWidgetConfigure.class.getSimpleName();

    /**
     * Dialog ids passed to showDialogIfVisible and onCreateDialog; managed dialogs are cached by
     * id, which is why onPostExecute removes the selector before showing it again.
     */
    private static final int LOADING_DIALOG = 500;
    private static final int NO_THERMOSTATS_DIALOG = 501;
    private static final int THERMOSTAT_SELECTOR_DIALOG = 502;
    private static final int REFRESH_INTERVAL_DIALOG = 503;

    /**
     * Stays INVALID_APPWIDGET_ID when the launching intent has no extras or carries no id.
     */
    int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

    private String authToken;
    private String baseUrl;

    private Button saveButton;
    private RelativeLayout thermostatRow;
    private TextView selectedThermostatView;
    private RelativeLayout intervalRow;
    private TextView selectedIntervalView;

    /**
     * Interval in milliseconds, held in app preferences for all widgets rather than per widget;
     * edits stay here until Save persists them.
     */
    private int refreshInterval;

    private ThermostatWidgetPrefs widgetStorage;

    /**
     * Keyed by display name, with " - " plus the UUID appended when two thermostats share a name
     * (see doInBackground); null until the first load completes.
     */
    private Map<String,SimpleThermostat> thermostats;

    private ThermostatLoadTask loadTask;
    /**
     * A null selectedUuid means nothing is chosen yet; updateViews keeps Save disabled in that
     * case.
     */
    private String selectedUuid = null;
    private String selectedName = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            appWidgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        // Without a valid widget id there is no widget to configure, so the activity is closed.
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
        }

        // The token may be null when the user is not signed in; the load task then returns an
        // empty map, which leads to the no-thermostats dialog.
        authToken = app.getPreferences().getMtoken();
        baseUrl = ServerSwitcher.getServer(this);

        widgetStorage = new ThermostatWidgetPrefs(this, appWidgetId);

        setContentView(R.layout.thermostat_widget_configure);

        RelativeLayout header = findViewById(R.id.header);

        thermostatRow = findViewById(R.id.thermostat_row);
        selectedThermostatView = findViewById(R.id.selected_thermostat);

        intervalRow = findViewById(R.id.interval_row);
        selectedIntervalView = intervalRow.findViewById(R.id.selected_interval);

        saveButton = header.findViewById(R.id.save_btn);

        // Each tap fetches the list again instead of reusing the thermostats already loaded.
        thermostatRow.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                loadThermostats();
            }
        });

        intervalRow.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ThermostatWidgetConfigure.this.showDialogIfVisible(REFRESH_INTERVAL_DIALOG);
            }
        });

        saveButton.setSelected(true);
        saveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Records analytics events, with the chosen interval sent as a string parameter.
                FlurryAgent.logEvent("Added Thermostat Widget");
                Map<String, String> params = new HashMap<String, String>();
                params.put("interval", "" + refreshInterval);
                FlurryAgent.logEvent("Changed Widget Refresh Interval", params);

                // selectedUuid is non-null here, because updateViews only enables Save once a
                // thermostat is selected.
                widgetStorage.setUuid(selectedUuid);
                widgetStorage.setThermostatName(selectedName);

                // The interval is saved before rescheduling, since rescheduleUpdates reads a
                // stored interval rather than taking one as an argument.
                app.getPreferences()
                        .setWidgetRefreshInterval(refreshInterval);

                // Both providers are reset because the refresh interval is shared by location and
                // thermostat widgets.
                AppWidgetManager awm = AppWidgetManager.getInstance(ThermostatWidgetConfigure.this);
                LocationWidgetProvider.resetUpdateTimer(ThermostatWidgetConfigure.this, awm);
                ThermostatWidgetProvider.rescheduleUpdates(ThermostatWidgetConfigure.this, awm);

                // The reply must carry the widget id with RESULT_OK for the host to keep the newly
                // placed widget.
                Intent reply = new Intent();
                reply.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                setResult(RESULT_OK, reply);

                finish();
            }
        });

        // Starts from the stored interval; a retained value below overrides it when the activity
        // is being recreated.
        this.refreshInterval = app.getPreferences()
                .getWidgetRefreshInterval(RefreshIntervalDialog.DEFAULT_INTERVAL_MS);

        // Holds whatever onRetainNonConfigurationInstance returned before a configuration change
        // and is null on a fresh launch, so the instanceof test also covers null.
        if (getLastNonConfigurationInstance() instanceof SavedState) {
            SavedState savedState = (SavedState) getLastNonConfigurationInstance();

            if (savedState.loadTask != null) {
                loadTask = savedState.loadTask;
                // Reattaching makes the running task report its result to this new instance
                // instead of the destroyed one.
                loadTask.attach(this);
            }
            thermostats = savedState.thermostats;
            selectedUuid = savedState.selectedUuid;
            selectedName = savedState.selectedName;
            refreshInterval = savedState.refreshInterval;
        }

        updateViews();

        // Opens the selector automatically on first launch, so the user does not have to tap the
        // row.
        if (selectedUuid == null) {
            loadThermostats();
        }
    }

    private void loadThermostats() {
        // The task constructor shows LOADING_DIALOG, so the spinner appears before execute is
        // called; any earlier task reference is replaced.
        loadTask = new ThermostatLoadTask(this, app, authToken, baseUrl);
        loadTask.execute();
    }

    @Override
    public Dialog onCreateDialog(int id) {
        switch (id) {
            case LOADING_DIALOG:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage("Retrieving your thermostats...");
                dialog.setIndeterminate(true);
                dialog.setCancelable(true);
                // Cancelling with back asks the task to stop without interrupting it, and
                // AsyncTask then skips onPostExecute, so no selector appears.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialogInterface) {
                        if (ThermostatWidgetConfigure.this.loadTask != null) {
                            ThermostatWidgetConfigure.this.loadTask.cancel(false);
                        }
                    }
                });

                return dialog;
            case NO_THERMOSTATS_DIALOG:
                return createAlert(null,
                        "No thermostats found. Confirm that you are signed into the app and " +
                                "try again.");
            case THERMOSTAT_SELECTOR_DIALOG:
                // With no loaded thermostats the case breaks out and falls through to the
                // superclass.
                if (thermostats != null) {
                    List<String> thermostatNames = new ArrayList(thermostats.keySet());
                    // Sorting gives a stable alphabetical list, whatever order the HashMap keys
                    // come in.
                    Collections.sort(thermostatNames);
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle("Select Thermostat");
                    builder.setItems(thermostatNames.toArray(new String[thermostatNames.size()]),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int item) {
                                    AlertDialog alertDialog = ((AlertDialog) dialog);
                                    ListAdapter adapter = alertDialog.getListView().getAdapter();
                                    // The adapter item is the map key itself, including any " -
                                    // UUID" suffix, so the lookup below finds duplicate-named
                                    // thermostats too.
                                    String selectedName = (String) adapter.getItem(item);
                                    SimpleThermostat selectedThermostat = thermostats.get(selectedName);
                                    if (selectedThermostat != null) {
                                        ThermostatWidgetConfigure.this.selectedUuid =
                                                selectedThermostat.getUUID();
                                        ThermostatWidgetConfigure.this.selectedName =
                                                selectedThermostat.getName();
                                    }
                                    // Runs even when the lookup fails, in which case the earlier
                                    // selection stays in place.
                                    updateViews();
                                }
                            });
                    return builder.create();
                }
                break;
            case REFRESH_INTERVAL_DIALOG:
                return RefreshIntervalDialog.createIntervalDialog(this, this);
            default:
                break;
        }

        return super.onCreateDialog(id);
    }

    private void updateViews() {
        // Renders the interval label, then sets the thermostat label and Save state; alpha 100 out
        // of 255 dims the disabled button, and 0xff restores it.
        selectedIntervalView.setText(RefreshIntervalDialog.formatInterval(refreshInterval));

        if (selectedUuid == null) {
            selectedThermostatView.setText("Tap to select");
            saveButton.setEnabled(false);
            saveButton.getBackground().setAlpha(100);
        }
        else {
            selectedThermostatView.setText(selectedName);
            saveButton.setEnabled(true);
            saveButton.getBackground().setAlpha(0xff);
        }
    }

    @Override
    public SavedState onRetainNonConfigurationInstance() {
        // Detaching first keeps the task from holding the old activity; the next instance receives
        // it and the current picks through SavedState.
        SavedState savedState = new SavedState();

        if (loadTask != null) {
            loadTask.detach();
        }
        savedState.loadTask = loadTask;
        savedState.thermostats = thermostats;
        savedState.selectedUuid = selectedUuid;
        savedState.selectedName = selectedName;
        savedState.refreshInterval = refreshInterval;

        return savedState;
    }

    /**
     * Carries the in-flight task and the user's choices from one activity instance to the next
     * across a configuration change; loadTask may be null.
     */
    static class SavedState {
        ThermostatLoadTask loadTask;
        Map<String,SimpleThermostat>  thermostats;
        String selectedUuid;
        String selectedName;
        int refreshInterval;
    }

    /**
     * Static, so it holds no implicit reference to the activity; it reaches the activity only
     * through the inherited activity field set here and changed by attach and detach.
     */
    public static class ThermostatLoadTask
            extends BaseActivity.ActivityTask<Void, Void, Map<String,SimpleThermostat>> {

        private final MercuryApplication application;
        private final String authToken;
        private final String baseUrl;

        ThermostatLoadTask(ThermostatWidgetConfigure activity, MercuryApplication application,
                String authToken, String baseUrl) {
            super();
            activity.showDialogIfVisible(LOADING_DIALOG);
            this.activity = activity;
            this.application = application;
            this.authToken = authToken;
            this.baseUrl = baseUrl;
        }

        @Override
        protected Map<String,SimpleThermostat> doInBackground(Void... params) {
            // The result is never null: it is empty when there is no token, when the request
            // fails, or when no element parses.
            Map<String,SimpleThermostat> thermostatMap = new HashMap();

            if (authToken == null) {
                return thermostatMap;
            }

            OkHttpClient client = HttpClients.createClientWithUserAgent(application.getUserAgent());

            try {
                JSONArray thermostats = RestApi.getThermostats(authToken, baseUrl, client);
                // Each element is parsed separately, so one malformed entry is logged and skipped
                // without losing the others.
                for (int i=0; i < thermostats.length(); i++) {
                    try {
                        JSONObject thermostat = thermostats.getJSONObject(i);
                        SimpleThermostat simpleThermostat = new SimpleThermostat(thermostat);
                        // On a name clash both entries are re-keyed with their UUIDs, e.g. two
                        // "Hallway" thermostats with UUIDs a1 and b2 become "Hallway - a1" and
                        // "Hallway - b2".
                        if (thermostatMap.containsKey(simpleThermostat.getName())) {
                            SimpleThermostat existingSimpleThermostat =
                                    thermostatMap.get(simpleThermostat.getName());
                            thermostatMap.remove(simpleThermostat.getName());
                            thermostatMap.put(
                                    existingSimpleThermostat.getName() + " - " +
                                            existingSimpleThermostat.getUUID(),
                                    existingSimpleThermostat);
                            thermostatMap.put(
                                    simpleThermostat.getName() + " - " + simpleThermostat.getUUID(),
                                    simpleThermostat);
                        }
                        else {
                            thermostatMap.put(simpleThermostat.getName(), simpleThermostat);
                        }
                    }
                    catch (JSONException e) {
                        DebugLog.error(TAG, "JSONException getting object at index " + i +
                                " in array " + thermostats);
                    }
                }
            }
            catch (RestApi.AuthException e) {
                // Errors are kept in the inherited error field for onPostExecute, and the returned
                // map stays empty because the loop never ran.
                DebugLog.error(TAG, "Authentication exception retrieving thermostats");
                error = e;
            }
            catch (RestApi.ApiException e) {
                DebugLog.error(TAG, "Connection exception retrieving thermostats");
                error = e;
            }

            return thermostatMap;
        }

        @Override
        protected void onPostExecute(Map<String, SimpleThermostat> simpleThermostatMap) {
            if (isCancelled()) {
                return;
            }

            // Guards against a missing or detached activity, since instanceof is false for null.
            if (!(activity instanceof ThermostatWidgetConfigure)) {
                return;
            }

            ThermostatWidgetConfigure activity = (ThermostatWidgetConfigure) this.activity;
            activity.removeDialog(LOADING_DIALOG);

            // Stored even when an error occurred, so a later selector uses this result.
            activity.thermostats = simpleThermostatMap;

            if (error == null) {
                if (simpleThermostatMap.isEmpty()) {
                    activity.showDialogIfVisible(NO_THERMOSTATS_DIALOG);
                }
                else {
                    // the selector is built anew from this fetch, not kept from an earlier one
                    activity.removeDialog(THERMOSTAT_SELECTOR_DIALOG);
                    activity.showDialogIfVisible(THERMOSTAT_SELECTOR_DIALOG);
                }
            }
            else if (error instanceof RestApi.AuthException) {
                // Sign the user out so they authenticate again
                activity.sendBroadcast(new Intent("RadioThermostat.com.SIGN_OUT_BROADCAST_SIGNAL"));
                // After signing out, the same message tells the user to sign in and try again.
                activity.showDialogIfVisible(NO_THERMOSTATS_DIALOG);
            }
            else if (error instanceof RestApi.ApiException) {
                // Any other API failure is shown with its message.
                activity.showConnectionError(error.getMessage());
            }
        }
    }

    @Override
    protected void onPause() {
        // Detaches only when the activity is finishing, so the task does not report to a closed
        // screen; during an ordinary pause it keeps its reference.
        if (isFinishing()) {
            if (loadTask != null) {
                loadTask.detach();
            }
        }

        super.onPause();
    }

    @Override
    public void onIntervalSelected(int refreshInterval) {
        this.refreshInterval = refreshInterval;

        updateViews();
    }
}
