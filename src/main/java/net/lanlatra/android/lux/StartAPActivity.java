/*
 * Explains how to put the thermostat into access-point mode, using HTML instructions read from the
 * current theme's attributes and a bolded "Begin Connection" phrase. Tapping Next moves on to the
 * thermostat Wi-Fi connection screen.
 */
package net.lanlatra.android.lux;

import RadioThermostat.com.R;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.support.ThemeAttributes;
import app.views.TextHighlighter;

import net.lanlatra.android.view.AddDeviceActivity;
import net.lanlatra.android.view.provisioning.ConnectToThermostatWifiActivity;

public class StartAPActivity extends AddDeviceActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_lux_device_start_ap_activity);

		TextView textView = findViewById(R.id.begin_connection_text);
		TextHighlighter.highlight(new StyleSpan(Typeface.BOLD), textView, "Begin Connection");

		// The textView variable is reused for a second view; the first view was already styled
		// above.
		textView = findViewById(R.id.start_ap_mode);
		// A new ThemeAttributes is built from the current theme to read startApHtml, which
		// Html.fromHtml turns into styled text.
		textView.setText(Html.fromHtml(new ThemeAttributes(app, getTheme()).startApHtml));

		Button nextButton = findViewById(R.id.ap_mode_next);
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivityWithSlide(new Intent(StartAPActivity.this, ConnectToThermostatWifiActivity.class));
			}
		});
	}
}
