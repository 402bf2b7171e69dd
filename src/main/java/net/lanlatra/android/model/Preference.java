/*
 * Names preference keys; the constants carry no fields or values.
 */
package net.lanlatra.android.model;

public enum Preference {
	PREF_DISTANCE_UNIT(),
	PREF_WEIGHT_UNIT(),
	ENABLE_PUSHED_PROGRAM_OFFERS(),
	PREF_TEMPERATURE_UNIT,
	PREF_LOCATION

}
