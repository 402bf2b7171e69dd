/*
 * Fan modes with numeric ids 0 to 2 and display labels; valueOf(int) maps an id back to its
 * constant through a map filled once in the static block.
 */
package net.lanlatra.android.model;

import app.support.DebugLog;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum FanMode {
	AUTO(0, "Auto"),
	CIRCULATE(1, "Circulate"),
	ON(2, "On");

	private final int id;
	private final String label;

	private FanMode(int id, String label) {
		this.id = id;
		this.label = label;
	}

	public int getId() {
		return id;
	}

	public String getLabel() {
		return label;
	}
	
	private static Map<Integer,FanMode> ids_ = new HashMap<Integer, FanMode>();
	static {
		for (FanMode m : EnumSet.allOf(FanMode.class)) {
			ids_.put(m.getId(), m);
		}
	}

	/**
	 * Overloads the generated valueOf(String). It returns null for an id with no constant, for
	 * example 3, because the map lookup gives null for absent keys.
	 */
	public static FanMode valueOf(int id) {
		FanMode mode = null;
		try {
			mode = ids_.get(id);
		} catch (Exception e) {
			DebugLog.error(LOG_TAG, id + " is unrecognized value for FanMode");
		}

		return mode;
	}

	private static final String LOG_TAG = FanMode.class.getSimpleName();
}
