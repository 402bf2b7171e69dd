/*
 * Overrides the setup flow's add-device intent so it opens AddTxuDeviceActivity, passing "Add
 * Thermostat" as the "title" extra.
 */
package app.adddevice;

import android.content.Intent;

import app.setup.wifi.ThermostatSetupFlow;

import net.lanlatra.android.MercuryApplication;
import net.lanlatra.android.txu.AddTxuDeviceActivity;

public class AddDeviceAction extends ThermostatSetupFlow {

    public AddDeviceAction(MercuryApplication application) {
        super(application);
    }

    @Override
    public Intent getAddDeviceIntent() {
        Intent intent = new Intent(application, AddTxuDeviceActivity.class);
        intent.putExtra("title", "Add Thermostat");
        return intent;
    }
}
