package c.a.a.n.schedule;

import app.popup.TutorialBubble;

/**
 * Gives day schedule views their x offset, the tutorial step and the tooltip container.
 */
public interface ScheduleState {
    int getScheduleOffsetX();
    boolean advanceTutorial();
    int getContainerWidth();
    int getContainerHeight();

    void addTooltip(TutorialBubble popup);
    void clearTooltips();
}
