/*
 * Lists the four daily schedule periods, each with a numeric id and a default start time in
 * minutes after midnight, e.g. 360 is 6:00 and 1320 is 22:00. ScheduleSettings indexes its per-day
 * lists with these ids, so they must stay 0 to 3 in order.
 */
package net.lanlatra.android.model;

import app.support.DebugLog;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum Period {

    MORNING(0, "Morning", 360),
    DAY(1, "Day", 480),
    EVENING(2, "Evening", 1080),
    NIGHT(3, "Night", 1320);

    private static final String LOG_TAG = Period.class.getSimpleName();

    private static Map<Integer, Period> ids_ = new HashMap<Integer, Period>();

    static {
        for (Period period : EnumSet.allOf(Period.class)) {
            ids_.put(period.getId(), period);
        }
    }

    private final int id;
    private final String label;
    private final int defaultTime;

    private Period(int id, String label, int defaultTime) {
        this.id = id;
        this.label = label;
        this.defaultTime = defaultTime;
    }

    public int getDefaultTime() {
        return defaultTime;
    }

    public int getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }

    /**
     * Looks the id up in the table filled at class load; an unknown id returns null.
     */
    public static Period valueOf(int period) {
        Period ret;

        try {
            ret = ids_.get(period);
        }
        catch (Exception e){
            DebugLog.error(LOG_TAG, period + " is unrecognized value for Period");
            ret = null;
        }

        return ret;
    }

}
