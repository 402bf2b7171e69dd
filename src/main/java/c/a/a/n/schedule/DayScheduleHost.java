package c.a.a.n.schedule;

import net.lanlatra.android.model.Period;

/**
 * Supplies the drawer offset, the end-of-day minutes, period labels and the overlay to the
 * schedule axis.
 */
public interface DayScheduleHost {
    int getScreenWidth();
    int getEndOfDayMinutes();
    String getPeriodLabel(Period period);
    void setOverlayVisible(boolean editable);
}
