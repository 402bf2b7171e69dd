/*
 * Edits a two-row schedule, one row of periods for weekdays and one for weekends, on top of the
 * AbstractSchedule editor, and steps a tutorial through the rows. onCreate gathers the row views
 * into dayViews in the fixed order weekday home, weekday schedule, weekend home, weekend schedule,
 * and the shared tutorialView index walks that order. refreshView lays out the labels, binds each
 * row and, while the tutorial runs, hides the rows it has not reached yet. advanceTutorial moves
 * the index forward and reveals those rows in turn. applyTemps writes the weekday row as slot 0
 * and the weekend row as slot 1 before the superclass applies them.
 */
package net.lanlatra.android.view.schedule;

import RadioThermostat.com.R;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.popup.TutorialBubble.PointerSide;

import net.lanlatra.android.model.Day;
import net.lanlatra.android.model.Period;
import net.lanlatra.android.model.ScheduleType;

public class WeekdayWeekendSchedule extends AbstractSchedule {

    public TextView weekdayLabel;
    public TextView weekendLabel;
    public CheckBox weekdayHome;
    public CheckBox weekendHome;
    public DaySchedule weekdaySchedule;
    public DaySchedule weekendSchedule;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.weekday_weekend_schedule_view);

        weekdayLabel = findViewById(R.id.weekday_label);
        weekendLabel = findViewById(R.id.weekend_label);

        weekdayHome = findViewById(R.id.weekday_home);
        weekendHome = findViewById(R.id.weekend_home);

        weekdaySchedule = findViewById(R.id.weekday_schedule);
        weekendSchedule = findViewById(R.id.weekend_schedule);

        // The order of this array is the tutorial order, because refreshView and advanceTutorial
        // both compare dayViews[tutorialView] against these fields. Reordering the array reorders
        // the tutorial.
        dayViews = new View[]{
                weekdayHome,
                weekdaySchedule,
                weekendHome,
                weekendSchedule,
        };
    }

    @Override
    public void refreshView() {
        RelativeLayout.LayoutParams labelParams = (RelativeLayout.LayoutParams) weekdayLabel.getLayoutParams();

        // The axis is measured against the editor's measured size so that its width is known
        // before the label margin is computed from it.
        axis.measure(editorLayout.getMeasuredWidth(), editorLayout.getMeasuredHeight());

        // The label margin is the axis width plus 20dp converted to pixels. For example, an axis
        // 100px wide at density 2.0 gives 100 + 40 = 140px.
        int left = axis.getMeasuredWidth() + (int) (getResources().getDisplayMetrics().density * 20.0F);

        labelParams.leftMargin = left;

        weekdayLabel.setLayoutParams(labelParams);

        // Monday's data fills the weekday row and Saturday's data fills the weekend row.
        bindDay(weekdaySchedule, weekdayHome, Day.MONDAY);
        bindDay(weekendSchedule, weekendHome, Day.SATURDAY);

        // Each tutorial branch hides whatever the tutorial has not reached yet, so a refresh in
        // the middle of the tutorial keeps later rows out of sight. The tooltip or hint is queued
        // on handler instead of being shown inline.
        if (isTutorial && dayViews[tutorialView] == weekdayHome) {

            handler.post(new Runnable() {
                @Override
                public void run() {
                    showTooltip(weekdayHome, PointerSide.LEFT);
                }
            });

            weekdaySchedule.setVisibility(View.INVISIBLE);
            weekdaySchedule.setupTutorial(0);

            weekendLabel.setVisibility(View.INVISIBLE);
            weekendHome.setVisibility(View.INVISIBLE);
            weekendSchedule.setVisibility(View.INVISIBLE);

            weekendSchedule.setupTutorial(0);
        } else if (isTutorial && dayViews[tutorialView] == weekdaySchedule) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    weekdaySchedule.showCurrentHint();
                }
            });

            // Restores the weekday row to the period the tutorial had reached, which is held in
            // tutorialPeriod.
            weekdaySchedule.setupTutorial(tutorialPeriod);

            weekendLabel.setVisibility(View.INVISIBLE);
            weekendHome.setVisibility(View.INVISIBLE);
            weekendSchedule.setVisibility(View.INVISIBLE);

            weekendSchedule.setupTutorial(0);
        } else if (isTutorial && dayViews[tutorialView] == weekendHome) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    showTooltip(weekendHome, PointerSide.LEFT);
                }
            });

            weekendSchedule.setVisibility(View.INVISIBLE);
            weekendSchedule.setupTutorial(0);
        } else if (isTutorial && dayViews[tutorialView] == weekendSchedule) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    weekendSchedule.showCurrentHint();
                }
            });

            weekendSchedule.setupTutorial(tutorialPeriod);
        }

        super.refreshView();
    }

    @Override
    public void applyTemps() {
        // Both rows are saved under the WEEKDAY_WEEKEND type, the weekday times in slot 0 and the
        // weekend times in slot 1, before the superclass's applyTemps runs.
        saveTimes(weekdaySchedule.getTimes(), ScheduleType.WEEKDAY_WEEKEND, 0);
        saveTimes(weekendSchedule.getTimes(), ScheduleType.WEEKDAY_WEEKEND, 1);
        super.applyTemps();
    }

    @Override
    public void showTutorial() {
        super.showTutorial();

        if (!isSetup) {
            // The tooltip points up in portrait and left in landscape.
            PointerSide side = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? PointerSide.UP : PointerSide.LEFT;
            showTooltip(weekdayHome, side);

            weekendSchedule.showHint(Period.NIGHT);

        }
    }

    @Override
    public boolean advanceTutorial() {
        // Once every entry in dayViews has been visited, the tutorial clears its tooltips and
        // returns false.
        if (tutorialView >= dayViews.length) {
            clearTooltips();
            return false;
        }

        if (dayViews[tutorialView] == weekdayHome) {
            tutorialView++;

            weekdaySchedule.setVisibility(View.VISIBLE);
            weekdaySchedule.showCurrentHint();

            return true;
        } else if (dayViews[tutorialView] == weekdaySchedule) {

            // Each call moves this row's tutorial on by one period and returns the period reached.
            // Morning, day and evening reveal that period's axis button and keep the tutorial on
            // this row. Night reveals the last button and falls through, moving the tutorial on to
            // the weekend entries.
            switch (weekdaySchedule.advanceTutorialPeriod()) {
                case MORNING:
                    axis.setPeriodButtonHidden(false, Period.MORNING);
                    return true;
                case DAY:
                    axis.setPeriodButtonHidden(false, Period.DAY);
                    return true;
                case EVENING:
                    axis.setPeriodButtonHidden(false, Period.EVENING);
                    return true;
                case NIGHT:
                    axis.setPeriodButtonHidden(false, Period.NIGHT);
                    break;
            }

            tutorialView++;

            showTooltip(weekendHome, PointerSide.RIGHT);

            weekendLabel.setVisibility(View.VISIBLE);
            weekendHome.setVisibility(View.VISIBLE);

            return true;
        } else if (dayViews[tutorialView] == weekendHome) {
            tutorialView++;

            weekendSchedule.setVisibility(View.VISIBLE);
            weekendSchedule.showCurrentHint();

            return true;
        } else if (dayViews[tutorialView] == weekendSchedule) {

            // This follows the same period walk as the weekday row, but reaching night ends the
            // tutorial instead of moving to another row.
            switch (weekendSchedule.advanceTutorialPeriod()) {
                case MORNING:
                    axis.setPeriodButtonHidden(false, Period.MORNING);
                    return true;
                case DAY:
                    axis.setPeriodButtonHidden(false, Period.DAY);
                    return true;
                case EVENING:
                    axis.setPeriodButtonHidden(false, Period.EVENING);
                    return true;
                case NIGHT:
                    axis.setPeriodButtonHidden(false, Period.NIGHT);
                    break;
            }

            // Clearing isTutorial and raising tutorialView to dayViews.length sends the next
            // advanceTutorial call into the early exit, which returns false.
            isTutorial = false;
            tutorialView++;
            axis.setButtonsEnabled(true);

            showTutorial();

            nextButton.setSelected(true);
            nextButton.setText("Done");

            return true;
        }


        // Reached only when the current entry matches none of the four row views.
        return true;
    }

    @Override
    public void advanceTutorialIfCurrent(View childView) {
        // A day or evening button is hidden only while both rows hide that period.
        super.advanceTutorialIfCurrent(childView);

        // Check to see if day / evening buttons should be visible
        axis.setPeriodButtonHidden(weekdaySchedule.isPeriodHidden(Period.DAY) && weekendSchedule.isPeriodHidden(Period.DAY), Period.DAY);
        axis.setPeriodButtonHidden(weekdaySchedule.isPeriodHidden(Period.EVENING) && weekendSchedule.isPeriodHidden(Period.EVENING), Period.EVENING);
    }

}
