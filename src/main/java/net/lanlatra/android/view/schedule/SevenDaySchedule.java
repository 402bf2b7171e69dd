/*
 * Edits one day schedule, bound to Day.MONDAY, together with its home checkbox, and walks the user
 * through a tutorial over those two views. dayViews holds the tutorial steps in order: the
 * checkbox first, then the schedule. tutorialView indexes that array, advanceTutorial moves it
 * forward, and refreshView redraws the views to match the current step. applyTemps stores the
 * schedule's times as slot 0 of a SEVEN_DAY schedule and then lets the base class continue.
 */
package net.lanlatra.android.view.schedule;

import RadioThermostat.com.R;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;

import app.popup.TutorialBubble.PointerSide;

import net.lanlatra.android.model.Day;
import net.lanlatra.android.model.Period;
import net.lanlatra.android.model.ScheduleType;

public class SevenDaySchedule extends AbstractSchedule {

    public CheckBox homeCheckBox;
    public DaySchedule daySchedule;

    @Override
    public void refreshView() {

        bindDay(daySchedule, homeCheckBox, Day.MONDAY);

        if(isTutorial) {
            // On the checkbox step the schedule is hidden and reset to tutorial period 0. The
            // tooltip is posted to the handler so it runs later rather than inside this refresh.
            if(dayViews[tutorialView]==homeCheckBox) {
                handler.post(new Runnable() { @Override public void run() {
                    showTooltip(homeCheckBox, PointerSide.LEFT);
                }});
                daySchedule.setVisibility(View.INVISIBLE);
                daySchedule.setupTutorial(0);
            }
            else {
                handler.post(new Runnable() { @Override public void run() {
                    daySchedule.showCurrentHint();
                }});
                // On the schedule step, tutorialPeriod restores the period the tutorial had
                // reached, so a refresh does not restart the walkthrough.
                daySchedule.setupTutorial(tutorialPeriod);
            }
        }
        super.refreshView();
    }

    @Override
    public void applyTemps() {

        // Slot 0 is the only slot this layout fills.
        saveTimes(daySchedule.getTimes(), ScheduleType.SEVEN_DAY, 0);
        super.applyTemps();
    }

    @Override
    public void showTutorial() {
        super.showTutorial();
        // Once setup is over, the tooltip points at the checkbox with RIGHT in portrait and UP in
        // any other orientation, and the NIGHT hint is shown.
        if(!isSetup) {
            PointerSide side = getResources().getConfiguration().orientation==Configuration.ORIENTATION_PORTRAIT
                    ? PointerSide.RIGHT
                    : PointerSide.UP;
            showTooltip(homeCheckBox, side);
            daySchedule.showHint(Period.NIGHT);
        }
    }

    /**
     * returns false once every tutorial step has been passed
     */
    @Override
    public boolean advanceTutorial() {
        // Both steps are done once tutorialView reaches 2; from then on each call clears the
        // tooltips and returns false.
        if(tutorialView>=dayViews.length) {
            clearTooltips();
            return false;
        }
        // Leaving the checkbox step reveals the schedule and shows its hint.
        if(dayViews[tutorialView]==homeCheckBox) {
            tutorialView++;
            daySchedule.setVisibility(View.VISIBLE);
            daySchedule.showCurrentHint();
        }
        else if(dayViews[tutorialView]==daySchedule) {
            // Each call moves the schedule to its next period and unhides that period's axis
            // button. MORNING, DAY and EVENING return true and stay on this step. NIGHT, or any
            // other value, falls through and ends the tutorial.
            switch(daySchedule.advanceTutorialPeriod()) {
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
            // isTutorial is cleared before showTutorial runs, and tutorialView becomes 2, so the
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
        setContentView(R.layout.seven_day_schedule_view);

        homeCheckBox = findViewById(R.id.home);
        daySchedule = findViewById(R.id.schedule);
        // The order of this array sets the order of the tutorial steps used by refreshView and
        // advanceTutorial.
        dayViews = new View[] { homeCheckBox, daySchedule };
    }

    @Override
    public void advanceTutorialIfCurrent(View v) {
        // The base class handles the view first, and the axis buttons are then synced with the
        // schedule's hidden periods.
        super.advanceTutorialIfCurrent(v);
        // DAY and EVENING buttons are hidden while the schedule hides those periods.
        axis.setPeriodButtonHidden(daySchedule.isPeriodHidden(Period.DAY), Period.DAY);
        axis.setPeriodButtonHidden(daySchedule.isPeriodHidden(Period.EVENING), Period.EVENING) ;
    }
}
