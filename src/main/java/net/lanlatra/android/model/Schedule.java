/*
 * Groups one ScheduleSettings per thermostat mode in a map and converts the heat and cool entries
 * to and from a JSON object keyed by the mode names. The away-setpoint accessors reach straight
 * into the HEAT or COOL entry. With the no-argument constructor, putScheduleSettings must supply
 * those entries before they are used.
 */
package net.lanlatra.android.model;

import app.support.DebugLog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents a thermostat's Schedule which can hold settings for more than one type of mode/operation.
 * 
 */
public class Schedule {

	private static final String LOG_TAG = Schedule.class.getSimpleName();
	
	private Map<ThermostatMode, ScheduleSettings> schedules;
    
    public Schedule() {
    	this.schedules = new HashMap<ThermostatMode, ScheduleSettings>();
    }

    /**
     * Both HEAT and COOL objects are expected in json, since each is handed to the
     * ScheduleSettings JSON constructor; no other mode is read.
     */
    public Schedule(JSONObject json) {
    	this.schedules = new HashMap<ThermostatMode, ScheduleSettings>();
    	this.schedules.put(ThermostatMode.HEAT, new ScheduleSettings( ThermostatMode.HEAT, json.optJSONObject(ThermostatMode.HEAT.name())));
    	this.schedules.put(ThermostatMode.COOL, new ScheduleSettings( ThermostatMode.COOL, json.optJSONObject(ThermostatMode.COOL.name())));
	}

	public Double getAwayCoolSetpoint() {
		return this.schedules.get(ThermostatMode.COOL).getAwaySetpoint();
	}
	
	public Double getAwayHeatSetpoint() {
		return this.schedules.get(ThermostatMode.HEAT).getAwaySetpoint();
	}
	
	/**
	 * Returns null for a mode with no entry.
	 */
	public ScheduleSettings getScheduleSettings(ThermostatMode mode) {
		return this.schedules.get(mode);
	}
	
	public void putScheduleSettings(ThermostatMode mode, ScheduleSettings scheduleSettings) {
		this.schedules.put(mode, scheduleSettings);
	}
	
	public void setAwayCoolSetpoint(Double setpoint) {
		this.schedules.get(ThermostatMode.COOL).setAwaySetpoint(setpoint);
	}
	
	public void setAwayHeatSetpoint(Double setpoint) {
		this.schedules.get(ThermostatMode.HEAT).setAwaySetpoint(setpoint);
	}
	
	/**
	 * A missing HEAT or COOL entry is left out rather than written as null. A JSONException is
	 * logged and the partly filled object is still returned.
	 */
	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		try {
			if (this.getScheduleSettings(ThermostatMode.HEAT) != null) {
				json.put(ThermostatMode.HEAT.name(), this.getScheduleSettings(ThermostatMode.HEAT).toJson());
			}
			if (this.getScheduleSettings(ThermostatMode.COOL) != null) {
				json.put(ThermostatMode.COOL.name(), this.getScheduleSettings(ThermostatMode.COOL).toJson());
			}
		}
		catch (JSONException e) {
			DebugLog.errorWithThrowable(LOG_TAG, "error converting schedule to json", e);
		}
		return json;
	}
	
	@Override
	public String toString() {
		return "Schedule [HEAT: " + schedules.get(ThermostatMode.HEAT) + ", COOL: " + schedules.get(ThermostatMode.COOL) + "]";
	}
	
}
