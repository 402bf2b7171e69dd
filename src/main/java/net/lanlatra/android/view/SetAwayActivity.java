/*
 * Base for screens that switch away mode for a location. setAwayWithCheck turns away mode off
 * directly. When turning it on, it looks for a thermostat in AUTO that cannot do away in auto; if
 * it finds one, it stores the location and shows dialog 300 to ask for Heat or Cool. Both routes
 * end in setAwayState, which flags the location as processing, updates the cached model through
 * applyAwayToLocation and then calls app.setAway. pendingLocationId is carried across
 * configuration changes as the retained instance.
 */
package net.lanlatra.android.view;

import RadioThermostat.com.R;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import java.util.List;

import net.lanlatra.android.MercuryApplication;
import net.lanlatra.android.model.HoldMode;
import net.lanlatra.android.model.Location;
import net.lanlatra.android.model.Thermostat;
import net.lanlatra.android.model.ThermostatMode;

public abstract class SetAwayActivity extends PollingActivity {

	/**
	 * Location waiting for the Heat/Cool answer; set only just before dialog 300 is shown.
	 */
	public String pendingLocationId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Object savedObject = getLastNonConfigurationInstance();
		if (savedObject instanceof String) {
			pendingLocationId = (String) savedObject;
		}
	}

	@Override
	public Dialog onCreateDialog(int id) {
		switch (id) {
		// Positive button means Heat and negative means Cool; both apply away mode to
		// pendingLocationId. Dismissing the dialog sends nothing.
		case 300:
			return new AlertDialog.Builder(this)
					.setTitle(getResources().getString(R.string.set_away_label))
					.setMessage(getResources().getString(R.string.auto_away_message))
					.setPositiveButton("Heat", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							applyAwayFromDialog(SetAwayActivity.this, true, pendingLocationId, ThermostatMode.HEAT);
						}
					})
					.setNegativeButton("Cool", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							applyAwayFromDialog(SetAwayActivity.this, true, pendingLocationId, ThermostatMode.COOL);
						}
					})
					.create();
		default:
			return super.onCreateDialog(id);
		}
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		return pendingLocationId;
	}

	public static void applyAwayFromDialog(SetAwayActivity activity, boolean active,
			                                String locationId, ThermostatMode nonAutoMode) {
		activity.setAwayState(active, locationId, nonAutoMode);
	}

	/**
	 * Check to see if we need to prompt user to choose which mode they want thermo
	 * to switch to before sending the away mode request.
	 *
	 * @param active   Indicate whether enable or disabling away mode.
	 * @param locationId The location ID to perform away on.
	 */
	public void setAwayWithCheck(boolean active, String locationId) {
		if (!active) {
			setAwayState(false, locationId, null);
			return;
		}

		// An empty thermostat list returns at once, without setting the processing flag or sending
		// a request.
		List<Thermostat> thermostats = this.session.getThermostatsForLocation(locationId);

		if (thermostats.isEmpty()) {
			return;
		}

		// Only AUTO thermostats lacking away-auto support need a choice. For example, one AUTO
		// thermostat that supports it plus one in HEAT sends the request with no dialog.
		boolean hasAuto = false;
		for (Thermostat t : thermostats) {
			if (t.getThermostatMode() == ThermostatMode.AUTO && !t.getSupportsAwayAuto()) {
				hasAuto = true;
				break;
			}
		}

		if (hasAuto) {
			this.pendingLocationId = locationId;
			showDialogIfVisible(300);
		} else {
			setAwayState(active, locationId, null);
		}
	}

	/**
	 * The processing flag and local model change come first, so the views show the new state
	 * before app.setAway is called.
	 */
	public final void setAwayState(boolean active, String locationId, ThermostatMode nonAutoMode) {
		this.session.setLocationProcessing(locationId, true);

		applyAwayToLocation(this, this.session, active, locationId, nonAutoMode);

		this.app.setAway(active, locationId, nonAutoMode);
	}

	public static void applyAwayToLocation(Context context, MercuryApplication.AppState session, boolean active,
			                                   String locationId, ThermostatMode nonAutoMode) {
		Location location = session.getLocation(locationId);

		// An unknown location returns without a model change or a refresh broadcast.
		if (location == null) {
			return;
		}

		location.setAway(active);

		for (Thermostat t : session.getThermostatsForLocation(locationId)) {
			t.setAway(active);
			if (active) {
				// An AUTO thermostat that cannot do away in auto is switched to the chosen mode.
				// With nonAutoMode null it stays in AUTO, and neither setpoint branch below
				// applies.
				if (t.getThermostatMode() == ThermostatMode.AUTO) {
					if (!t.getSupportsAwayAuto() && nonAutoMode != null) {
						t.setThermostatMode(nonAutoMode);
					}
				}
				// Without a schedule there are no away setpoints, so setpoints and hold mode are
				// left as they are.
				if (t.getSchedule() != null) {
					if (t.getThermostatMode() == ThermostatMode.HEAT) {
						t.setHeatSetpoint(t.getSchedule().getAwayHeatSetpoint());
					} else if (t.getThermostatMode() == ThermostatMode.COOL) {
						t.setCoolSetpoint(t.getSchedule().getAwayCoolSetpoint());
					}
					t.setHoldMode(HoldMode.PERMANENT_HOLD);
				}
			} else {
				// Turning away mode off restores the scheduled setpoint for the current mode and
				// clears the hold, whether or not a schedule exists.
				if (t.getThermostatMode() == ThermostatMode.HEAT) {
					t.setHeatSetpoint(t.getScheduledHeatSetpoint());
				} else if (t.getThermostatMode() == ThermostatMode.COOL) {
					t.setCoolSetpoint(t.getScheduledCoolSetpoint());
				}
				t.setHoldMode(HoldMode.NO_HOLD);
			}
		}

		// Asks listening views to refresh from the updated model.
		Intent i = new Intent("RadioThermostat.com.REFRESH_VIEW_BROADCAST_SIGNAL");
		context.sendBroadcast(i);
	}

}
