/*
 * Confirms the network picked earlier and asks for its password before the next provisioning step.
 * onCreate reads the network from the resource reference. onStart fills the name placeholder and
 * the security label, or closes the screen when no network is set. The connect button sets the
 * typed password on that network and then starts the CONFIGURE_NETWORK step with request code
 * 2530.
 */
package net.lanlatra.android.view.provisioning;

import RadioThermostat.com.R;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.support.ThemeAttributes;
import c.a.a.n.setup.ResourceReference;

import net.lanlatra.android.model.WifiNetwork;
import net.lanlatra.android.view.AddDeviceActivity;

public class WifiNetworkConfigurationActivity extends AddDeviceActivity {

    public TextView networkNameText;
    public TextView securityTypeText;
    public TextView passwordText;
    public Button connectButton;

    public WifiNetwork network;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.wifi_network_configuration_activity);
        networkNameText = findViewById(R.id.network_name_text);
        securityTypeText = findViewById(R.id.security_type_text);
        passwordText = findViewById(R.id.password_text);
        connectButton = findViewById(R.id.connect_button);

        // May be null; onStart checks this and closes the screen instead of showing it.
        network = themeAttributes.getResourceReference().getNetwork();

        setupConnectButton();
    }

    @Override
    public void onStart() {
        super.onStart();

        if (network != null) {
            // Replacement works on the current text, so a later onStart finds no placeholder left
            // and keeps the first name.
            String networkName = networkNameText.getText().toString().replace("<network_name>", network.getSSID());

            networkNameText.setText(networkName);
            securityTypeText.setText(network.getSecurityType().getDisplayName());

        } else {
            finish();
        }
    }

    public final void setupConnectButton() {

        connectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The password goes onto the network read in onCreate before the next step's
                // intent is built; an empty field sets an empty string.
                network.setPassword(getPasswordText(
                    WifiNetworkConfigurationActivity.this).getText().toString());

                ResourceReference resourceReference = getSettings(
                    WifiNetworkConfigurationActivity.this).getResourceReference();

                Intent intent = resourceReference.getNextIntent(
                    ResourceReference.ProvisioningStep.CONFIGURE_NETWORK);

                startActivityForResultWithSlide(
                    intent,
                    2530
                );
            }
        });
    }

    public static TextView getPasswordText(WifiNetworkConfigurationActivity activity) {
        return activity.passwordText;
    }

    public static WifiNetwork getNetwork(WifiNetworkConfigurationActivity activity) {
        return activity.network;
    }

    public static ThemeAttributes getSettings(WifiNetworkConfigurationActivity activity) {
        return activity.themeAttributes;
    }
}
