/*
 * Holds one thermostat's state, filled from two JSON sources. updateFromEdx maps the EDX message
 * onto the @Expose fields through Gson. updateFromLocal then overlays the setpoints, modes and
 * hold read from a directly connected device. Each update stores its source message, so
 * revertToStoredJson can rebuild state by replaying EDX first and local second, letting local
 * values win where both set the same field. Most accessors are synchronized on the instance, the
 * same lock both update methods hold, so those getters never see a half-applied update; derived
 * queries such as offline status and SmartShift activity are computed from the stored fields on
 * each call.
 */
package net.lanlatra.android.model;

import android.text.Html;

import app.support.DebugLog;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.InstanceCreator;
import com.google.gson.annotations.Expose;

import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.lanlatra.android.model.deserializer.CustomNamingStrategy;
import net.lanlatra.android.model.deserializer.DateTypeAdapter;
import net.lanlatra.android.model.deserializer.HoldModeTypeAdapter;
import net.lanlatra.android.model.deserializer.ScheduleTypeAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Thermostat implements Comparable<Thermostat>  {

    /**
     * Platform Type
     */
    public enum ThermostatType {
        /**
         * Constant names are compared with platformVersion by isRtcoa, isCarrier and isLux, so the
         * platform string must match a name exactly, e.g. "LUX"; a null platformVersion matches
         * none.
         */
        RTCOA_3M50, CARRIER_COMFORT_CHOICE, ICONTROL, LUX
    }

    /**
     * 60 * 60 * 1000 = 3,600,000 ms, the age past which isOffline treats the last connection as
     * stale.
     */
    private static final long CONNECTION_TIMEOUT = 60 * 60 * 1000;  // 1 HR
    private static final String LOG_TAG = Thermostat.class.getSimpleName();
    @Expose	private DrEvent activeDr;
    @Expose	private Double ambientTemp;
    @Expose	private String apiVersion;
    @Expose	private String authKey;
    @Expose private BatteryProfile batteryProfile;
    @Expose	private Double coolSetpoint;  											// Local: t_cool
    /**
     * Keyed by mode; each Setpoint carries a value, a transition time and a SmartShift flag, read
     * by the recent-transition and SmartShift getters; nextSetpoint has the same shape.
     */
    @Expose	private Map<ThermostatMode, Setpoint> currentSetpoint;
    @Expose private Double deadband;
    @Expose	private FanMode fanMode;  												// Local: fmode
    @Expose	private Map<FanMode, String> fanModeDescriptions;
    @Expose	private String firmwareVersion;
    @Expose	private Double heatSetpoint;  											// Local: t_heat
    @Expose	private HoldMode holdMode;  											// Local: hold
    @Expose	private Date holdUntil;
    @Expose	private Double humidity;
    @Expose private LuxHumidityControl humidityControl;
    /**
     * Set only through setIpAddress; a non-null value is what isDirectlyConnected reports as a
     * direct connection.
     */
    private String ipAddress;
    @Expose private boolean isAway;
    private JSONObject jsonFromEdx; 												// Store the last JSON message from EDX - Used to revert changes
    private JSONObject jsonFromLocal; 												// Store the last JSON message from Local - Used to revert changes
    @Expose	private Date lastConnected;
    @Expose	private String locationId;
    @Expose private LuxControlLock lock;
    private Double maxHeatSetpoint;
    private Double minCoolSetpoint;
    private Double minHeatSetpoint;
    private Double maxCoolSetpoint;
    @Expose	private String model;
    @Expose	private String name;
    @Expose	private DrEvent nextDr;
    @Expose	private Map<ThermostatMode, Setpoint> nextSetpoint;
    @Expose	private String platformVersion;
    @Expose	private PowerSource powerSource;
    @Expose private boolean requiresServerAuto;
    @Expose	private Schedule schedule;
    @Expose	private Integer scheduleId;
    @Expose	private Map<ThermostatMode, Double>  scheduledSetpoint;
    /**
     * Read as [min, max] by the min and max setpoint getters, e.g. [60.0, 90.0] gives a cool
     * minimum of 60 and a maximum of 90.
     */
    @Expose private List<Double>  setpointRangeCool;
    @Expose private List<Double>  setpointRangeHeat;
    @Expose	private long sinceLastConnectedMs;
    @Expose	private Integer smartShiftId;
    @Expose	private List<FanMode> supportedFanModes;
    @Expose	private List<ThermostatMode> supportedThermostatModes;
    @Expose private boolean supportsAwayAuto;
    @Expose	private boolean supportsTimedHold;
    @Expose private ThermostatMode thermostatMode;  									// Local: tmode
    @Expose	private String uuid;
    @Expose private Date vacationEnd;
    @Expose private boolean isScheduleWizzed;
    private boolean isSmartShift;

    // Ensure that if the property is not included in the update, that it is null
    private Thermostat resetNullFields()
    {
        setActiveDr( null );
        setNextDrEvent( null );
        setHoldUntil( null );
        setVacationEnd( null );

        return this;
    }

    public synchronized DrEvent getActiveDr() {
        return activeDr;
    }

    public synchronized Double getAmbientTemp() {
        return ambientTemp;
    }

    public synchronized String getApiVersion() {
        return apiVersion;
    }
    public synchronized String getAuthKey() {
        return authKey;
    }

    public BatteryProfile getBatteryProfile(){ return batteryProfile; }
 	public synchronized Double getCoolSetpoint() {
        return coolSetpoint;
	}

    public Double getDeadband() { return deadband;}

    public synchronized FanMode getFanMode() {
		return fanMode;
	}

	/**
	 * Looks up the server-supplied text first and falls back to the mode's own label when no map
	 * has been set or the mode has no entry in it.
	 */
	public synchronized String getFanModeDescription( FanMode fanMode) {

        String fanModeDescription = null;

        if ( fanModeDescriptions != null ){
            fanModeDescription = fanModeDescriptions.get(fanMode);
        }

        if ( fanModeDescription == null )
            fanModeDescription = fanMode.getLabel();

        return fanModeDescription;
    }

	public synchronized String getFirmwareVersion() {
		return firmwareVersion;
	}

	public synchronized Double getHeatSetpoint() {
		return heatSetpoint;
	}

	public synchronized HoldMode getHoldMode() {
		// A hold mode never set by EDX or local data reads as NO_HOLD, so callers never get null
		// here.
		return holdMode != null ? holdMode : HoldMode.NO_HOLD;
	}

    public synchronized Date getHoldUntil(){ return holdUntil; }

    public synchronized Double getHumidity() {
        return humidity;
    }
    public LuxHumidityControl getHumidityControl() {
    return humidityControl;
    }

    public synchronized String getIpAddress() {
        return ipAddress;
    }
    public synchronized Date getLastConnected() {return lastConnected;}

    public synchronized String getLocationId() {
        return locationId;
    }

    public LuxControlLock getLock() {
        return lock;
    }

    public Double getMaxCoolSetpoint() { return setpointRangeCool.get(1);}

    public Double getMaxHeatSetpoint() {return setpointRangeHeat.get(1);}

    /**
     * Only COOL and HEAT have ranges; AUTO, OFF or any other mode returns null, and getMinSetpoint
     * works the same way.
     */
    public Double getMaxSetpoint(ThermostatMode mode) {
        if (mode == ThermostatMode.COOL) {
            return getMaxCoolSetpoint();
        } else if (mode == ThermostatMode.HEAT) {
            return getMaxHeatSetpoint();
        }
        return null;
    }

    public Double getMinCoolSetpoint() { return setpointRangeCool.get(0);}

    public Double getMinHeatSetpoint() { return setpointRangeHeat.get(0);}

    public Double getMinSetpoint(ThermostatMode mode) {
        if (mode == ThermostatMode.COOL) {
            return getMinCoolSetpoint();
        } else if (mode == ThermostatMode.HEAT) {
            return getMinHeatSetpoint();
        }
        return null;
    }

    public boolean getModeChangeEndsHold() {
        // LUX Thermostats do not end holds when changing the mode.
        return !isLux();
    }

    public synchronized String getModel() {
        return model;
    }

	/**
	 * The stored name may hold HTML markup or entities; Html.fromHtml turns them into plain text,
	 * e.g. "A &amp; B" becomes "A & B". A null name yields "", which also lets compareTo handle
	 * unnamed thermostats.
	 */
	public synchronized String getName() {
        if ( name != null )
            return ( Html.fromHtml( name ).toString());

        return ( "" );
	}

	/**
	 * Requires a COOL entry in nextSetpoint; the other next, recent and SmartShift getters
	 * likewise need an entry for their mode in the map they read.
	 */
	public synchronized Double getNextCoolSetpoint() {
		return nextSetpoint.get(ThermostatMode.COOL).getSetpoint();
	}

	public synchronized Date getNextCoolTransition() {
		return nextSetpoint.get(ThermostatMode.COOL).getTime();
	}

    public synchronized DrEvent getNextDr() {
        if (nextDr != null) {
		 return nextDr;
        } return null;
	}

	public synchronized Double getNextHeatSetpoint() {
		return nextSetpoint.get(ThermostatMode.HEAT).getSetpoint();
	}

	public synchronized Date getNextHeatTransition() {
		return nextSetpoint.get(ThermostatMode.HEAT).getTime();
	}

	public synchronized String getPlatformVersion() {
		return platformVersion;
	}

    public PowerSource getPowerSource() {
        return powerSource;
    }

	public synchronized Date getRecentCoolTransition() {
		return currentSetpoint.get(ThermostatMode.COOL).getTime();
	}

	public synchronized Date getRecentHeatTransition() {
		return currentSetpoint.get(ThermostatMode.HEAT).getTime();
	}

    public Schedule getSchedule() {
        return schedule;
    }

	public synchronized Double getScheduledCoolSetpoint() {
		return scheduledSetpoint.get(ThermostatMode.COOL);
	}

	public synchronized Double getScheduledHeatSetpoint() {
		return scheduledSetpoint.get(ThermostatMode.HEAT);
	}

    public synchronized long getSinceLastConnected() { return sinceLastConnectedMs; }

	public synchronized Integer getSmartShiftId() {
		return smartShiftId;
	}

    public synchronized int getSupportedFanModeCount() {
        if ( supportedFanModes != null )
            return( supportedFanModes.size());

        return( 0 );
    }

	/**
	 * Counts only HEAT, EMERGENCY_HEAT, COOL, AUTO and OFF, once each; AUTO also counts when the
	 * server provides it, even if the list lacks it. Example: supported [HEAT, COOL] with
	 * requiresServerAuto true gives 3.
	 */
	public synchronized int getSupportedThermostatModeCount() {
		int count=0;

		if( isSupportedThermostatMode(ThermostatMode.HEAT))
            ++count;
        if( isSupportedThermostatMode(ThermostatMode.EMERGENCY_HEAT))
            ++count;
		if(isSupportedThermostatMode(ThermostatMode.COOL))
		    ++count;
		if(isSupportedThermostatMode(ThermostatMode.AUTO) || requiresServerAuto() )
			++count;
		if(isSupportedThermostatMode(ThermostatMode.OFF))
		    ++count;

		return(count);
	}

    public boolean getSupportsAwayAuto() {
        return supportsAwayAuto;
    }

	public synchronized boolean getSupportsTimedHold() {
		return supportsTimedHold;
	}

	public synchronized ThermostatMode getThermostatMode() {
	    return thermostatMode;
	}

	public synchronized String getUUID() {
		return uuid;
	}

    public synchronized Date getVacationEnd() {
        return vacationEnd;
    }

    /**
     * True only for an event that exists and has not been opted out of; inLockedDrEvent applies
     * the same test to the active event.
     */
    public synchronized boolean hasNextDrEvent() {
        if (nextDr == null) {
            return false;
        } else if (nextDr.optedOut()) {
            return false;
        } else {
            return true;
        }
    }

    public synchronized boolean inLockedDrEvent() {
        if (activeDr == null) {
            return false;
        } else if (activeDr.optedOut()) {
            return false;
        } else {
            return true;
        }
    }


    public boolean isAway() {

        return isAway ;
    }

    public boolean isCarrier() {
        return ThermostatType.CARRIER_COMFORT_CHOICE.name().equals(this.platformVersion);
    }

    public synchronized boolean isCoolSmartShiftSchedule() {
		return currentSetpoint.get(ThermostatMode.COOL).isSmartShift();
	}

	public synchronized boolean isDirectlyConnected() {
		return ipAddress != null;
	}

	public synchronized boolean isHeatSmartShiftSchedule() {
		return currentSetpoint.get(ThermostatMode.HEAT).isSmartShift();
	}

    public boolean isLux() {
        return ThermostatType.LUX.name().equals(this.platformVersion);
    }

	public synchronized boolean isNextCoolSetpointSmartShift() {
		return nextSetpoint.get(ThermostatMode.COOL).isSmartShift();
	}

	public synchronized boolean isNextHeatSetpointSmartShift() {
		return nextSetpoint.get(ThermostatMode.HEAT).isSmartShift();
	}

    /**
     * Example: 5,400,000 ms (90 minutes) since the last connection exceeds 3,600,000 and reads as
     * offline.
     */
    public synchronized boolean isOffline() {
        // Offline if no connection is recorded or the last one is older than the timeout
        return getSinceLastConnected() == 0 || getSinceLastConnected() > CONNECTION_TIMEOUT;
    }

    public boolean isRtcoa() {
        return ThermostatType.RTCOA_3M50.name().equals(this.platformVersion);
    }
    public boolean isScheduleWizzed() {return isScheduleWizzed; }

	/**
	 * Compares by value with equals, so two separate Integer objects holding 7 still match; either
	 * id being null means not SmartShift.
	 */
	public synchronized boolean isSmartShift() {
		return scheduleId != null && smartShiftId != null && scheduleId.equals(smartShiftId);
	}

    /**
     * Needs the schedule id match and a SmartShift flag on the current setpoint of the active
     * mode; in AUTO, OFF or any other mode it is false.
     */
    public synchronized boolean isSmartShiftActive() {
		return
				isSmartShift() &&
				((thermostatMode == ThermostatMode.HEAT && isHeatSmartShiftSchedule()) ||
				(thermostatMode == ThermostatMode.COOL && isCoolSmartShiftSchedule()));
	}

	public synchronized boolean isSupportedFanMode( FanMode fanMode ) {
        return ( supportedFanModes != null && supportedFanModes.contains( fanMode ));
	}

	public synchronized boolean isSupportedThermostatMode(ThermostatMode thermostatMode) {
		return supportedThermostatModes != null && supportedThermostatModes.contains(thermostatMode);
	}

	public synchronized boolean requiresServerAuto() {
        return requiresServerAuto;
    }

	/**
	 * Replays EDX first and local second, so local values for setpoints, thermostat mode, fan mode
	 * and hold override the EDX ones. After setIpAddress(null) the local message is null, and only
	 * the EDX state is restored.
	 */
	public synchronized void revertToStoredJson() {
		updateFromEdx( jsonFromEdx );
		updateFromLocal(jsonFromLocal);
	}

	public synchronized void setActiveDr(DrEvent activeDr) {
		this.activeDr = activeDr;
	}

    public synchronized void setAmbientTemp(Double ambientTemp) {
        this.ambientTemp = ambientTemp;
    }

    public synchronized void setApiVersion(String apiVersion) {
        this.apiVersion = apiVersion;
    }

    public synchronized void setAuthKey(String authKey) {
        this.authKey = authKey;
    }

    public void setAway(boolean isAway) {
        this.isAway = isAway;
    }

    public void setBatteryProfile(BatteryProfile batteryProfile) {
        this.batteryProfile = batteryProfile;
    }

    public synchronized void setCoolSetpoint(Double coolSetpoint) {
		this.coolSetpoint = coolSetpoint;
	}

    public void setDeadband(Double deadband){ this.deadband = deadband;}

    public synchronized void setFanMode(FanMode fanMode) {
		this.fanMode = fanMode;
	}

    /**
     * Replaces the whole map on each call, so modes absent from the new JSON fall back to their
     * labels; keys that are not FanMode constant names are logged and skipped.
     */
    public synchronized void setFanModeDescriptions(JSONObject json) {

        fanModeDescriptions = new HashMap<>();

        JSONArray fanModeKeys = json.names();

        for (int i = 0; i < fanModeKeys.length(); i++) {
            String fanModeName = fanModeKeys.optString(i);

            try {
                FanMode fanMode = FanMode.valueOf(fanModeName);
                String mappedDesc= json.optString(fanModeName);
                fanModeDescriptions.put( fanMode, mappedDesc );
            }
            catch( IllegalArgumentException e ){
                DebugLog.error( LOG_TAG, "unknown fan mode: " + fanModeName );
            }
        }
    }

	public synchronized void setFirmwareVersion(String firmwareVersion) {
		this.firmwareVersion = firmwareVersion;
	}

	public synchronized void setHeatSetpoint(Double heatSetpoint) {
		this.heatSetpoint = heatSetpoint;
	}

	public synchronized void setHoldMode(HoldMode holdMode) {
		this.holdMode = holdMode;
	}

    public synchronized void setHoldUntil(Date holdUntil ) {
        this.holdUntil = holdUntil;
    }

    public synchronized void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;

        // Reset local json when our ip disappears.
        if (ipAddress == null) {
            // With the stored local message gone, a later revertToStoredJson passes null to
            // updateFromLocal, which leaves the local fields as they are.
            this.jsonFromLocal = null;
        }
    }

    public void setIsScheduleWizzed( boolean isScheduleWizzed ) {
        this.isScheduleWizzed = isScheduleWizzed;
    }

    public synchronized void setIsSmartShift(boolean isSmartShift) {
        this.isSmartShift = isSmartShift;
    }

    public synchronized void setLastConnected( Date lastConnected ) {
        this.lastConnected = lastConnected;
    }

    public synchronized void setLocationId(String locationId) {
		this.locationId = locationId;
	}

	public void setLock(LuxControlLock lock) {
        this.lock = lock;
    }

    /**
     * The model becomes the display name only while no name is set, so a later setModel never
     * replaces a name already present.
     */
    public synchronized void setModel(String model) {
		this.model = model;
		if (name == null || name.length() == 0) {
		    name = model;
        }
	}

	public synchronized void setName(String name) {
		this.name = name;
	}

	public synchronized void setNextDrEvent(DrEvent nextDr) {
		this.nextDr = nextDr;
	}

	public synchronized void setPlatformVersion(String platformVersion) {
        this.platformVersion = platformVersion;
    }

	public void setPowerSource(PowerSource powerSource) {
        this.powerSource = powerSource;
    }

    public synchronized void setRequiresServerAuto(boolean requiresServerAuto) {
        this.requiresServerAuto = requiresServerAuto;
    }


	public void setSchedule(Schedule schedule) {
        this.schedule = schedule;
    }

    public synchronized void setSmartShiftId(Integer smartShiftId) {
		this.smartShiftId = smartShiftId;
	}

	/**
	 * A null array leaves an empty list rather than null, so isSupportedFanMode returns false and
	 * the count is 0. Unknown names are logged and dropped, e.g. three names with one unknown
	 * yield a list of two.
	 */
	public synchronized void setSupportedFanModes( JSONArray values ) {

        supportedFanModes = new ArrayList<FanMode>();

        if ( values != null ) {
            for ( int i = 0; i < values.length(); i++ ) {

                String fanModeName = values.optString( i );

                try {
                    FanMode fanMode = FanMode.valueOf(fanModeName);
                    supportedFanModes.add(fanMode);
                }
                catch (IllegalArgumentException e) {
                    DebugLog.error(LOG_TAG, "unknown fan mode: " + fanModeName);
                }
            }
        }
	}

    /**
     * Keeps the caller's list object itself, so later changes to that list show through here.
     */
    public synchronized void setSupportedFanModes( List<FanMode>  values ) {
        supportedFanModes = values;
    }

	public synchronized void setSupportedThermostatModes(List<ThermostatMode> supportedThermostatModes) {
		this.supportedThermostatModes = supportedThermostatModes;
	}

    public void setSupportsAwayAuto(boolean supportsAwayAuto) {
        this.supportsAwayAuto = supportsAwayAuto;
    }

    public synchronized void setSupportsTimedHold(boolean supportsTimedHold) {
		this.supportsTimedHold = supportsTimedHold;
	}

	public synchronized void setThermostatMode(ThermostatMode thermostatMode) {
		this.thermostatMode = thermostatMode;
	}

	public synchronized void setUUID(String uuid) {
		this.uuid = uuid;
	}

	public synchronized void setVacationEnd(Date vacationEnd) { this.vacationEnd = vacationEnd;}

    @Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("Thermostat");
		builder.append(" [uuid: ");
		builder.append(uuid);
		builder.append(", name: ");
		builder.append(name);
		builder.append(", indoor temp: ");
		builder.append(ambientTemp);
		builder.append(" humidity ");
		builder.append(humidity);
		builder.append("]");
		return builder.toString();
	}

	public synchronized void updateFromEdx( JSONObject edxResponse ) {

        // Gson that uses @Expose annotations to parse the incoming JSON into this instance
        Gson gson = new GsonBuilder().setFieldNamingStrategy(new CustomNamingStrategy())
                .registerTypeAdapter(Date.class, new DateTypeAdapter())
                .registerTypeAdapter(HoldMode.class, new HoldModeTypeAdapter() )
                .registerTypeAdapter(Schedule.class, new ScheduleTypeAdapter() )
                .excludeFieldsWithoutExposeAnnotation()
                .excludeFieldsWithModifiers(Modifier.FINAL)
                .registerTypeAdapter(Thermostat.class, new InstanceCreator<Thermostat>() {
                    @Override
                    public Thermostat createInstance(Type type) {
                        return resetNullFields();
                    }
                })
                .create();

        // Use Gson to process the object that is passed in
        gson.fromJson( edxResponse.toString(), Thermostat.class);

        // At the end, store the EDX JSON message
        this.jsonFromEdx = edxResponse;
	}

    /**
     * Each key is optional: a missing or non-numeric t_cool, t_heat, tmode or fmode leaves that
     * field unchanged. A null message changes no field but still clears the stored local message.
     */
    public synchronized void updateFromLocal( JSONObject localResponse )
    {
        if ( localResponse != null ) {
            try {
                coolSetpoint = localResponse.getDouble("t_cool");
            } catch (JSONException e) {

            }
            try {
                heatSetpoint = localResponse.getDouble("t_heat");
            } catch (JSONException e) {

            }

            // While the thermostat is in AUTO and auto comes from the server, the device's own
            // tmode is skipped, so the AUTO mode set from EDX stays.
            if (thermostatMode != ThermostatMode.AUTO || !requiresServerAuto) {
                try {
                    thermostatMode = thermostatMode.valueOf(localResponse.getInt("tmode"));
                } catch (JSONException e) {
                    DebugLog.debug(LOG_TAG, "tmode unavailable");
                }
            }

            try {
                fanMode = fanMode.valueOf(localResponse.getInt("fmode"));
            } catch (JSONException e) {
                DebugLog.debug(LOG_TAG, "fmode unavailable");
            }

            // optInt gives 0 for a missing or non-numeric "hold", so in this branch the hold mode
            // is always replaced, with whatever HoldMode.getById returns for the value.
            holdMode = HoldMode.getById(localResponse.optInt("hold"));
        }
        this.jsonFromLocal = localResponse;

    }

    @Override
    public int compareTo(Thermostat another) {
        // Orders by the HTML-decoded name in lower case, so "beta" sorts after "Alpha"; unnamed
        // thermostats compare as "".
        return this.getName().toLowerCase().compareTo(another.getName().toLowerCase());
    }

}
