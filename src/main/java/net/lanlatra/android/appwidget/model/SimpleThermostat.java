/*
 * Holds a slim snapshot of one thermostat for the widgets, filled either from a raw REST JSON
 * object through Gson or copied from a full Thermostat model. Readers use synchronized getters,
 * isOffline derives the connection state from the time since last contact, and instances sort by
 * name without regard to case.
 */
package net.lanlatra.android.appwidget.model;

import android.text.Html;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.InstanceCreator;
import com.google.gson.annotations.Expose;

import java.lang.reflect.Type;

import net.lanlatra.android.model.Thermostat;
import net.lanlatra.android.model.ThermostatMode;
import net.lanlatra.android.model.deserializer.CustomNamingStrategy;

import org.json.JSONObject;

public class SimpleThermostat implements Comparable<SimpleThermostat> {
    /**
     * The limit is in milliseconds and is compared against sinceLastConnectedMs in isOffline.
     */
    private static final long CONNECTION_TIMEOUT = 3600000L; // 1 hour

    // thermostat attributes
    @Expose
    private String uuid;
    @Expose
    private String name;
    @Expose
    private long sinceLastConnectedMs;
    @Expose
    private Double ambientTemp;
    @Expose
    private ThermostatMode thermostatMode;
    @Expose
    private Double coolSetpoint;
    @Expose
    private Double heatSetpoint;

    public SimpleThermostat(JSONObject rawThermostat) {
        // Gson reads only @Expose fields and maps the JSON keys to them through
        // CustomNamingStrategy.
        Gson deserializer = new GsonBuilder()
            .setFieldNamingStrategy(new CustomNamingStrategy())
            .excludeFieldsWithoutExposeAnnotation()
            .registerTypeAdapter(SimpleThermostat.class, new InstanceCreator<SimpleThermostat>() {
                // The instance creator returns this object, so Gson writes the parsed values into
                // the instance under construction.
                @Override
                public SimpleThermostat createInstance(Type t) {
                    // hand this instance to gson so the json values
                    // are written into its fields
                    return SimpleThermostat.this;
                }
            })
            .create();

        // The result is ignored because it is this same instance. Missing keys leave fields at
        // their defaults: null temperatures and mode, and a sinceLastConnectedMs of 0, which
        // isOffline treats as offline. A null rawThermostat throws NullPointerException.
        deserializer.fromJson(rawThermostat.toString(), SimpleThermostat.class);
    }

    /**
     * Copies the same seven values out of the full model, so both constructors give an equal
     * shape.
     */
    public SimpleThermostat(Thermostat thermostat) {
        this.uuid = thermostat.getUUID();
        this.name = thermostat.getName();
        this.sinceLastConnectedMs = thermostat.getSinceLastConnected();
        this.ambientTemp = thermostat.getAmbientTemp();
        this.thermostatMode = thermostat.getThermostatMode();
        this.coolSetpoint = thermostat.getCoolSetpoint();
        this.heatSetpoint = thermostat.getHeatSetpoint();
    }

    public synchronized Double getAmbientTemp() {
        return ambientTemp;
    }

    public synchronized Double getCoolSetpoint() {
        return coolSetpoint;
    }

    public synchronized Double getHeatSetpoint() {
        return heatSetpoint;
    }

    public synchronized String getName() {
        // The name is HTML-decoded on every call, and a null name becomes "", which keeps
        // compareTo from failing.
        if (this.name != null) {
            return Html.fromHtml(this.name).toString();
        } else {
            return "";
        }
    }

    public synchronized long getSinceLastConnected() {
        return sinceLastConnectedMs;
    }

    public synchronized ThermostatMode getThermostatMode() {
        return thermostatMode;
    }

    public synchronized String getUUID() {
        return uuid;
    }

    public synchronized boolean isOffline() {
        // For example, a value of 0 is offline, 3,599,999 is online, and 3,600,001 is offline.
        return (getSinceLastConnected() == 0) || (getSinceLastConnected() > CONNECTION_TIMEOUT);
    }

    @Override
    public String toString() {
        return "Simple thermostat [" +
            "uuid: " + uuid +
            ", name: " + name +
            ", indoor temp: " + ambientTemp + "]";
    }

    @Override
    public int compareTo(SimpleThermostat another) {
        // Both names are lowercased first, so "den" and "Den" compare as equal.
        return this.getName().toLowerCase().compareTo(another.getName().toLowerCase());
    }
}
