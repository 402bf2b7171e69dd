package c.a.a.n.schedule;

import net.lanlatra.android.model.Period;

/**
 * Supplies the day's start and end in minutes, period labels and edit mode to the day schedule
 * view.
 */
public interface DayScheduleHost {
    int getStartOfDayMinutes();
    int getEndOfDayMinutes();
    String getLabel(Period period);
    void setEditable(boolean editable);
}
