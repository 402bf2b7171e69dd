package net.lanlatra.android.model;

import app.support.DebugLog;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * The ordinal is the device's tmode code, looked up by valueOf(int); name() is what the server gets.
 */
public enum ThermostatMode {
	OFF(0, "Off"),
	HEAT(1, "Heat"),
	COOL(2, "Cool"),
	AUTO(3, "Auto"),
	EMERGENCY_HEAT(4, "Emergency Heat");

	private final int id;
	private final String label;

	private ThermostatMode(int id, String label) {
		this.id = id;
		this.label = label;
	}

	public int getId() {
		return id;
	}

	public String getLabel() {
		return label;
	}

	/**
	 * Filled once at class load from each constant's id, so valueOf(int) maps 0 to 4 back to a
	 * constant.
	 */
	private static Map<Integer,ThermostatMode> ids_ = new HashMap<Integer, ThermostatMode>();
	static {
		for (ThermostatMode m : EnumSet.allOf(ThermostatMode.class)) {
			ids_.put(m.getId(), m);
		}
	}

	/**
	 * Returns null for an unknown id.
	 */
	public static ThermostatMode valueOf(int id) {
		// An unknown code is logged so unexpected device data is visible; the caller still gets
		// null.
		ThermostatMode mode = ids_.get(id);
		if (mode == null) {
			DebugLog.error(LOG_TAG, id + " is unrecognized value for ThermostatMode");
		}
		return mode;
	}

	private static final String LOG_TAG = ThermostatMode.class.getSimpleName();
}
