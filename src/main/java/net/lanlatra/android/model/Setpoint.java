/*
 * Gson-exposed holder for a setpoint value, a smartShift flag and a time; smartShift has a getter
 * but no setter in this class.
 */
package net.lanlatra.android.model;

import com.google.gson.annotations.Expose;

import java.util.Date;

/**
 * Represents a Setpoint at a point in time.
 * 
 */
public class Setpoint {

	@Expose
	private Double setpoint;
	
	@Expose
	private boolean smartShift;
	
	@Expose
	private Date time;
	
	public Setpoint() {
		super();
	}

	public Double getSetpoint() {
		return this.setpoint;
	}

	public Date getTime() {
		return this.time;
	}

	public boolean isSmartShift() {
		return this.smartShift;
	}

	public void setSetpoint(Double setpoint) {
		this.setpoint = setpoint;
	}

	public void setTime(Date time) {
		this.time = time;
	}
}
