package net.lanlatra.android.model;

import java.util.HashMap;
import java.util.Map;

/**
 * Ids are the numeric codes used by getById.
 */
public enum HoldMode {
	NO_HOLD(0),
	PERMANENT_HOLD(1),
	TEMPORARY_HOLD(2),
	SMART_RECOVERY(3),
	VACATION(4),
	VACATION_HOLD(5);
	
	private final int id;
	
	private HoldMode(int id) {
		this.id = id;
	}
	
	public int getId() {
		return id;
	}
	
	/**
	 * Static block which maps the hold ids to modes
	 */
	private static final Map<Integer, HoldMode> byId;
	static {
		byId = new HashMap<Integer, HoldMode>();
		for (HoldMode type : HoldMode.values()) {
			byId.put(type.getId(), type);
		}
	}

	/**
	 * Convenience method for retrieving the mode based on the hold id
	 * @param id
	 * @return
	 */
	public static HoldMode getById(Integer id) {
		// Returns null for an unknown or null id.
		return byId.get(id);
	}
}
