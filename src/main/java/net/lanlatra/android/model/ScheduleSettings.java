/*
 * Keeps one mode's weekly thermostat schedule as a map from each day to a flat list of eight
 * values: the start time in minutes after midnight and the temperature for each of the four
 * periods, in Period id order. Settings come from built-in defaults, from a copy of other
 * settings, or from JSON, and toJson writes the same layout back. getTime and getTemp read slots
 * by Period id, and most other methods build on them: getCurrentPeriod finds where a Calendar
 * falls, setCurrentSetpoint and setTemps rewrite temperatures, saveTimes rewrites start times, and
 * the deadband methods clamp this mode's temperatures against another mode's settings.
 */
package net.lanlatra.android.model;

import app.support.DebugLog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents a thermostat's Schedule settings for a specific type of operation (heating, cooling, etc)
 * 
 */
public class ScheduleSettings {

	private static final String LOG_TAG = ScheduleSettings.class.getSimpleName();

	/**
	 * HEAT or COOL picks the default temperatures and the direction in which deadband clamping
	 * moves a temperature.
	 */
	private ThermostatMode mode;
	private Double awaySetpoint;
	/**
	 * Kept through copies and JSON; no logic in this class reads it.
	 */
	private boolean supportsVariableNumberOfPeriods;
	private ScheduleType type; 
    /**
     * Each list alternates an Integer time and a Double temperature, e.g. the default HEAT weekday
     * is [360, 70.0, 480, 62.0, 1080, 70.0, 1320, 62.0]. The time for Period id n is at index 2n
     * and its temperature at 2n+1.
     */
    private Map<Day, List<Object>> schedule; 
    
    public ScheduleSettings(ThermostatMode mode, ScheduleType scheduleType) {
    	this.mode = mode;
    	// Any mode other than HEAT gets the cooling defaults, here and below.
    	this.awaySetpoint = (mode == ThermostatMode.HEAT) ? 62. : 85. ;
        
    	this.type = scheduleType;
        this.schedule = new HashMap<Day, List<Object>>();
        switch (scheduleType) {
        	case WEEKDAY_WEEKEND:
        	case WEEKDAY_SATURDAY_SUNDAY:
        	
        		// Walks day ids from MONDAY to FRIDAY, so those ids must be consecutive; the
        		// SATURDAY to SUNDAY loop below relies on the same.
        		for (int day = Day.MONDAY.getId(); day <= Day.FRIDAY.getId(); ++day) {
                    List<Object> schedules = new ArrayList<Object>();
                    
                    schedules.add(Period.MORNING.getDefaultTime());
                    schedules.add((mode == ThermostatMode.HEAT) ? 70. : 78.);
                    
                    schedules.add(Period.DAY.getDefaultTime());
                    schedules.add((mode == ThermostatMode.HEAT) ? 62. : 85.);
                    
                    schedules.add(Period.EVENING.getDefaultTime());
                    schedules.add((mode == ThermostatMode.HEAT) ? 70. : 78.);
                    
                    schedules.add(Period.NIGHT.getDefaultTime());
                    schedules.add((mode == ThermostatMode.HEAT) ? 62. : 82.);
                    
        			this.schedule.put(Day.valueOf(day), schedules);
                }
                
                for (int day = Day.SATURDAY.getId(); day <= Day.SUNDAY.getId(); ++day) {
                    List<Object> schedules = new ArrayList<Object>();
                    
                    schedules.add(Period.MORNING.getDefaultTime());
                    schedules.add((mode == ThermostatMode.HEAT) ? 70. : 78.);
                    
                    // The DAY and EVENING slots repeat the NIGHT start and temperature, so their
                    // times are equal and isHome reports these days as home.
                    schedules.add(Period.NIGHT.getDefaultTime());
                    schedules.add((mode == ThermostatMode.HEAT) ? 62. : 82.);
                    
                    schedules.add(Period.NIGHT.getDefaultTime());
                    schedules.add((mode == ThermostatMode.HEAT) ? 62. : 82.);
                    
                    schedules.add(Period.NIGHT.getDefaultTime());
                    schedules.add((mode == ThermostatMode.HEAT) ? 62. : 82.);
                    
                    this.schedule.put(Day.valueOf(day), schedules);
                }
        		
        		break;
        		
        	case SEVEN_DAY:    
        	case ADVANCED:   
        		
        		// Every day gets the weekday four-period pattern.
        		for (Day day : Day.values()) {
                    List<Object> schedules = new ArrayList<Object>();
                    
                    schedules.add(Period.MORNING.getDefaultTime());
                    schedules.add((mode == ThermostatMode.HEAT) ? 70. : 78.);
                    
                    schedules.add(Period.DAY.getDefaultTime());
                    schedules.add((mode == ThermostatMode.HEAT) ? 62. : 85.);
                    
                    schedules.add(Period.EVENING.getDefaultTime());
                    schedules.add((mode == ThermostatMode.HEAT) ? 70. : 78.);
                    
                    schedules.add(Period.NIGHT.getDefaultTime());
                    schedules.add((mode == ThermostatMode.HEAT) ? 62. : 82.);
                    
                    this.schedule.put(day, schedules);
                }
        		break;
        }
    }

	/**
	 * Copies each day list into a new list so edits here leave source unchanged; the entries
	 * themselves are shared.
	 */
	public ScheduleSettings(ThermostatMode mode, ScheduleSettings source) {
		// Mode comes from the argument, not from source, so settings for one mode can seed the
		// other.
		this.mode = mode;
		awaySetpoint = source.awaySetpoint;
		
		schedule = new HashMap<Day, List<Object>>();
		for (Map.Entry<Day, List<Object>> entry : source.schedule.entrySet()) {
			List<Object> objList = new ArrayList<Object>();
			for (Object obj : entry.getValue()) {
				objList.add(obj);
			}
			schedule.put(entry.getKey(), objList);
		}
		
		type = source.type;
		supportsVariableNumberOfPeriods = source.supportsVariableNumberOfPeriods;
    }
    
    /**
     * json must hold a schedule object with an array for every day id, keyed by the id as a
     * decimal string. Each array alternates time and temperature, as toJson writes it.
     */
    public ScheduleSettings(ThermostatMode mode, JSONObject json) {
    	this.mode = mode;
    	// optDouble gives NaN when awayTemp is absent, which toJson later skips.
    	this.awaySetpoint = json.optDouble("awayTemp");
        this.schedule = new HashMap<Day, List<Object>>();
        
        for (Day day : Day.values()) {
        	JSONArray arr = json.optJSONObject("schedule").optJSONArray(Integer.toString(day.getId()));
        	List<Object> scheduleSettingsList = new ArrayList<Object>();
        	// parse json array into list
        	
        	for (int i = 0; i < arr.length(); i++) {
        		// even indices are times, so add as int
        		if (i % 2 == 0) {
        			scheduleSettingsList.add(arr.optInt(i));
        		}
        		else {
        			// odd are temps so add as double
        			scheduleSettingsList.add(arr.optDouble(i));
        		}
        	}
        	
        	this.schedule.put(day, scheduleSettingsList);
        }
        // An unknown type id leaves type null.
        this.type = ScheduleType.valueOf(json.optInt("type"));	
        this.supportsVariableNumberOfPeriods = json.optBoolean("supportsVariableNumberOfPeriods");
    }
    
    /**
     * Returns null when temp needs no change. Heat is capped at otherModeTemp minus deadband,
     * cool is raised to otherModeTemp plus it; e.g. cool at 72 with 70 and 3 becomes 73.
     */
    private Double getAdjustedTempForDeadband(double temp, double otherModeTemp, double deadband) {
    	Double tempAdjusted = null;
    	
		if (mode == ThermostatMode.HEAT) {
			// E.g. heat at 72 against cool 74 with deadband 3: roomGoal is 71, so 71 is returned.
			double roomGoal = otherModeTemp - deadband;
			if (temp > roomGoal) {
				tempAdjusted = roomGoal;
				DebugLog.debug(LOG_TAG, "Decreasing the temp from " + temp + " to " + tempAdjusted + " to avoid deadband violation");
			}
		}
		else if (mode == ThermostatMode.COOL) {
			double roomGoal = otherModeTemp + deadband;
			if (temp < roomGoal) {
				tempAdjusted = roomGoal;
				DebugLog.debug(LOG_TAG, "Increasing the temp from " + temp + " to " + tempAdjusted + " to avoid deadband violation");
			}
		}
    
		// Modes other than HEAT and COOL always return null.
		return tempAdjusted;
    }
             
    public static Day getCurrentPeriodDay(Calendar current) {
    	return Day.fromCalendarDayOfWeek(current.get(Calendar.DAY_OF_WEEK));
    }
    
    /**
     * Returns true only when the away setpoint was changed; the away setpoint must be non-null to
     * unbox.
     */
    public boolean adjustAwayTempForDeadband(double otherModeTemp, double deadband) {
    	Double adjusted = getAdjustedTempForDeadband(this.getAwaySetpoint(), otherModeTemp, deadband);
    	if (adjusted != null) {
    		this.setAwaySetpoint(adjusted);
    		return true;
    	}
    	else {
    		return false;
    	}
    }
    
    public void adjustTempForDeadband(Day day, Period period, double otherModeTemp, double deadband) {
    	Double adjusted = getAdjustedTempForDeadband(this.getTemp(day, period), otherModeTemp, deadband);
    	if (adjusted != null) {
    		this.setTemp(adjusted, day, period);
    	}
    }
    
    /**
     * settings is the other mode's schedule. Each day and period here is clamped against the
     * temperature at the same day and period there, and then the away setpoints are compared the
     * same way. A null settings changes nothing, and both schedules must have four periods on
     * every day.
     */
    public void adjustTempsForDeadband(ScheduleSettings settings, double deadband) {
		if (settings != null) {
			for(Day day : Day.values()) {
				
				for(Period p : Period.values()) {
					this.adjustTempForDeadband(day, p, settings.getTemp(day, p), deadband);
				}
			}
			
			this.adjustAwayTempForDeadband(settings.getAwaySetpoint(), deadband);
		}
    }
    
    public Double getAwaySetpoint() {
        return this.awaySetpoint;
    }

	public Period getCurrentPeriod(Calendar current) {
		// Minutes after midnight, e.g. 19:30 gives 1170. With default weekday times that is at
		// least EVENING's 1080 but below NIGHT's 1320, so EVENING is returned.
		int currentTime = current.get(Calendar.HOUR_OF_DAY)*60 + current.get(Calendar.MINUTE);
		
		Day day = getCurrentPeriodDay(current);
		// Checks start times from latest to earliest, so times must ascend through the day. On a
		// default weekend day DAY and EVENING equal NIGHT at 1320, so noon falls to MORNING.
		if ( currentTime >= this.getTime(day, Period.NIGHT)) {
			return Period.NIGHT;
		}
    	else if ( currentTime >= this.getTime(day, Period.EVENING)) {
    		return Period.EVENING;
    	}
    	else if ( currentTime >= this.getTime(day, Period.DAY)) {
    		return Period.DAY;
    	}
    	else if ( currentTime >= this.getTime(day, Period.MORNING)) {
    		return Period.MORNING;
    	}   
    	else {
    		// before the morning start time, so still in last night's period
    		DebugLog.warn(LOG_TAG, "cant find period, using NIGHT");
    		return Period.NIGHT;
    	}	
	}
	
	/**
	 * Gives the lowercase period label, e.g. "evening"; only ADVANCED schedules prefix it with the
	 * current day's label and a space.
	 */
	public String getCurrentSchedulePeriodString(Calendar current) {
		ScheduleType schedType = this.getType();
		Day curDay = getCurrentPeriodDay(current);
		String curPeriodStr = this.getCurrentPeriod(current).getLabel().toLowerCase();
		
		switch(schedType) {
			
			case WEEKDAY_WEEKEND: 
			case WEEKDAY_SATURDAY_SUNDAY:
			case SEVEN_DAY: 		  
				break;
			case ADVANCED: 
				curPeriodStr = curDay.getLabel() + " " +  curPeriodStr;
                break;
			default:
				return "";
		}
		
		return curPeriodStr;
	}
	
	/**
	 * Reports the intended change without modifying the schedule. Every value is a string, e.g. an
	 * old setpoint of 70.0 becomes "70.0", and mode is echoed from the argument rather than taken
	 * from this.mode.
	 */
	public Map<String,String> getProposedScheduleChange(double newSetpoint, Calendar current, ThermostatMode mode) {
		Map<String,String> output = new HashMap<String, String>();  
		Day currentDay = getCurrentPeriodDay(current);
		Period currentPeriod = getCurrentPeriod(current);
		double currentPeriodSetPoint = getTemp(currentDay, currentPeriod);
		
		output.put("currentDay", currentDay + "");
		output.put("currentPeriod", currentPeriod + "");
		output.put("scheduleType", type + "");
		output.put("newSetpoint", newSetpoint + "");
		output.put("oldSetpoint", currentPeriodSetPoint + "");
		output.put("mode", mode + "");
		
		return output;
	}
		
    /**
     * EVENING has id 2, so its temperature sits at index 5; the slot must hold a Double or the
     * cast fails.
     */
    public double getTemp(Day day, Period p) {
        return (Double) this.schedule.get(day).get(p.getId()*2 + 1);
    }

    /**
     * EVENING's time sits at index 4 and must be an Integer.
     */
    public int getTime(Day day, Period p) {
        return (Integer) this.schedule.get(day).get(p.getId()*2);
    }
    
    public ScheduleType getType() {
        return this.type;
    }
    
    /**
     * Default weekdays give false (480 against 1080); default weekend days give true, since both
     * times are 1320.
     */
    public boolean isHome(Day day) {
    	// only valid if schedule is simple
    	if (this.type == ScheduleType.ADVANCED) {
    		return false;
    	}
    	
    	// if day start time == evening start time then house is home
    	return this.getTime(day, Period.DAY) == this.getTime(day, Period.EVENING);
    }
    
    
    /**
     * True only when every day has exactly eight entries, the four time-temperature pairs the
     * index-based accessors rely on.
     */
    public boolean isSupported() {
     	for (Day day : Day.values()) {
    		if (this.schedule.get(day).size() != 8) 
    			return false;
     	}
     	return true;
    }
  
    /**
     * dayOrGroup selects a group for grouped types or a day id for others; times are read by
     * Period id, so it needs four entries.
     */
    public void saveTimes(List<Integer> times, ScheduleType scheduleType, int dayOrGroup) {
    	Day startDay;
    	Day endDay;
    	
    	switch (scheduleType) {
	    	case WEEKDAY_WEEKEND:
	    		// Any group other than 0 selects the weekend.
	    		if (dayOrGroup == 0) {
	    			startDay = Day.MONDAY;
	    			endDay = Day.FRIDAY;
	    		}
	    		else {
	    			startDay = Day.SATURDAY;
	    			endDay = Day.SUNDAY;
	    		}
	    		break;
	    	case WEEKDAY_SATURDAY_SUNDAY:
	    		// 0 is weekdays, 1 is Saturday, and any other value is Sunday.
	    		if (dayOrGroup == 0) {
	    			startDay = Day.MONDAY;
	    			endDay = Day.FRIDAY;
	    		}
	    		else if (dayOrGroup == 1) {
	    			startDay = endDay = Day.SATURDAY;
	    		}
	    		else {
	    			startDay = endDay = Day.SUNDAY;
	    		}
	    		break;
	    	// SEVEN_DAY ignores dayOrGroup and writes every day.
	    	case SEVEN_DAY: 		    		startDay = Day.MONDAY;
		    									endDay = Day.SUNDAY;
	    										break;
	    	// ADVANCED and any other type treat dayOrGroup as a single Day id.
	    	default:						    startDay = endDay = Day.valueOf(dayOrGroup); 
    									    	break;
        }
    	
    	int iterStart = startDay.getId();
    	int iterEnd = endDay.getId();

    	// Copies the same four start times to each day in the id range; temperatures are
    	// untouched.
    	for (int day = iterStart; day <= iterEnd; ++day) {
    		this.setTime(times.get(Period.MORNING.getId()), Day.valueOf(day), Period.MORNING);
	    	this.setTime(times.get(Period.DAY.getId()), Day.valueOf(day), Period.DAY);
	    	this.setTime(times.get(Period.EVENING.getId()), Day.valueOf(day), Period.EVENING);
	    	this.setTime(times.get(Period.NIGHT.getId()), Day.valueOf(day), Period.NIGHT);
    	}
    }
    
    public void setAwaySetpoint(Double setpoint) {
        this.awaySetpoint = setpoint;
    }
    
    /**
     * Finds the period from today's times. For simple types it then applies the temperature across
     * all days: on home days NIGHT updates DAY, EVENING and NIGHT, MORNING updates MORNING, and
     * DAY or EVENING changes nothing, while other days get the current period's slot. E.g.
     * weekday-weekend defaults on a Tuesday at 19:30 set EVENING on Monday to Friday and leave the
     * weekend alone. ADVANCED changes only today's current period.
     */
    public void setCurrentSetpoint(double temp, Calendar current) {   	
    	Day day = getCurrentPeriodDay(current);
    	Period curPeriod = getCurrentPeriod(current);
    	
    	DebugLog.debug(LOG_TAG,"updating current day: " + day + " current period: " + curPeriod + " type: " + type);
    	
		switch(type) {
			case WEEKDAY_WEEKEND: 		       
			case WEEKDAY_SATURDAY_SUNDAY:  
			case SEVEN_DAY: 		  for (Day d : Day.values()) {
					
										if (isHome(d)) {
											DebugLog.debug(LOG_TAG, d + " " + this.getTime(d, Period.DAY) + " " + this.getTime(d, Period.EVENING) + " " +  this.getTime(d, Period.NIGHT));
										 
											// update day, evening and night temps
											if (curPeriod == Period.NIGHT) {
												this.setTemp(temp, d, Period.DAY);
												this.setTemp(temp, d, Period.EVENING);
												this.setTemp(temp, d, Period.NIGHT);
											}
											// update current period temp
											else if (curPeriod == Period.MORNING) {
												this.setTemp(temp, d, Period.MORNING);
											}
										}
										else {
											this.setTemp(temp, d, curPeriod);
										}
									}
									
									break;
			case ADVANCED: 			this.setTemp(temp, day, curPeriod);
                			        break;
			default:
				break;
		}
    }
    
    public void setSupportsVariableNumberOfPeriods(boolean supportsVariableNumberOfPeriods) {
		this.supportsVariableNumberOfPeriods = supportsVariableNumberOfPeriods;
	}

	/**
	 * Autoboxes the temperature to a Double, the type getTemp casts to.
	 */
	public void setTemp(double temp, Day day, Period p) {
        this.schedule.get(day).set(p.getId()*2 + 1, temp);
    }
    
    /**
     * temps needs at least five entries: indices 0 to 3 by Period id and 4 for away. Every
     * schedule type, ADVANCED included, uses the DAY-equals-EVENING test, and such days take the
     * NIGHT value for DAY, EVENING and NIGHT. E.g. {70, 62, 70, 62, 60} gives a default weekend
     * day 70, 62, 62, 62.
     */
    public void setTemps(double[] temps) {
			for (Day day : Day.values()) {
				 if (this.getTime(day, Period.DAY) == this.getTime(day, Period.EVENING)) {
					 // home logic
					 this.setTemp(temps[Period.MORNING.getId()], day, Period.MORNING);
					 this.setTemp(temps[Period.NIGHT.getId()], day, Period.DAY);
					 this.setTemp(temps[Period.NIGHT.getId()], day, Period.EVENING);
					 this.setTemp(temps[Period.NIGHT.getId()], day, Period.NIGHT);
				 }
				 else {
					 // away logic
					 this.setTemp(temps[Period.MORNING.getId()], day, Period.MORNING);
					 this.setTemp(temps[Period.DAY.getId()], day, Period.DAY);
					 this.setTemp(temps[Period.EVENING.getId()], day, Period.EVENING);
					 this.setTemp(temps[Period.NIGHT.getId()], day, Period.NIGHT);
				 }
			}
			// always set away to 5th element in array
			this.awaySetpoint = temps[4];
	   }
    
    /**
     * Autoboxes the time to an Integer, the type getTime casts to.
     */
    public void setTime(int time, Day day, Period p) {
        this.schedule.get(day).set(p.getId()*2, time);
    }
    
    public void setType(ScheduleType type) {
        this.type = type;
    }

    public boolean supportsVariableNumberOfPeriods() {
        return this.supportsVariableNumberOfPeriods;
    }

    /**
     * Writes the layout the JSON constructor reads: awayTemp, a schedule object keyed by day id,
     * the type id and the variable-periods flag. awaySetpoint and type must be non-null. A
     * JSONException is logged and the partly filled object is returned.
     */
    public JSONObject toJson() {
    	JSONObject json = new JSONObject();
		try {
			// Settings read without an away temperature hold NaN, which JSON can't carry.
			if (!this.awaySetpoint.isNaN()) {
				json.put("awayTemp", this.awaySetpoint);
			}
	
	        JSONObject jsonSchedule = new JSONObject();
	        for (Day day : Day.values()) {
	        	// Values in this map are in the following form - e.g. <MORNING_TIME><MORNING_TEMP><DAY_TIME><DAY_TEMP><EVENING_TIME><EVENING_TEMP><NIGHT_TIME><NIGHT_TEMP>
	        	JSONArray jsonSchedArr = new JSONArray();
	            for (Object settingObj : this.schedule.get(day)) {
	            	// time values are Integer objects, temp values are Double objects
	            	jsonSchedArr.put(settingObj);
	            }
	            jsonSchedule.put(Integer.toString(day.getId()), jsonSchedArr);
	        }
	        
	        json.put("schedule", jsonSchedule);
	        
	        json.put("type", this.type.getId());
	        
	        json.put("supportsVariableNumberOfPeriods", this.supportsVariableNumberOfPeriods);
		}
		catch (JSONException e) {
			DebugLog.errorWithThrowable(LOG_TAG, "error converting schedule settings to json", e);
		}
        return json;
    }
       
    @Override
	public String toString() {
		return "ScheduleSettings [Schedule: " + this.schedule + ", awayTemp: " + this.awaySetpoint + ", type: " + this.type +", variablePeriods: " + this.supportsVariableNumberOfPeriods + "]";
	}
}
