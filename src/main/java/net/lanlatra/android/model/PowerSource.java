package net.lanlatra.android.model;

/**
 * Represents the power source for the thermostat
 *
 */
public enum PowerSource {
    /**
     * Listed order gives each constant's ordinal.
     */
    UNKNOWN,AC_24V,DC_5V,BATTERY
}
