/*
 * Callback through which the popup buttons report a chosen hold state, fan mode or thermostat
 * mode.
 */
package app.popup;

import net.lanlatra.android.model.FanMode;
import net.lanlatra.android.model.ThermostatMode;

public interface ControlListener {

	void setHold(boolean hold);
	void setFanMode(FanMode mode);
	void setThermostatMode(ThermostatMode mode);
	
}
