/*
 * Help screen for a network that is missing from the scan list, with two ways on. Get closer calls
 * stopScanning on the scanner returned by createWifiScanner, then reopens the flow's Wi-Fi
 * selection screen. Add hidden network opens WifiManualEntryActivity. Both buttons start their
 * screen with request code 2530.
 */
package net.lanlatra.android.view.provisioning;

import RadioThermostat.com.R;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import app.support.ThemeAttributes;

import net.lanlatra.android.view.AddDeviceActivity;

public class WifiNetworkNotFoundActivity extends AddDeviceActivity {

	public Button getCloserButton;
	public Button addHiddenNetworkButton;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wifi_network_not_found_activity);

		getCloserButton = findViewById(R.id.get_closer_button);
		addHiddenNetworkButton = findViewById(R.id.add_hidden_network_button);

		setupButtons();
	}

	public final void setupButtons() {
		getCloserButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Scanning is stopped through the resource reference's createWifiScanner before
				// the selection screen is opened again.
				getSettings(WifiNetworkNotFoundActivity.this)
					.getResourceReference()
					.createWifiScanner()
					.stopScanning();

				Intent intent =
					getIntentSettings(WifiNetworkNotFoundActivity.this)
						.getResourceReference()
							.getSelectWifiIntent();

				startActivityForResultWithSlide(intent, 2530);
			}
		});

		addHiddenNetworkButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens manual entry for a network that does not broadcast its name, so it never
				// shows up in the scan list.
				Intent intent = new Intent(WifiNetworkNotFoundActivity.this, WifiManualEntryActivity.class);

				startActivityForResultWithSlide(intent, 2530);
			}
		});
	}

	public static ThemeAttributes getSettings(WifiNetworkNotFoundActivity activity) {
		return activity.themeAttributes;
	}

	public static ThemeAttributes getIntentSettings(WifiNetworkNotFoundActivity activity) {
		return activity.themeAttributes;
	}
}
