/*
 * Shows the Wi-Fi networks found by the scanner from the resource reference and lets the user pick
 * one or say theirs is missing. onCreate creates the scanner and registers one listener, and
 * onStart starts scanning. Each scan result replaces the adapter's whole list. A pick stores the
 * network in the resource reference and opens the SELECT_NETWORK step; a connected report hands
 * the connected intent to finishWithResult and closes the screen.
 */
package net.lanlatra.android.view.provisioning;

import RadioThermostat.com.R;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;

import app.firmware.WifiScanner;
import c.a.a.n.setup.ResourceReference;
import c.a.a.n.setup.WifiNetworkAdapter;

import java.util.List;

import net.lanlatra.android.model.WifiNetwork;
import net.lanlatra.android.view.AddDeviceActivity;

public class SelectWifiActivity extends AddDeviceActivity {

    public ListView networkList;
    public ProgressBar loadingIndicator;
    public Button noNetworkButton;

    /**
     * Filled only by onNetworksFound; the item click listener reads the chosen network back by
     * position.
     */
    public WifiNetworkAdapter networkAdapter;

    public ResourceReference provisioner;
    public WifiScanner scanner;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_wifi_activity);

        networkList = findViewById(R.id.list_view);
        loadingIndicator = findViewById(R.id.loading_indicator);
        noNetworkButton = findViewById(R.id.no_network_button);

        provisioner = themeAttributes.getResourceReference();
        // Created before startNetworkScan attaches its listener and before onStart starts
        // scanning.
        scanner = provisioner.createWifiScanner();

        setupAdapter();
        startNetworkScan();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so coming back from a child screen scans again.
        scanner.startScanning();
    }

    public final void setupAdapter() {
        networkAdapter = new WifiNetworkAdapter(this);
        networkList.setAdapter(networkAdapter);
    }


    public final void startNetworkScan() {

        scanner.addListener(new WifiScanner.WifiListener() {
            @Override
            public void onNetworksFound(List<WifiNetwork> networks) {
                // setLoaded(true) shows the list and hides the spinner; false means still
                // scanning.
                setLoaded(true);

                // Clearing first makes each result a full replacement, so a network missing from
                // the latest scan drops out of the list.
                networkAdapter.clear();

                for (WifiNetwork wifiNetwork : networks) {
                    networkAdapter.add(wifiNetwork);
                }

                networkList.invalidate();
            }

            @Override
            public void onDisconnected() {
                setLoaded(false);
            }

            @Override
            public void onConnected(String ssid) {
                // The connected intent goes to finishWithResult, and finish then closes the list.
                launchIntent(SelectWifiActivity.this, provisioner.getConnectedIntent());
                finish();
            }
        });

        noNetworkButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // Opens the help screen with request code 2530, the code used for the other child
                // screens started with a result in these files.
                startActivityForResultWithSlide(
                    new Intent(SelectWifiActivity.this, WifiNetworkNotFoundActivity.class),
                    2530
                );

            }
        });

        networkList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                WifiNetwork item = networkAdapter.getItem(position);

                // The network is stored before getNextIntent builds the next step's intent.
                provisioner.setNetwork(item);

                startActivityForResultWithSlide(
                    provisioner.getNextIntent(ResourceReference.ProvisioningStep.SELECT_NETWORK),
                    2530
                );
            }
        });
    }

    /**
     * True hides the spinner and shows the list.
     */
    public final void setLoaded(boolean loaded) {
        // Exactly one of the two views is visible at a time; onDisconnected passes false, which
        // brings back the spinner.
        loadingIndicator.setVisibility(loaded ? View.GONE : View.VISIBLE);
        networkList.setVisibility(loaded ? View.VISIBLE : View.GONE);
    }

    public static WifiNetworkAdapter getNetworkAdapter(SelectWifiActivity activity) {
        return activity.networkAdapter;
    }

    public static void launchIntent(SelectWifiActivity activity, Intent intent) {
        activity.finishWithResult(intent);
    }

    public static void applyLoaded(SelectWifiActivity activity, boolean loaded) {
        activity.setLoaded(loaded);
    }

    public static ResourceReference getProvisioner(SelectWifiActivity activity) {
        return activity.provisioner;
    }

    public static ListView getNetworkList(SelectWifiActivity activity) {
        return activity.networkList;
    }
}
