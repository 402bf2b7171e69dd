/*
 * Shows a list of three thermostat models. When one is tapped, it records that model on the setup
 * flow object held by the theme attributes and starts the intent that flow supplies. onCreate
 * builds the list through getDeviceTypes and then attaches the click handler, so the adapter's row
 * order must match the position checks in setupDeviceTypeClicks. Back finishes with a slide-out
 * animation.
 */
package net.lanlatra.android.lux;

import RadioThermostat.com.R;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import app.setup.wifi.AddDeviceTypeAdapter;
import app.setup.wifi.ThermostatSetupFlow;

import java.util.Arrays;
import java.util.List;

import net.lanlatra.android.view.AddDeviceActivity;
import net.lanlatra.android.view.BaseActivity;

public class AddLuxDeviceActivity extends AddDeviceActivity {
	public ListView deviceTypeList;
	public AddDeviceTypeAdapter deviceTypeAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_device_type_activity);

		deviceTypeList = findViewById(R.id.device_type_list);
		deviceTypeAdapter = new AddDeviceTypeAdapter(this, getDeviceTypes());
		deviceTypeList.setAdapter(deviceTypeAdapter);
		setupDeviceTypeClicks();
	}

	public final void setupDeviceTypeClicks(){
		deviceTypeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ThermostatSetupFlow setupFlow = (ThermostatSetupFlow) themeAttributes.getResourceReference();
				// Positions follow the row order of getDeviceTypes: 0 is the GEO row, 1 the KONO
				// row and 2 the CS1 row. Any other position leaves the model as it was and still
				// launches the next screen.
				if (position == 0) {
					setupFlow.setModel(ThermostatSetupFlow.ThermostatModel.GEO);
				} else if (position == 1){
					setupFlow.setModel(ThermostatSetupFlow.ThermostatModel.KONO);

				} else if (position == 2) {
					setupFlow.setModel(ThermostatSetupFlow.ThermostatModel.CS1);
				}
				// Request code 2530 is the same one ConfirmAPActivity uses when it launches
				// StartAPActivity.
				startActivityForResultWithSlide(setupFlow.getConfirmApIntent(), 2530);

			}
		});
	}

	public List<AddDeviceTypeAdapter.DeviceType> getDeviceTypes() {
		// Row order here defines the positions checked in the click handler, so reordering entries
		// means updating those checks. The KONO label comes from the LuxBrand singleton rather
		// than from a string resource.
		return Arrays.asList(new AddDeviceTypeAdapter.DeviceType(R.string.add_device_text_lux_geo, R.drawable.choose_thermostat_lux_geo, true),
				new AddDeviceTypeAdapter.DeviceType(LuxBrand.getInstance().konoLabel, R.drawable.choose_thermostat_lux_kono, true),
				new AddDeviceTypeAdapter.DeviceType(R.string.add_device_text_lux_cs1, R.drawable.choose_thermostat_lux_cs1, true));
	}

	@Override
	public void onBackPressed() {
		BaseActivity.finishWithSlideOut(this);
	}
}
