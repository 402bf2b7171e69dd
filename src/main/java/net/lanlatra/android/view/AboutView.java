/*
 * About screen that reuses AddDeviceActivity's theme selection and header binding and shows the
 * about_view layout.
 */
package net.lanlatra.android.view;

import RadioThermostat.com.R;

import android.os.Bundle;

public class AboutView extends AddDeviceActivity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_view);
	}
}
