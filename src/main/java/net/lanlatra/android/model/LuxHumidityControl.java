/*
 * Holds a humidity-control state mapped with Gson. The humidity mode decides which of two stored
 * setpoints the single-setpoint accessors read and write. getHumiditySetpoint and
 * setHumiditySetpoint both branch on humidityMode, so set the mode before reading or writing a
 * setpoint, or the value will not land in the intended field.
 */
package net.lanlatra.android.model;

import com.google.gson.annotations.Expose;

import java.util.List;

public class LuxHumidityControl {

    /**
     * Expose marks each field for Gson when Gson is built to serialize only annotated fields.
     */
    @Expose
    private HumidityMode humidityMode;
    @Expose
    private Boolean humiditySetpointOff;
    @Expose
    private Double humidificationSetpoint;
    @Expose
    private Double dehumidificationSetpoint;
    @Expose
    private List<Integer> defaultHumiditySetpointRange;

    public List<Integer> getDefaultHumiditySetpointRange() {
        return this.defaultHumiditySetpointRange;
    }

    public HumidityMode getHumidityMode() {
        return this.humidityMode;
    }

    /**
     * Floors the setpoint for the current mode, e.g. 45.7 becomes 45. Any other mode, including
     * null, returns null, and the chosen field must be non-null or unboxing throws.
     */
    public Integer getHumiditySetpoint() {
        if (this.humidityMode == HumidityMode.DEHUMIDIFICATION) {
            return (int)Math.floor(this.dehumidificationSetpoint);
        }
        else if (this.humidityMode == HumidityMode.HUMIDIFICATION) {
            return (int)Math.floor(this.humidificationSetpoint);
        }
        else {
            return null;
        }
    }

    public Boolean isHumiditySetpointOff() {
        return this.humiditySetpointOff;
    }

    public void setDefaultHumiditySetpointRange(List<Integer> defaultHumiditySetpointRange) {
        this.defaultHumiditySetpointRange = defaultHumiditySetpointRange;
    }

    public void setHumidityMode(HumidityMode humidityMode) {
        this.humidityMode = humidityMode;
    }

    /**
     * Writes to whichever setpoint the current mode selects; for any other mode it clears the
     * humidification setpoint.
     */
    public void setHumiditySetpoint(Double humiditySetpoint) {
        if (this.humidityMode == HumidityMode.DEHUMIDIFICATION) {
            this.dehumidificationSetpoint = humiditySetpoint;
        }
        else if (this.humidityMode == HumidityMode.HUMIDIFICATION) {
            this.humidificationSetpoint = humiditySetpoint;
        }
        else {
            this.humidificationSetpoint = null;
        }
    }

    public void setHumiditySetpointOff( Boolean humiditySetpointOff) {
        this.humiditySetpointOff = humiditySetpointOff;
    }

    @Override
    public String toString() {
        return "LuxHumidityControl{" +
                "humidityMode=" + humidityMode +
                ", humiditySetpointOff=" + humiditySetpointOff +
                ", humidificationSetpoint=" + humidificationSetpoint +
                ", dehumidificationSetpoint=" + dehumidificationSetpoint +
                ", defaultHumiditySetpointRange=" + defaultHumiditySetpointRange +
                '}';
    }
}
