package c.a.a.n.schedule;

import net.lanlatra.android.model.Period;
import net.lanlatra.android.view.schedule.DaySchedule;

public interface DayScheduleListener {
    /**
     * Receives the tapped period together with the day schedule it belongs to.
     */
    void onPeriodSelected(Period period, DaySchedule daySchedule);
}
