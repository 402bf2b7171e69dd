package c.a.a.n.schedule;

import net.lanlatra.android.model.Period;
import net.lanlatra.android.view.schedule.DaySchedule;

public interface DayScheduleListener {
    /**
     * Receives the changed period together with the whole new schedule for that day.
     */
    void onScheduleChanged(Period period, DaySchedule newSchedule);
}
