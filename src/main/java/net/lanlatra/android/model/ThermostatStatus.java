/*
 * Tracks which thermostat setting changes are in progress, with one flag per Setting;
 * setProcessing raises or clears a flag and isProcessing reads it back. The flags are volatile, so
 * a value written on one thread is seen by reads on another.
 */
package net.lanlatra.android.model;

public final class ThermostatStatus {

	public enum Setting {
		TARGET, HOLD, FAN, MODE, SCHEDULE;
	}

	private volatile boolean isProcessingTarget;
    private volatile boolean isProcessingHold;
	private volatile boolean isProcessingFan;
	private volatile boolean isProcessingMode;

	/**
	 * SCHEDULE has no flag, so it always reads false here and setProcessing ignores it.
	 */
	public boolean isProcessing(final Setting setting) {
		boolean isProcessing = false;
		switch (setting) {
		case TARGET:
			isProcessing = isProcessingTarget;
			break;
		case HOLD:
			isProcessing = isProcessingHold;
			break;
		case FAN:
			isProcessing = isProcessingFan;
			break;
		case MODE:
			isProcessing = isProcessingMode;
			break;
		case SCHEDULE:
		    // Not tracked
			break;
		}
		return isProcessing;
	}
	
	public void setProcessing(final Setting setting, final boolean value) {
		switch (setting) {
		case TARGET:
			isProcessingTarget = value;
			break;
		case HOLD:
			isProcessingHold = value;
			break;
		case FAN:
			isProcessingFan = value;
			break;
		case MODE:
			isProcessingMode = value;
			break;
		case SCHEDULE:
		    // Not tracked
			break;
			
		}
	}

}
