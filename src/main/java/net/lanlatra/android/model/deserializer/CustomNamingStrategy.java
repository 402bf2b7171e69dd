/*
 * Maps Java field names to JSON keys for Gson. A field listed in the fixed override table is read
 * and written under its mapped key, and any other field keeps its own name.
 */
package net.lanlatra.android.model.deserializer;

import com.google.gson.FieldNamingStrategy;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class CustomNamingStrategy implements FieldNamingStrategy {

    /**
     * Unmodifiable after the static block, so reads work but a put throws
     * UnsupportedOperationException.
     */
    public static final Map<String, String> fieldNameOverrides;
    
    static {
        Map<String, String> overrides = new HashMap<String, String>();
        overrides.put("uuid", "id");
        overrides.put("isAway", "away");
        overrides.put("coolSetpoint", "t_cool");
        overrides.put("heatSetpoint", "t_heat");
        overrides.put("thermostatMode", "tmode");
        overrides.put("fanMode", "fmode");
        overrides.put("ambientTemp", "temp");
        overrides.put("isScheduleWizzed", "scheduleWizzed");
        overrides.put("schedule", "schedulePerDay");
        overrides.put("supportedThermostatModes", "sortedHvacModes");
        overrides.put("supportedFanModes", "sortedFanModes");
        overrides.put("holdMode", "hold");
        fieldNameOverrides = Collections.unmodifiableMap(overrides);
    }
    
	@Override
	public String translateName(Field field) {
		// Linear scan over the twelve entries. For example, the field coolSetpoint maps to t_cool,
		// while a field named id has no entry and stays id.
		for (Map.Entry<String, String> entry : fieldNameOverrides.entrySet()) {
			if (field.getName().equals(entry.getKey())) {
				return entry.getValue();
			}
		}
		return field.getName();
	}

}
