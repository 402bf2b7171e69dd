/*
 * Waits for the phone to join the home Wi-Fi network named by the "ssid_name" extra, then moves on
 * to the device connect screen. onCreate writes that name into the two message templates and sets
 * ssidLoaded. onResume then starts the once-a-second waitForWifi poll on the shared handler. When
 * the poll succeeds, openConnectView passes the resource reference's uuid to AddDeviceConnectView
 * and closes this screen. A settings button opens the system Wi-Fi settings so the user can switch
 * networks by hand.
 */
package net.lanlatra.android.view.provisioning;

import RadioThermostat.com.R;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import net.lanlatra.android.view.AddDeviceActivity;
import net.lanlatra.android.view.AddDeviceConnectView;

public class CheckWifiConnectionActivity extends AddDeviceActivity {

    /**
     * Both texts come from the layout with a "<wifi_name>" placeholder, which replaceWifiName
     * fills in.
     */
    public TextView joinedWifiNameText;
    public TextView messageText;

    /**
     * Created with the activity, so it is bound to the main thread's looper; every queued poll
     * goes through it, and clearing it stops the loop.
     */
    public Handler handler = new Handler();
    /**
     * Set only after onCreate has found extras. A screen that closed for lack of extras therefore
     * never starts polling in onResume.
     */
    public boolean ssidLoaded;

    public String ssidName;


    /**
     * Polls once a second until Wi-Fi is connected and the resource reference reports being on
     * ssidName. Each miss posts a new check to the handler; onResume drops a chain still queued
     * before it starts one, and onDestroy drops it for good.
     */
    public void waitForWifi() {

        // The Wi-Fi radio must be connected first; isOnNetwork then has to confirm that the joined
        // network is ssidName.
        boolean connected =
            ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE))
                .getNetworkInfo(ConnectivityManager.TYPE_WIFI)
                .isConnected();


        if (
            !connected ||
            !themeAttributes.getResourceReference().isOnNetwork(ssidName)
        ) {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    waitForWifi();
                }
            };

            handler.postDelayed(runnable, 1000);

        } else {
            // Reached only on a pass in which both checks hold, so no further poll is queued after
            // this.
            openConnectView();
        }
    }

    public final void setupSettingsButton() {
        findViewById(R.id.goto_settings_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);

                startActivityWithSlide(intent);
            }
        });
    }

    public final void openConnectView() {
        Intent intent = new Intent(this, AddDeviceConnectView.class);
        intent.putExtra("uuid", themeAttributes.getResourceReference().getUuid());

        startActivityWithSlide(intent);
        // Closing this screen means Back from the connect view does not return to the waiting
        // page.
        finish();
    }


    /**
     * Replaces every "<wifi_name>" in the current text. A second call changes nothing, because the
     * placeholder is already gone.
     */
    public void replaceWifiName() {
        String joinedWifiNameTextValue =
            joinedWifiNameText.getText().toString().replace("<wifi_name>", ssidName);

        joinedWifiNameText.setText(joinedWifiNameTextValue);

        String messageTextValue =
            messageText.getText().toString().replace("<wifi_name>", ssidName);

        messageText.setText(messageTextValue);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.check_wifi_connection_activity);

        joinedWifiNameText = findViewById(R.id.joined_wifi_name);
        messageText = findViewById(R.id.message);

        setupSettingsButton();

        Bundle intentParams = getIntent().getExtras();

        // Without extras there is no network name to wait for, so the screen closes and ssidLoaded
        // stays false.
        if (intentParams == null) {
            finish();
            return;
        }

        ssidName = intentParams.getString("ssid_name");
        replaceWifiName();
        ssidLoaded = true;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (ssidLoaded) {
            handler.removeCallbacksAndMessages(null);
            waitForWifi();
        }
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
