/*
 * Base activity for screens that run a search for thermostats on the network. SearchTask shows
 * progress dialog 500, queries ThermostatClient in the background and, when it finishes, removes
 * the dialog and either shows alert 501 or opens AddDeviceListView with the results. A running
 * task survives activity recreation: onRetainNonConfigurationInstance detaches it and returns it,
 * and the next onCreate fetches it with getLastNonConfigurationInstance and attaches it to the new
 * instance.
 */
package net.lanlatra.android.view;

import RadioThermostat.com.R;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import app.firmware.HttpClients;

import app.firmware.ThermostatClient;

import java.util.Map;

import net.lanlatra.android.MercuryApplication;

public abstract class AddDeviceSearchingActivity extends AddDeviceActivity {

    public SearchTask searchTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A retained task from the previous instance is picked up here; a null retained value
        // fails the instanceof check and is ignored.
        Object nonConfigurationInstance = getLastNonConfigurationInstance();
        if (nonConfigurationInstance instanceof SearchTask) {
            SearchTask searchTask = (SearchTask) nonConfigurationInstance;
            if (null != searchTask) {
                this.searchTask = searchTask;
                // Reattaching makes onPostExecute report to this new activity instead of the
                // destroyed one.
                this.searchTask.attach(this);
            }
        }
    }

    @Override
    public Dialog onCreateDialog(int id) {
        // Dialog 500 is the searching indicator; cancelling it calls cancel(false), which does not
        // interrupt the search, but onPostExecute skips its work once isCancelled is true.
        if(id == 500) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(super.getResources().getString(R.string.add_device_searching_dialog_message));
            dialog.setIndeterminate(true);
            dialog.setCancelable(true);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    if(searchTask != null) {
                        searchTask.cancel(false);
                    }
                }
            });
            return dialog;
        }
        if(id == 501) {
            // Dialog 501 is the alert shown when the search returns an empty map.
            return createAlert(null, getResources().getString(R.string.add_device_searching_no_thermostats_dialog_message));
        }
        return super.onCreateDialog(id);
    }

    @Override
    public void onPause() {
        // The task is detached only when the activity is finishing; for a configuration change the
        // detach happens in onRetainNonConfigurationInstance instead.
        if(this.isFinishing() && searchTask != null) {
            searchTask.detach();
        }
        super.onPause();
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // The task is detached before being handed over; null is returned when no search was
        // started.
        if (searchTask != null) {
            searchTask.detach();
        }
        return searchTask;
    }

    public static class SearchTask extends ActivityTask<Void, Void, Map<String, String>> {
        public final Context context;

        public SearchTask(AddDeviceSearchingActivity activity, MercuryApplication application) {
            // The progress dialog is requested when the task is constructed, before execute is
            // called.
            activity.showDialogIfVisible(500);
            this.activity = activity;
            // The search gets the application context, so the background work holds no reference
            // to the activity.
            this.context = activity.getApplicationContext();
        }

        @Override
        public Map<String, String> doInBackground(Void... params) {
            // Searches with a 10 s timeout. It returns a map from thermostat name to IP,
            // and an empty map means no thermostats were found.
            return ThermostatClient.findThermostatsByName(HttpClients.createClient(10000), context);
        }

        @Override
        public void onPostExecute(Map<String, String> result) {
            // A detached task has no activity to report to, so the instanceof test drops its
            // result along with cancelled runs.
            if (!isCancelled() && activity instanceof AddDeviceSearchingActivity) {
                AddDeviceSearchingActivity currentActivity = (AddDeviceSearchingActivity)activity;
                currentActivity.removeDialog(500);
                if(result.isEmpty()) {
                    currentActivity.showDialogIfVisible(501);
                } else {
                    Bundle extras = new Bundle();
                    // The map entries are copied one to one from name to IP into the new extras.
                    for(Map.Entry<String, String> entry : result.entrySet()) {
                        String key = entry.getKey();
                        String cleanIp = entry.getValue();
                        extras.putString(key, cleanIp);
                    }
                    Intent intent = new Intent(currentActivity, AddDeviceListView.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    // Each found thermostat becomes one string extra keyed by its name.
                    // replaceExtras discards any other extras, so AddDeviceListView reads only
                    // these entries.
                    intent.replaceExtras(extras);
                    currentActivity.startActivityForResultWithSlide(intent, 0);
                }
            }
        }
    }
}
