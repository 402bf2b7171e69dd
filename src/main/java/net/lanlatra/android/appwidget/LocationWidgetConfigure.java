/*
 * Configuration screen shown when a location widget is placed. A background task fetches the
 * user's locations, and the user picks one from a sorted list and sets a refresh interval. On
 * save, the location goes into this widget's prefs and the interval into app-wide prefs, and then
 * updates for both widget types are rescheduled. Dialog ids drive the UI: 500 is the load
 * progress, 501 the no-locations alert, 502 the picker and 503 the interval chooser. Across a
 * configuration change, the running task and the current selection pass through SavedState.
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
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.support.DebugLog;
import app.support.PrefsStore;
import app.support.ServerSwitcher;
import app.firmware.HttpClients;
import app.firmware.RestApi;
import app.widget.LocationWidgetPrefs;
import app.widget.RefreshIntervalDialog;

import com.flurry.android.FlurryAgent;

import okhttp3.OkHttpClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.lanlatra.android.MercuryApplication;
import net.lanlatra.android.appwidget.model.SimpleLocation;
import net.lanlatra.android.view.AbstractConfigure;
import net.lanlatra.android.view.BaseActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationWidgetConfigure extends AbstractConfigure implements RefreshIntervalDialog.OnIntervalSelectedListener {
    public static final String TAG = LocationWidgetConfigure.class.getSimpleName();

    /**
     * Stays INVALID_APPWIDGET_ID unless the launching intent carries the widget id extra.
     */
    public int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    public String authToken;
    public String baseUrl;

    public LocationWidgetPrefs widgetPrefs;
    /**
     * Keyed by location name, as shown in the picker, and null until the first load finishes.
     */
    public Map<String, SimpleLocation> locations;
    /**
     * Null means nothing is chosen yet, and refreshViews keeps the save button disabled while it
     * is null.
     */
    public String selectedLocationId = null;
    public String selectedLocationName = null;
    /**
     * In milliseconds; the provider divides it by 1000 to get the task period in seconds, so
     * 900000 becomes 900.
     */
    public int refreshInterval;

    public RelativeLayout locationRow;
    public RelativeLayout intervalRow;
    public TextView selectedLocationView;
    public TextView selectedIntervalView;
    public Button saveButton;

    public LocationLoadTask loadTask;
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);

        // Get the widget ID to configure
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            appWidgetId = extras.getInt( AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID );
        }

        // Close the activity if the intent doesn't have a valid widget ID
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
        }

        authToken = app.getPreferences().getMtoken();
        baseUrl = ServerSwitcher.getServer(this);
        widgetPrefs = new LocationWidgetPrefs(this, appWidgetId);
        setContentView(R.layout.location_widget_configure);

        locationRow = findViewById(R.id.location_row);
        selectedLocationView = findViewById(R.id.selected_location);
        intervalRow = findViewById(R.id.interval_row);
        selectedIntervalView = intervalRow.findViewById(R.id.selected_interval);
        RelativeLayout header = findViewById(R.id.header);
        saveButton = header.findViewById(R.id.save_btn);

        locationRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each tap starts a fresh fetch, which shows the progress dialog and then the
                // picker or an alert.
                loadLocations();
            }
        });

        intervalRow.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showDialogIfVisible(503);
            }
        });
        
        saveButton.setSelected(true);
        saveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                FlurryAgent.logEvent("Added Location Widget");

                Map<String, String> params = new HashMap<>();
                // The interval is logged as a string parameter, so 900000 ms is sent as "900000".
                params.put("interval", refreshInterval + "");
                FlurryAgent.logEvent("Changed Widget Refresh Interval", params);

                // save selected location and interval to preferences
                widgetPrefs.setLocationId(selectedLocationId);
                // Both values are stored under this widget's id, so each widget keeps its own
                // location.
                widgetPrefs.setLocationName(selectedLocationName);

                PrefsStore prefsStore = app.getPreferences();
                // The interval goes into app-wide prefs, so it applies to every widget and not
                // only this one.
                prefsStore.setWidgetRefreshInterval(refreshInterval);

                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(LocationWidgetConfigure.this);
                // Reads the interval just saved and schedules only if some widget has a location.
                // The location id is written first so that hasWidgets can see this widget.
                LocationWidgetProvider.resetUpdateTimer(LocationWidgetConfigure.this, appWidgetManager);

                // Also reset the thermostat widget timer
                ThermostatWidgetProvider.rescheduleUpdates(LocationWidgetConfigure.this, appWidgetManager);

                Intent resultValue = new Intent();
                resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                // The host keeps the widget only when the configure activity returns RESULT_OK
                // with the widget id.
                setResult(RESULT_OK, resultValue);
                finish();
            }
            
        });
        
		// Starts from the saved interval or the dialog's default. Retained state below overrides
		// it after a configuration change.
		refreshInterval = app.getPreferences().getWidgetRefreshInterval(RefreshIntervalDialog.DEFAULT_INTERVAL_MS);
		
		// Present when the previous instance ran onRetainNonConfigurationInstance, for example on
		// rotation.
		if (getLastNonConfigurationInstance() instanceof SavedState) {
		    SavedState oldData = (SavedState) getLastNonConfigurationInstance();
		    // A task that is still running is reattached so its result reaches this instance.
		    if (oldData.loadTask != null) {
		        (loadTask = oldData.loadTask).attach(this);
		    }
		    locations = oldData.locations;
		    selectedLocationId = oldData.selectedLocationId;
		    selectedLocationName = oldData.selectedLocationName;
		    refreshInterval = oldData.refreshInterval;
		}

        // Must run after state is restored so the labels and the save button reflect any retained
        // selection.
        refreshViews();

        // Fetches automatically only when nothing is selected, so a rotation after choosing a
        // location does not reload.
        if (selectedLocationId == null) {
            loadLocations();
        }
	}
	
	@Override
	public Dialog onCreateDialog(int id) {
		if (id == 500) {
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage("Retrieving your locations...");
			dialog.setIndeterminate(true);
			dialog.setCancelable(true);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
				    if (loadTask != null) {
						// Cancels without interrupting the request; onPostExecute then returns
						// early because isCancelled is true.
						loadTask.cancel(false);
					}
				}
			});
			return dialog;
		} else if (id == 501) {
		    // Shown for any empty result, including when no token is stored or authentication
		    // failed.
		    return createAlert(null, "No locations found. Confirm that you are signed into the app and try again.");
		} else if (id == 502 && locations != null) {
			// Reached only when locations is non-null, otherwise this id falls through to the
			// superclass. Names are sorted so the list does not follow the map's hash order.
			List<String> names = new ArrayList<>(locations.keySet());
			Collections.sort(names);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
		    builder.setTitle("Select Location")
		           .setItems(names.toArray(new CharSequence[names.size()]), new DialogInterface.OnClickListener() {
		               public void onClick(DialogInterface dialog, int which) {
		                   AlertDialog alert = (AlertDialog) dialog;
		                   ListView listView = alert.getListView();
		                   ListAdapter listAdapter = listView.getAdapter();
		                   // The clicked row's text is a location name, which is looked up in the
		                   // map; a failed lookup keeps the previous selection.
		                   String name = (String) listAdapter.getItem(which);
		                   SimpleLocation location = locations.get(name);
		                   if (location != null) {
		                       selectedLocationId = location.getId();
		                       selectedLocationName = location.getName();
		                   }
		                   refreshViews();
		               }
		           });
		    return builder.create();
		} else if (id == 503) {
		    return RefreshIntervalDialog.createIntervalDialog(this, this);
		}
		
		return super.onCreateDialog(id);
	}

    public final void loadLocations() {
        // Replaces any earlier task reference. The constructor already shows the progress dialog.
        loadTask = new LocationLoadTask(this, app, authToken, baseUrl);
        loadTask.execute();
    }

	public final void refreshViews() {
        selectedIntervalView.setText(RefreshIntervalDialog.formatInterval(refreshInterval));
        if (selectedLocationId == null) {
            selectedLocationView.setText("Tap to select");
            saveButton.setEnabled(false);
            // Alpha 100 of 255 dims the disabled button, and 255 restores it.
            saveButton.getBackground().setAlpha(100);
        } else {
            selectedLocationView.setText(selectedLocationName);
            saveButton.setEnabled(true);
            saveButton.getBackground().setAlpha(255);
        }
	}
	
	@Override
	public void onPause() {
		// Detaches only when finishing. On a configuration change the task is kept and handed over
		// in onRetainNonConfigurationInstance.
		if (isFinishing()) {
		    if (loadTask != null) {
		        loadTask.detach();
		    }
		}
		super.onPause();
	}
	
	@Override
	public SavedState onRetainNonConfigurationInstance() {
	    SavedState data = new SavedState();

		if (loadTask != null) {
		    // Detached so the task no longer points at this instance; the next instance reattaches
		    // it in onCreate.
		    loadTask.detach();
		}
		data.loadTask = loadTask;
		data.locations = locations;
		data.selectedLocationId = selectedLocationId;
		data.selectedLocationName = selectedLocationName;
		data.refreshInterval = refreshInterval;
		
		return data;
	}
	
	/**
	 * Callback implementation for dialog to set the update interval.
	 */
    @Override
    public void onIntervalSelected(int interval) {
        refreshInterval = interval;
        refreshViews();
    }
	
	/**
	 * Carries state across a configuration change; it is filled in
	 * onRetainNonConfigurationInstance and read back in onCreate.
	 */
	public static class SavedState {
	    public LocationLoadTask loadTask;
	    public Map<String, SimpleLocation> locations;
	    public String selectedLocationId;
	    public String selectedLocationName;
	    public int refreshInterval;
	}

	/**
	 * Fetches the account's locations off the UI thread and reports the outcome through the
	 * dialogs of the attached LocationWidgetConfigure.
	 */
	public static class LocationLoadTask extends BaseActivity.ActivityTask<Void, Void, Map<String, SimpleLocation>> {
		public final MercuryApplication application;
		public final String authToken;
		public final String baseUrl;
		
		public LocationLoadTask(LocationWidgetConfigure activity, MercuryApplication application, String authToken, String baseUrl) {
			// Shows the progress dialog before the task starts; onPostExecute removes it.
			activity.showDialogIfVisible(500);
			this.activity = activity;
			this.application = application;
			this.authToken = authToken;
			this.baseUrl = baseUrl;
		}

        @Override
        public Map<String, SimpleLocation> doInBackground(Void... params) {
			// A new client is built on each run, with the app's user agent.
			OkHttpClient client = HttpClients.createClientWithUserAgent(application.getUserAgent());
			Map<String, SimpleLocation> locations = new HashMap<>();

            if (authToken == null) {
                // Without a token no request is made, and the empty map with no error is reported
                // as no locations found.
                return locations;
            }
            
        	try {
        		JSONArray array = RestApi.getLocations(authToken, baseUrl, client);
        		for (int i = 0; i < array.length(); i++) {
        			// Each entry is parsed on its own, so one malformed object is logged and
        			// skipped while the rest still load.
        			try {
        				JSONObject object = array.getJSONObject(i);
        				SimpleLocation location = new SimpleLocation(object);
        				// Locations sharing a name collapse to the last one parsed, because the
        				// name is the key.
        				locations.put(location.getName(), location);
        			} catch (JSONException ex) {
        				DebugLog.error(TAG, "JSONException getting object at index " + i + " in array " + array);
        			}
        		}
        	} catch (RestApi.AuthException ex) {
        		DebugLog.error(TAG, "Authentication exception retrieving locations");
				// The stored error lets onPostExecute choose what to show; the returned map is
				// then empty.
				error = ex;
        	} catch (RestApi.ApiException ex) {
        		DebugLog.error(TAG, "Connection exception retrieving locations");
				error = ex;
        	}

        	return locations;
        }
        
        @Override
        public void onPostExecute(Map<String, SimpleLocation> locations) {
        	// A cancelled task leaves the UI alone, since cancelling already dismissed the
        	// progress dialog.
        	if (isCancelled()) {
        		return;
        	}

	        // The instanceof test also fails on null, so a result with no attached activity is
	        // dropped.
	        if (activity instanceof LocationWidgetConfigure) {
    	    	LocationWidgetConfigure widgetConfigure = (LocationWidgetConfigure) activity;
		    
			    widgetConfigure.removeDialog(500);
				// Stored even on error, so the picker always uses the latest fetch.
				widgetConfigure.locations = locations;
			
	        	if (error == null) {
		    	    if (locations.isEmpty()) {
		    	    	widgetConfigure.showDialogIfVisible(501);
		    	    } else {
		    	    	widgetConfigure.showDialogIfVisible(502);
		    	    }
	    	    } else if (error instanceof RestApi.AuthException) {
                    // Log the user out and tell the activity that we need to sign in
                    Intent broadcastIntent = new Intent("RadioThermostat.com.SIGN_OUT_BROADCAST_SIGNAL");
                    widgetConfigure.sendBroadcast(broadcastIntent);

	        		// After the sign-out broadcast, the no-locations alert is reused because its
	        		// text asks the user to confirm they are signed in.
	        		widgetConfigure.showDialogIfVisible(501);
	        	} else if (error instanceof RestApi.ApiException) {
	        		// Connection failures show the exception's message through showConnectionError
	        		// instead of a numbered dialog.
	        		widgetConfigure.showConnectionError(error.getMessage());
	        	}
	        }
        }
    }
}
