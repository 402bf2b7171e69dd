package c.a.a.n.schedule;

import net.lanlatra.android.model.Period;

public interface ScheduleEditListener {
    /**
     * Shows the time being dragged for the period, on a line of the given width at the given y.
     */
    void showTimeLabel(String time, Period period, int width, int top);
    void hideTimeLabel();
    int getEndOfDayMinutes();
}
