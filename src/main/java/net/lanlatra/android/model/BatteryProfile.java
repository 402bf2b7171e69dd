/*
 * Fixed set of battery profiles, each carrying the display label returned by getLabel.
 */
package net.lanlatra.android.model;

public enum BatteryProfile {
	ADJUSTABLE("Adjustable"),
	HIGH_PERFORMANCE("High Performance"),
	BALANCED("Balanced"),
	OPTIMIZED("Optimized");

	private final String label;

	BatteryProfile(String label) {
		this.label = label;
	}

	public String getLabel() {
		return label;
	}
}
