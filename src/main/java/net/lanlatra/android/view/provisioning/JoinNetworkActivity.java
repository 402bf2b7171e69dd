/*
 * Waits while the thermostat joins the chosen home network, acting as the setup flow's callback. A
 * fresh start calls startConnectTask and arms a 30-second timer that enables the not-joined
 * button. A recreated screen passes itself to takeOverConnectTask instead and arms no timer.
 * onSuccess cancels the timer and hands the connected intent to finishWithResult. The buttons let
 * the user confirm the join by hand through CheckWifiConnectionActivity or return to Wi-Fi
 * selection.
 */
package net.lanlatra.android.view.provisioning;

import RadioThermostat.com.R;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.support.ThemeAttributes;
import c.a.a.n.setup.ResourceReference;

import net.lanlatra.android.view.AddDeviceActivity;

public class JoinNetworkActivity extends AddDeviceActivity implements ResourceReference.SetupFlowCallback {

    public TextView joiningText;
    public Button joinedButton;
    public Button notJoinedButton;

    /**
     * Both stay null until startJoinWithTimeout runs; onSuccess tests them before cancelling.
     */
    public Handler timeoutHandler;
    public Runnable timeoutTask;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.join_network_activity);

        // The joining text must be found before showThermostatName replaces its placeholder.
        joiningText = findViewById(R.id.joning_to_wifi_text);
        showThermostatName();

        joinedButton = findViewById(R.id.thermostat_joined);
        notJoinedButton = findViewById(R.id.thermostat_not_joined);
        setupButtons();

        // Set up the timeout unless the Activity has been instantiated before
        if (savedInstanceState == null) {
            startJoinWithTimeout();
        } else {
            // Avoids a second connect task: this new instance is handed to takeOverConnectTask,
            // and no timer is armed.
            takeOverConnectTask(this);
        }
    }

    /**
     * Starts the flow's connect task with this screen as its callback before arming the timer, so
     * onSuccess can cancel it.
     */
    public final void startJoinWithTimeout() {
        startConnectTask(this);

        timeoutHandler = new Handler();

        timeoutTask = new Runnable() {
            @Override
            public void run() {
                // After 30000 ms (30 seconds) the user may give up and choose another network.
                getNotJoinedButton(JoinNetworkActivity.this).setEnabled(true);
            }
        };

        timeoutHandler.postDelayed(timeoutTask, 30000);
    }

    @Override
    public void onSuccess() {
        // When the activity was recreated, startJoinWithTimeout did not run and both fields are null.
        if (timeoutHandler != null && timeoutTask != null) {
            // Cancelling keeps the timer from enabling a button on a screen that has finished.
            timeoutHandler.removeCallbacks(timeoutTask);
        }

        Intent intent = themeAttributes.getResourceReference().getConnectedIntent();

        finishWithResult(intent);
        finish();
    }

    @Override
    public void onFailure() {
    }

    public final void setupButtons() {
        joinedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(JoinNetworkActivity.this, CheckWifiConnectionActivity.class);

                // Passed as "ssid_name", the extra CheckWifiConnectionActivity needs; without
                // extras that screen closes itself.
                String wifiName = getJoinSettings(JoinNetworkActivity.this).getResourceReference().getNetwork().getSSID();
                intent.putExtra("ssid_name", wifiName);

                startActivityWithSlide(intent);
                // The result is set before finish so the caller receives RESULT_OK.
                setResult(Activity.RESULT_OK);

                finish();
            }
        });


        notJoinedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Opens the flow's Wi-Fi selection screen again and closes this one with
                // RESULT_OK.
                startActivityWithSlide(getRetrySettings(
                    JoinNetworkActivity.this).getResourceReference().getSelectWifiIntent());

                setResult(Activity.RESULT_OK);
                finish();

            }
        });
    }

    public final void showThermostatName() {

        String value =
            joiningText.getText()
                .toString()
                .replace(
                    "<thermostat_name>",
                    themeAttributes.getResourceReference().getNetwork().getSSID()
            );

        joiningText.setText(value);
    }

    public static ThemeAttributes getJoinSettings(JoinNetworkActivity activity) {
        return activity.themeAttributes;
    }

    public static ThemeAttributes getRetrySettings(JoinNetworkActivity activity) {
        return activity.themeAttributes;
    }

    public static Button getNotJoinedButton(JoinNetworkActivity activity) {
        return activity.notJoinedButton;
    }
}
