/*
 * Add-device screen that reuses AddLuxDeviceActivity and changes only the list of device types
 * offered.
 */
package net.lanlatra.android.txu;

import RadioThermostat.com.R;

import app.setup.wifi.AddDeviceTypeAdapter.DeviceType;

import java.util.Arrays;
import java.util.List;

import net.lanlatra.android.lux.AddLuxDeviceActivity;

public class AddTxuDeviceActivity extends AddLuxDeviceActivity {

	@Override
	public List<DeviceType> getDeviceTypes() {
		// Two fixed choices, each made of a text resource, an image resource and a flag;
		// Arrays.asList makes the list fixed-size.
		return Arrays.asList(
				new DeviceType(R.string.add_txu_device_text_lux_geo, R.drawable.choose_thermostat_lux_geo, true),
				new DeviceType(R.string.add_txu_device_text_carrier, R.drawable.choose_thermostat_carrier, false)
		);
	}
	
}
