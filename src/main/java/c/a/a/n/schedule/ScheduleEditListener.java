package c.a.a.n.schedule;

import net.lanlatra.android.model.Period;

public interface ScheduleEditListener {
    /**
     * Reports a new time, as hour and minutes, for the period on the given day.
     */
    void onTimeChanged(String dayId, Period period, int hour, int minutes);
    void onDismiss();
    int getEndOfDayMinutes();
}
