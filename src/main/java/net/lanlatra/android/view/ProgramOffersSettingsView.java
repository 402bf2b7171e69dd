/*
 * Screen with a single toggle mirroring the app state's programOfferEnabled flag. Each change is
 * written to the app state, passed to app.setProgramOffersEnabled and logged as an enabled or
 * disabled event.
 */
package net.lanlatra.android.view;

import RadioThermostat.com.R;

import android.os.Bundle;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import com.flurry.android.FlurryAgent;

public class ProgramOffersSettingsView extends AddDeviceActivity {

	public ToggleButton offersToggle;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.program_offers_settings_view);
		offersToggle = findViewById(R.id.offers_toggle);
		// The initial state is set before the listener is attached, so loading it does not count
		// as a change.
		offersToggle.setChecked(app.getAppState().programOfferEnabled);
		offersToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				app.getAppState().programOfferEnabled = isChecked;
				app.setProgramOffersEnabled(isChecked);
				FlurryAgent.logEvent("Program offers " +( isChecked ? "enabled" : "disabled"));
			}});
	}
	
}
