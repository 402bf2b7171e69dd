package c.a.a.n.schedule;

import app.popup.TutorialBubble;

/**
 * Gives schedule views the current setpoint, heat or cool mode and temperature limits.
 */
public interface ScheduleState {
    int getSetpoint();
    boolean isHeating();
    int getMinTemp();
    int getMaxTemp();

    void setPeriodSettings(TutorialBubble popup);
    void refresh();
}
