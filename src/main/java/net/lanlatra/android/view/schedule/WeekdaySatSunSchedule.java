/*
 * Edits three day schedules (weekday, bound to Day.MONDAY, then Saturday and Sunday), each with a
 * label and a home checkbox. A tutorial reveals these groups one step at a time. dayViews lists
 * six steps in order, each group's checkbox followed by its schedule. tutorialView indexes that
 * array: advanceTutorial moves it forward and reveals the next views, while refreshView positions
 * the labels and hides every view that belongs to a later step. applyTemps stores the three time
 * lists as slots 0, 1 and 2 of a WEEKDAY_SATURDAY_SUNDAY schedule before the base class runs.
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

public class WeekdaySatSunSchedule extends AbstractSchedule {

    public TextView weekdayLabel;
    public TextView saturdayLabel;
    public TextView sundayLabel;

    public CheckBox weekdayHome;
    public CheckBox saturdayHome;
    public CheckBox sundayHome;

    public DaySchedule weekdaySchedule;
    public DaySchedule saturdaySchedule;
    public DaySchedule sundaySchedule;

    @Override
    public void refreshView() {

        // The weekday label's left margin is set to the axis's measured width so the label starts
        // just past the axis.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)weekdayLabel.getLayoutParams();
        axis.measure(editorLayout.getMeasuredWidth(), editorLayout.getMeasuredHeight());
        params.leftMargin = axis.getMeasuredWidth();
        weekdayLabel.setLayoutParams(params);
        // The weekday and Saturday labels are measured here so their measured widths exist for the
        // centring below.
        weekdayLabel.measure(editorLayout.getMeasuredWidth(), editorLayout.getMeasuredHeight());
        saturdayLabel.measure(editorLayout.getMeasuredWidth(), editorLayout.getMeasuredHeight());
        // availableWidth is the gap from the weekday label's right edge to the Sunday label's left
        // edge, and getLeft comes from the last layout pass. For example, with Sunday's left at
        // 300, axis 40 and weekday 80, the gap is 180; with Saturday 60 wide, its margin is 40 +
        // 80 + (180 - 60) / 2 = 180.
        int availableWidth = sundayLabel.getLeft() -
                (axis.getMeasuredWidth() + weekdayLabel.getMeasuredWidth());
        params = (RelativeLayout.LayoutParams)saturdayLabel.getLayoutParams();
        params.leftMargin = axis.getMeasuredWidth() + weekdayLabel.getMeasuredWidth() +
                // center between weekday and sunday labels
                (availableWidth - saturdayLabel.getMeasuredWidth())/2;
        saturdayLabel.setLayoutParams(params);

        // The weekday schedule is bound to MONDAY, and Saturday and Sunday to their own days.
        bindDay(weekdaySchedule, weekdayHome, Day.MONDAY);
        bindDay(saturdaySchedule, saturdayHome, Day.SATURDAY);
        bindDay(sundaySchedule, sundayHome, Day.SUNDAY);
        if(isTutorial) {
            // Each tutorial branch hides every label, checkbox and schedule that belongs to a
            // later step and resets those hidden schedules to tutorial period 0. This step is the
            // first one, so all three schedules and the Saturday and Sunday groups are hidden.
            if(dayViews[tutorialView]==weekdayHome) {
                    handler.post(new Runnable() { @Override public void run() {
                            showTooltip(weekdayHome, PointerSide.LEFT);
                    }});
                    weekdaySchedule.setVisibility(View.INVISIBLE);
                    weekdaySchedule.setupTutorial(0);
                    saturdayLabel.setVisibility(View.INVISIBLE);
                    saturdayHome.setVisibility(View.INVISIBLE);
                    saturdaySchedule.setVisibility(View.INVISIBLE);
                    saturdaySchedule.setupTutorial(0);
                    sundayLabel.setVisibility(View.INVISIBLE);
                    sundayHome.setVisibility(View.INVISIBLE);
                    sundaySchedule.setVisibility(View.INVISIBLE);
                    sundaySchedule.setupTutorial(0);
            }
            else if(dayViews[tutorialView]==weekdaySchedule) {
                handler.post(new Runnable() { @Override public void run() {
                    weekdaySchedule.showCurrentHint();
                }});
                weekdaySchedule.setupTutorial(tutorialPeriod);
                saturdayLabel.setVisibility(View.INVISIBLE);
                saturdayHome.setVisibility(View.INVISIBLE);
                saturdaySchedule.setVisibility(View.INVISIBLE);
                saturdaySchedule.setupTutorial(0);
                sundayLabel.setVisibility(View.INVISIBLE);
                sundayHome.setVisibility(View.INVISIBLE);
                sundaySchedule.setVisibility(View.INVISIBLE);
                sundaySchedule.setupTutorial(0);
            }
            else if(dayViews[tutorialView]==saturdayHome) {
                handler.post(new Runnable() { @Override public void run() {
                    showTooltip(saturdayHome, PointerSide.LEFT);
                }});
                saturdaySchedule.setVisibility(View.INVISIBLE);
                saturdaySchedule.setupTutorial(0);
                sundayLabel.setVisibility(View.INVISIBLE);
                sundayHome.setVisibility(View.INVISIBLE);
                sundaySchedule.setVisibility(View.INVISIBLE);
                sundaySchedule.setupTutorial(0);
            }
            else if(dayViews[tutorialView]==saturdaySchedule) {
                handler.post(new Runnable() { @Override public void run() {
                    saturdaySchedule.showCurrentHint();
                }});
                saturdaySchedule.setupTutorial(tutorialPeriod);
                sundayLabel.setVisibility(View.INVISIBLE);
                sundayHome.setVisibility(View.INVISIBLE);
                sundaySchedule.setVisibility(View.INVISIBLE);
                sundaySchedule.setupTutorial(0);
            }
            else if(dayViews[tutorialView]==sundayHome) {
                handler.post(new Runnable() { @Override public void run() {
                    showTooltip(sundayHome, PointerSide.LEFT);
                }});
                sundaySchedule.setVisibility(View.INVISIBLE);
                sundaySchedule.setupTutorial(0);
            }
            else if(dayViews[tutorialView]==sundaySchedule) {
                handler.post(new Runnable() { @Override public void run() {
                    sundaySchedule.showCurrentHint();
                }});
                sundaySchedule.setupTutorial(tutorialPeriod);
            }
        }
        super.refreshView();
    }

    @Override
    public void applyTemps() {

        // Slots 0, 1 and 2 correspond to the weekday, Saturday and Sunday schedules.
        saveTimes(weekdaySchedule.getTimes(), ScheduleType.WEEKDAY_SATURDAY_SUNDAY, 0);
        saveTimes(saturdaySchedule.getTimes(), ScheduleType.WEEKDAY_SATURDAY_SUNDAY, 1);
        saveTimes(sundaySchedule.getTimes(), ScheduleType.WEEKDAY_SATURDAY_SUNDAY, 2);
        super.applyTemps();
    }

    @Override
    public void showTutorial() {
        super.showTutorial();
        // Once setup is over, the tooltip points at the Saturday checkbox with RIGHT in portrait
        // and UP otherwise, and the Saturday schedule shows its NIGHT hint.
        if(!isSetup) {
            PointerSide side = getResources().getConfiguration().orientation==Configuration.ORIENTATION_PORTRAIT
                    ? PointerSide.RIGHT
                    : PointerSide.UP;
            showTooltip(saturdayHome, side);
            saturdaySchedule.showHint(Period.NIGHT);
        }
    }

    /**
     * returns false once every tutorial step has been passed
     */
    @Override
    public boolean advanceTutorial() {
        // All six steps are done once tutorialView reaches 6; from then on each call clears the
        // tooltips and returns false.
        if(tutorialView>=dayViews.length) {
            clearTooltips();
            return false;
        }
        // A checkbox step reveals the schedule that follows it and shows that schedule's current
        // hint.
        if(dayViews[tutorialView]==weekdayHome) {
            tutorialView++;
            weekdaySchedule.setVisibility(View.VISIBLE);
            weekdaySchedule.showCurrentHint();
        }
        else if(dayViews[tutorialView]==weekdaySchedule) {
            // Each call moves the weekday schedule to its next period and unhides that period's
            // axis button. MORNING, DAY and EVENING return true and stay on this step; NIGHT, or
            // any other value, falls through to the next step.
            switch(weekdaySchedule.advanceTutorialPeriod()) {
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
                // no break;
            }
            // Once the weekday periods are finished, the Saturday label and checkbox appear with a
            // tooltip pointing RIGHT. The Saturday schedule stays hidden until the Saturday
            // checkbox step is passed.
            tutorialView++;
            showTooltip(saturdayHome, PointerSide.RIGHT);
            saturdayLabel.setVisibility(View.VISIBLE);
            saturdayHome.setVisibility(View.VISIBLE);
        }
        else if(dayViews[tutorialView]==saturdayHome) {
            tutorialView++;
            saturdaySchedule.setVisibility(View.VISIBLE);
            saturdaySchedule.showCurrentHint();
        }
        else if(dayViews[tutorialView]==saturdaySchedule) {
            // The Saturday periods follow the same MORNING, DAY, EVENING, NIGHT sequence as the
            // weekday schedule.
            switch(saturdaySchedule.advanceTutorialPeriod()) {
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
                // no break;
            }
            // After the Saturday periods, the Sunday label and checkbox are revealed in the same
            // way.
            tutorialView++;
            showTooltip(sundayHome, PointerSide.RIGHT);
            sundayLabel.setVisibility(View.VISIBLE);
            sundayHome.setVisibility(View.VISIBLE);
        }
        else if(dayViews[tutorialView]==sundayHome) {
            tutorialView++;
            sundaySchedule.setVisibility(View.VISIBLE);
            sundaySchedule.showCurrentHint();
        }
        else if(dayViews[tutorialView]==sundaySchedule) {
            // Finishing Sunday's periods ends the whole tutorial.
            switch(sundaySchedule.advanceTutorialPeriod()) {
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
                // no break;
            }
            // isTutorial is cleared before showTutorial runs, and tutorialView becomes 6, so the
            // next call returns false. The next button is relabelled "Done".
            isTutorial = false;
            tutorialView++;
            axis.setButtonsEnabled(true);
            showTutorial();
            nextButton.setSelected(true);
            nextButton.setText("Done");
        }
        return true;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.weekday_saturday_sunday_schedule_view);

        weekdayLabel = findViewById(R.id.weekday_label);
        saturdayLabel = findViewById(R.id.saturday_label);
        sundayLabel = findViewById(R.id.sunday_label);
        weekdayHome = findViewById(R.id.weekday_home);
        saturdayHome = findViewById(R.id.saturday_home);
        sundayHome = findViewById(R.id.sunday_home);
        weekdaySchedule = findViewById(R.id.weekday_schedule);
        saturdaySchedule = findViewById(R.id.saturday_schedule);
        sundaySchedule = findViewById(R.id.sunday_schedule);

        // The order of this array must match the branch order in refreshView and advanceTutorial,
        // because tutorialView indexes into it.
        dayViews = new View[] { weekdayHome, weekdaySchedule, saturdayHome, saturdaySchedule, sundayHome, sundaySchedule };
    }

    /* (non-Javadoc)
     * @see net.lanlatra.android.view.schedule.AbstractSchedule#advanceTutorialIfCurrent(android.view.View)
     */
    @Override
    public void advanceTutorialIfCurrent(View v) {
        // The base class handles the view first, and the DAY and EVENING axis buttons are then
        // recomputed across all three schedules.
        super.advanceTutorialIfCurrent(v);
        // A period button is hidden only when all three schedules hide that period.
        axis.setPeriodButtonHidden(weekdaySchedule.isPeriodHidden(Period.DAY) &&
                saturdaySchedule.isPeriodHidden(Period.DAY) &&
                sundaySchedule.isPeriodHidden(Period.DAY), Period.DAY);
        axis.setPeriodButtonHidden(weekdaySchedule.isPeriodHidden(Period.EVENING) &&
                saturdaySchedule.isPeriodHidden(Period.EVENING) &&
                sundaySchedule.isPeriodHidden(Period.EVENING), Period.EVENING);
     }
}
