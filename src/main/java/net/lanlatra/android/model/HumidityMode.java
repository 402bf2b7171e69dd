package net.lanlatra.android.model;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Values are the display strings used for lookup by getByValue.
 */
public enum HumidityMode {
	OFF("Off"),
	DEHUMIDIFICATION("Dehumidification"),
	HUMIDIFICATION("Humidification"),
	AUTO_HUMIDIFICATION("Auto Humidification");
	
	private final String value;
	
	HumidityMode(String value) {
		this.value = value;
	}
	
	public String getValue() {
		return value;
	}
	
	/**
	 * Static block which maps the value strings to modes
	 */
	private static final Map<String, HumidityMode> BY_VALUE;
	static {
		Map<String, HumidityMode> byValue = new HashMap<String, HumidityMode>();
		for (HumidityMode mode : HumidityMode.values()) {
			byValue.put(mode.getValue(), mode);
		}
		BY_VALUE = Collections.unmodifiableMap(byValue);
	}

	/**
	 * Convenience method for retrieving the mode based on the value string
	 * @param value
	 * @return
	 */
	public static HumidityMode getByValue(String value) {
		// Exact, case-sensitive match; returns null otherwise.
		return BY_VALUE.get(value);
	}
}
