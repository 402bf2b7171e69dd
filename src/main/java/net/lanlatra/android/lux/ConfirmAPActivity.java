/*
 * Asks whether the thermostat is already in access-point mode, with the phrase "Begin Connection"
 * shown in bold. Yes goes straight to the thermostat Wi-Fi connection screen. No first opens
 * StartAPActivity, whose Next button leads to that same connection screen.
 */
package net.lanlatra.android.lux;

import RadioThermostat.com.R;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.views.TextHighlighter;

import net.lanlatra.android.view.AddDeviceActivity;
import net.lanlatra.android.view.provisioning.ConnectToThermostatWifiActivity;

public class ConfirmAPActivity extends AddDeviceActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_lux_device_confirm_ap_activity);

		TextView textView = findViewById(R.id.begin_connection_text);
		TextHighlighter.highlight(new StyleSpan(Typeface.BOLD), textView, "Begin Connection");

		Button yesButton = findViewById(R.id.ap_mode_yes);
		yesButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A plain start with no result expected, unlike the No path.
				startActivityWithSlide(new Intent(ConfirmAPActivity.this, ConnectToThermostatWifiActivity.class));
			}
		});

		Button noButton = findViewById(R.id.ap_mode_no);
		noButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Launched for a result with request code 2530, the same code AddLuxDeviceActivity
				// uses.
				startActivityForResultWithSlide(new Intent(ConfirmAPActivity.this, StartAPActivity.class), 2530);
			}
		});
	}
}
