package c.a.a.n.schedule;

import net.lanlatra.android.model.Period;

/**
 * Supplies the drawer offset, the end-of-day minutes and period labels to the schedule axis, and
 * dims the schedule (not editable) while the axis drawer is open.
 */
public interface DayScheduleHost {
    int getScreenWidth();
    int getEndOfDayMinutes();
    String getPeriodLabel(Period period);
    void setScheduleEditable(boolean editable);
}
