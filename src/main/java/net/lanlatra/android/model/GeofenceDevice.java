/*
 * Describes one device registered for geofencing: its name, its home/away state and two optional
 * timestamps, all filled from a JSON object by updateFromJson. The formatted getters return an
 * empty string for a date never set and otherwise format the date in the default time zone.
 */
package net.lanlatra.android.model;

import app.support.FormatUtils;

import java.util.Date;
import java.util.TimeZone;

import org.json.JSONObject;

public class GeofenceDevice {
	/**
	 * The label is display text only; parsing in updateFromJson matches the constant name, such as
	 * "HOME", not the label.
	 */
	public static enum ProximityState {
		HOME("Home"), AWAY("Away"), UNKNOWN("Unknown");

		public final String label;

		private ProximityState(String label) {
			this.label = label;
		}

		public String getLabel() {
			return label;
		}
	}

	private static final String LOG_TAG = GeofenceDevice.class.getSimpleName();

	private String deviceName;
	private Date registeredDate;
	private Date lastUpdate;
	private ProximityState state;

	public GeofenceDevice() {
		registeredDate = null;
		lastUpdate = null;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public Date getLastUpdate() {
		return lastUpdate;
	}

	public String getLastUpdateFormatted() {
		if (lastUpdate == null) {
			return "";
		}
		return FormatUtils.formatDate(lastUpdate, TimeZone.getDefault());
	}

	public Date getRegisteredDate() {
		return registeredDate;
	}

	public String getRegisteredDateFormatted() {
		if (registeredDate == null) {
			return "";
		}
		return FormatUtils.formatDate(registeredDate, TimeZone.getDefault());
	}

	public ProximityState getState() {
		return state;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public void setLastUpdate(Date lastUpdate) {
		this.lastUpdate = lastUpdate;
	}

	public void setRegisteredDate(Date registeredDate) {
		this.registeredDate = registeredDate;
	}

	public void setState(ProximityState state) {
		this.state = state;
	}

	public void updateFromJson(JSONObject jsonObject) {
		deviceName = jsonObject.optString("deviceName");
		try {
			// A missing state yields "". That value, or any text naming no constant, makes valueOf
			// throw, and the state falls back to UNKNOWN.
			state = ProximityState.valueOf(jsonObject.optString("state", ""));
		} catch (IllegalArgumentException e) {
			state = ProximityState.UNKNOWN;
		}

		// -1 marks a missing field, and only positive values are taken, so a zero or negative
		// timestamp leaves any previously set date in place.
		long registeredDateTimestamp = jsonObject.optLong("registeredDate", -1);
		if (registeredDateTimestamp > 0) {
			// the timestamp is coming in as milliseconds
			registeredDate = new Date(registeredDateTimestamp);
		}

		long lastUpdateTimestamp = jsonObject.optLong("lastUpdate", -1);
		if (lastUpdateTimestamp > 0) {
			// the timestamp is coming in as milliseconds
			lastUpdate = new Date(lastUpdateTimestamp);
		}
	}
}
