/*
 * Connect step of adding a device. onCreate reads the device name, IP and uuid from the intent and
 * starts the firmware task or the set-up session, both built by the theme's resource reference.
 * The running task and the step text survive a configuration change through ConnectState, which
 * onRetainNonConfigurationInstance fills and onCreate reattaches. finishWithSuccess and the
 * failure methods build a result screen's intent and send it through finishWithResult, and each
 * finish triggers a full settings refresh.
 */
package net.lanlatra.android.view;

import RadioThermostat.com.R;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import c.a.a.n.setup.SetupSession;
import c.a.a.n.setup.SetupTask;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

/**
 * Runs the setup flow's firmware task, or the set-up session when there is none, and reports
 * success or failure to a result screen.
 */
public class AddDeviceConnectView extends AddDeviceActivity {

    public TextView descriptionView;
    public TextView stepView;

    /**
     * At most one of these two is carried across recreation; see onRetainNonConfigurationInstance.
     */
    public SetupTask firmwareTask;
    public SetupSession setupSession;

    public String deviceName;
    public String ip;
    public String uuid;
    /**
     * True for a reconnect started from the thermostat screen. It picks the description text and
     * is passed on to the firmware task and the result screens.
     */
    public boolean fromThermostatView;

    public TextView getStepView() {
        return stepView;
    }

    public String getStepText() {
        // Supplies the status text saved in onRetainNonConfigurationInstance.
        return stepView.getText().toString();
    }

    public void setStepText(String text) {
        stepView.setText(text);
    }
    
    public void setIp(String ip) {
        this.ip = ip;
    }

    @Override
    public String getTitleExtra() {
        String title = super.getTitleExtra();
        // Falls back to a fixed English title, which prepareIntent then passes on to the next
        // screen as well.
        return title == null ? "Add Thermostat From Network" : title;
    }

    public void startSetupSession() {
        // Also the fallback when the flow has no firmware task; ip may have been changed through
        // setIp before this runs.
        setupSession = themeAttributes.getResourceReference().createSession(this, app, session, ip, uuid);
        setupSession.execute();
    }

    public void finishWithSuccess() {
        Intent result = new Intent(this, AddDeviceResultView.class);
        result.putExtra("name", deviceName);
        result.putExtra("uuid", uuid);
        result.putExtra("fromThermostatView", fromThermostatView);
        finishWithResult(result);
        FlurryAgent.logEvent("Add from Network successful");
    }

    public void finishWithFailure(String result, String explanation) {
        String message = result;
        if (explanation != null) {
            // For example, result "Timeout" with explanation "Check Wi-Fi" gives "Timeout\n\nCheck
            // Wi-Fi"; only the bare result goes to Flurry.
            message += "\n\n" + explanation;
        }

        Intent intent = new Intent(this, AddDeviceResultFailureView.class);
        intent.putExtra("name", deviceName);
        intent.putExtra("uuid", uuid);
        intent.putExtra("result", message);
        intent.putExtra("fromThermostatView", fromThermostatView);
        finishWithResult(intent);

        Map<String,String> params = new HashMap<String,String>();
        params.put("reason", result);
        FlurryAgent.logEvent("Add from Network failed", params);
    }

    /**
     * Unlike finishWithFailure, the explanation is the whole message, and fromLocationView is set
     * instead of fromThermostatView.
     */
    public void finishWithProvisioningFailure(String explanation) {

        Intent intent = new Intent(this, AddDeviceResultFailureView.class);
        intent.putExtra("name", deviceName);
        intent.putExtra("uuid", uuid);
        intent.putExtra("result", explanation);
        intent.putExtra("fromLocationView", true);
        finishWithResult(intent);

        Map<String,String> params = new HashMap<String,String>();
        params.put("reason", explanation);
        FlurryAgent.logEvent("Provisioning failed", params);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a session the screen stays blank; the auth token and base URL below come from it.
        if (session == null) {
            return;
        }

        // Initialization
        Bundle extras = this.getIntent().getExtras();
        // Without extras these fields stay null and fromThermostatView stays false.
        if (extras != null) {
            deviceName = extras.getString("name");
            ip = extras.getString("ip");
            uuid = extras.getString("uuid");
            fromThermostatView = extras.getBoolean("fromThermostatView", false);
        }

        this.setContentView(R.layout.add_device_connect_view);
        descriptionView = this.findViewById(R.id.description);
        stepView = this.findViewById(R.id.current_step);

        if (fromThermostatView) {
            descriptionView.setText(getResources().getString(R.string.add_device_reconnect_message));
        } else {
            descriptionView.setText(getResources().getString(R.string.add_device_connect_message));
        }
        
        // A retained ConnectState means this is a recreation, so the earlier instance's task is
        // reattached rather than started again.
        if (getLastNonConfigurationInstance() instanceof ConnectState) {
            ConnectState taskState = (ConnectState) getLastNonConfigurationInstance();
            
            if (taskState != null) {
                // The firmware task is checked first, though onRetainNonConfigurationInstance
                // stores only one of the two.
                if (ConnectState.getFirmwareTask(taskState) != null) {
                    firmwareTask = ConnectState.getFirmwareTask(taskState);
                    firmwareTask.attach(this);
                } else if (ConnectState.getSetupSession(taskState) != null) {
                    setupSession = ConnectState.getSetupSession(taskState);
                    setupSession.attach(this);
                }
                // Restores the step text the old instance showed.
                stepView.setText(ConnectState.getStatusText(taskState));
            }
            
        } else {
            // Proceed with the add device flow

            firmwareTask = themeAttributes.getResourceReference().createFirmwareTask(this, this.fromThermostatView);
            // A null firmware task means the flow has no firmware step, so the set-up session
            // starts directly.
            if (firmwareTask != null) {
                // Arguments in order: user agent, device name, auth token, base URL, IP.
                firmwareTask.execute(app.getUserAgent(), deviceName, session.authToken, session.baseUrl, ip);
            } else {
                startSetupSession();
            }
        }
    }

    @Override
    public void onPause() {
        // Only a real finish cancels the tasks; a pause for a configuration change leaves them
        // running for the retained state.
        if (isFinishing()) {
            // Detach the task from the activity before canceling
            // so the task doesn't try to call methods on a destroyed activity
            if (firmwareTask != null) {
                firmwareTask.detach();
                firmwareTask.cancel(true);
            }
            if (setupSession != null) {
                setupSession.detach();
                setupSession.cancel(true);
            }
        }
        super.onPause();
    }

    @Override
    public void finish() {
        // finishWithResult calls finish, so every exit, success or failure, asks the app to fetch
        // all settings.
        super.finish();
        
        // Refresh thermostat state
        app.fetchAllSettings(true, false);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // The set-up session takes precedence when both exist. Detaching keeps the task off the old
        // activity until the new one reattaches.
        ConnectState taskState = new ConnectState();
        if (setupSession != null) {
            setupSession.detach();
            ConnectState.setSetupSession(taskState, setupSession);
            ConnectState.setFirmwareTask(taskState, null);
        } else if (firmwareTask != null) {
            firmwareTask.detach();
            ConnectState.setFirmwareTask(taskState, firmwareTask);
            ConnectState.setSetupSession(taskState, null);
        }
        // Stored in every case, even with no task, and shown again by onCreate.
        ConnectState.setStatusText(taskState, getStepText());
        return taskState;
    }

    /**
     *  Holds the running tasks and the status text across configuration changes.
     */
    public static class ConnectState {
        
        /**
         * When filled by onRetainNonConfigurationInstance, at most one task field is non-null, and
         * both are null if neither task existed.
         */
        public SetupTask firmwareTask;
        public SetupSession setupSession;
        public String statusText;

        public ConnectState() {}

        /**
         * The static accessors take the state explicitly, and each setter returns the value it
         * stored.
         */
        public static SetupTask getFirmwareTask(ConnectState connectState) {
            return connectState.firmwareTask;
        }

        public static SetupTask setFirmwareTask(ConnectState connectState, SetupTask firmwareTask) {
            connectState.firmwareTask = firmwareTask;
            return connectState.firmwareTask;
        }

        public static SetupSession getSetupSession(ConnectState connectState) {
            return connectState.setupSession;
        }

        public static SetupSession setSetupSession(ConnectState connectState, SetupSession setupSession) {
            connectState.setupSession = setupSession;
            return connectState.setupSession;
        }

        public static String getStatusText(ConnectState connectState) {
            return connectState.statusText;
        }

        public static String setStatusText(ConnectState connectState, String statusMessage) {
            connectState.statusText = statusMessage;
            return connectState.statusText;
        }

    }

}
