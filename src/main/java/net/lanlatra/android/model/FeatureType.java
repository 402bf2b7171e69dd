/*
 * Feature names matched by exact constant name against the features array that Location.update
 * parses.
 */
package net.lanlatra.android.model;

public enum FeatureType {
	TEMPERATURE_ALERT,
	USAGE,
	SMART_SHIFT,
	AWAYBOT,
	TIME_TO_TARGET,
	ENROLLMENT_WIDGET;
}
