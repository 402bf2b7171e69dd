/*
 * Enumerates schedule layouts with the numeric ids stored in the JSON type field. ScheduleSettings
 * uses the type to pick default days, saveTimes groups and the period label.
 */
package net.lanlatra.android.model;

import app.support.DebugLog;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum ScheduleType {
	
	WEEKDAY_WEEKEND(0),
	WEEKDAY_SATURDAY_SUNDAY(1),
	SEVEN_DAY(2),
	ADVANCED(3);
	
	private static final String LOG_TAG = ScheduleType.class.getSimpleName();

	private static Map<Integer, ScheduleType> ids_ = new HashMap<Integer, ScheduleType>();

    static {
    	for (ScheduleType type : EnumSet.allOf(ScheduleType.class)) {
    		ids_.put(type.getId(), type);
        }
    }

    private final int id;
    
    private ScheduleType(int id) {
    	this.id = id;
    }

    public int getId() {
        return id;
    }
    
    /**
     * Looks the id up in the table filled at class load; an unknown id returns null.
     */
    public static ScheduleType valueOf(int schedType)  {
    	ScheduleType ret;

        try {
        	ret = ids_.get(schedType);
        }
        catch (Exception e){
            DebugLog.error(LOG_TAG, schedType + " is unrecognized value for ScheduleType");
            ret = null;
        }

        return ret;
    }

}
