/*
 * Three control-lock levels, from unlocked to fully locked, each with its display label.
 */
package net.lanlatra.android.model;

public enum LuxControlLock {
	OFF("Unlocked"),LEVEL_1("Adjust Temp"),LEVEL_2("Fully Locked");

	private final String label;

	LuxControlLock(String label) {
		this.label = label;
	}

	public String getLabel() {
		return label;
	}
}
