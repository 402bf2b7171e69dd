/*
 * Edits a weekly thermostat schedule in which each day from Monday to Sunday has its own four
 * period times and temperatures. The days are laid out as seven columns in a horizontal scroller
 * beside a shared temperature axis. refreshView copies the current mode's settings into every
 * column. Selecting a period loads that day's temperatures into the axis, and setScheduleEditable
 * writes the axis values back and redraws the affected columns. onNextClicked saves every column
 * through applyTemps, then either reopens this screen for cooling or moves on to the away screen.
 * A one-column tutorial, swipes and arrow buttons page through the days one column at a time.
 */
package net.lanlatra.android.view.schedule;

import RadioThermostat.com.R;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.RelativeLayout;

import app.support.DebugLog;
import app.popup.TutorialBubble;
import c.a.a.n.schedule.DayScheduleListener;

import java.util.ArrayList;
import java.util.List;

import net.lanlatra.android.model.Day;
import net.lanlatra.android.model.Period;
import net.lanlatra.android.model.ScheduleSettings;
import net.lanlatra.android.model.ScheduleType;
import net.lanlatra.android.model.ThermostatMode;
import net.lanlatra.android.view.BaseActivity;

public class AdvancedSchedule extends AbstractSchedule implements DayScheduleListener
{
    public static final String TAG = AdvancedSchedule.class.getSimpleName();

    /**
     * The scroller's left margin is set to the axis width in setupScreen, and getScheduleOffsetX
     * uses its scroll offset to turn column positions into container positions.
     */
    public HorizontalScrollView scrollView;
    /**
     * Holds the seven day columns; its measured width divided by 7 is the width of one day, which
     * is the step both scroll methods use.
     */
    public RelativeLayout schedulesLayout;
    /**
     * The arrows are shown and hidden by scrollToNextDay, scrollToPreviousDay, switchMode and the
     * tutorial, to mark whether more days lie on that side.
     */
    public Button leftArrow;
    public Button rightArrow;

    public DaySchedule mondaySchedule;
    public DaySchedule tuesdaySchedule;
    public DaySchedule wednesdaySchedule;
    public DaySchedule thursdaySchedule;
    public DaySchedule fridaySchedule;
    public DaySchedule saturdaySchedule;
    public DaySchedule sundaySchedule;
    /**
     * The column whose period was last selected. getCurrentDay maps it to a Day by identity, and
     * setScheduleEditable writes its temps, so onPeriodSelected must set it before any edit.
     */
    public DaySchedule currentSchedule;

    /**
     * Receives every touch in dispatchTouchEvent, and touches no child consumed in onTouchEvent;
     * its SwipeListener turns horizontal flings into day scrolling.
     */
    public GestureDetector gestureDetector;

    @Override
    public boolean setupScreen() {
        if(!super.setupScreen())
            return false;

        // Place the scroll view to the right of the axis
        RelativeLayout.LayoutParams scrollViewParams =
                (RelativeLayout.LayoutParams) scrollView.getLayoutParams();
        // The axis is measured against the editor layout's size first, so its measured width is
        // current when it is used as the margin; the scroller then starts where the axis ends.
        axis.measure(editorLayout.getMeasuredWidth(), editorLayout.getMeasuredHeight());
        scrollViewParams.leftMargin = axis.getMeasuredWidth();
        scrollView.setLayoutParams(scrollViewParams);

        return true;
    }

    @Override
    public void advanceTutorialIfCurrent(View tutorialView) {
        DebugLog.debug(TAG, "ignoring, doesn't apply to AdvancedSchedule");
    }

    @Override
    public void onNextClicked() {
        // Tooltips from any earlier step are removed before the next step adds its own.
        clearTooltips();

        // advanceTutorial returns true while it handled a tutorial step, which ends this click;
        // once it returns false, the click falls through to saving.
        if(this.isTutorial) {
            // Continue current tutorial step
            if(advanceTutorial())
                return;
        }

        axis.closeDrawer();

        // Every column's times are written into the settings before any navigation, so the cool
        // copy and the next screen both see the edited week.
        applyTemps();
        // The cooling pass is offered only when the current mode is not COOL and the thermostat
        // supports COOL; otherwise the away screen opens.
        if(mode != ThermostatMode.COOL && thermostat.isSupportedThermostatMode(ThermostatMode.COOL)) {
            if(thermostat.isCarrier()) {
                // Carrier thermostats copy the heat settings to cool without asking
                copyHeatSettingsToCool();
                startSetupActivity();
            } else {
                // Ask whether the heat schedule times should be used for cooling
                showDialogIfVisible(1000);
            }
        } else {
            // The away screen gets the thermostat id and the schedule type as an enum ordinal,
            // which applyTemps has just set to ADVANCED.
            Intent intent = new Intent(this, ScheduleAwayView.class);
            intent.putExtra("uuid", thermostatUuid);
            intent.putExtra("type", scheduleSettings.getType().ordinal());
            startActivityForResult(intent, 0);
            overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
        }
    }

    @Override
    public void refreshView()
    {
        // All seven columns are bound from the current mode's settings. Each one also needs the
        // previous day's night temp, which populateDaySchedule reads straight from the settings,
        // so the columns can be bound in any order.
        populateDaySchedule(mondaySchedule, Day.MONDAY);
        populateDaySchedule(tuesdaySchedule, Day.TUESDAY);
        populateDaySchedule(wednesdaySchedule, Day.WEDNESDAY);
        populateDaySchedule(thursdaySchedule, Day.THURSDAY);
        populateDaySchedule(fridaySchedule, Day.FRIDAY);
        populateDaySchedule(saturdaySchedule, Day.SATURDAY);
        populateDaySchedule(sundaySchedule, Day.SUNDAY);

        // The axis buttons start hidden here; setScheduleEditable(false) shows them and
        // setScheduleEditable(true) hides them again.
        axis.setAllButtonsHidden(true);
        axis.hideAtHomeLabel();

        if(isTutorial)
        {
            // The hint is posted to the handler so it runs after the current message finishes, not
            // in the middle of this refresh.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    mondaySchedule.showCurrentHint();
                }});
            // The Monday column starts at the inherited tutorialPeriod; advanceTutorial then steps
            // it through the periods until NIGHT.
            mondaySchedule.setupTutorial(tutorialPeriod);

            // Only show the Monday schedule during the tutorial
            tuesdaySchedule.setVisibility(View.INVISIBLE);
            wednesdaySchedule.setVisibility(View.INVISIBLE);
            thursdaySchedule.setVisibility(View.INVISIBLE);
            fridaySchedule.setVisibility(View.INVISIBLE);
            saturdaySchedule.setVisibility(View.INVISIBLE);
            sundaySchedule.setVisibility(View.INVISIBLE);

            // With the other days hidden there is nothing to scroll to, so the right arrow is
            // hidden too; advanceTutorial restores it.
            rightArrow.setVisibility(View.INVISIBLE);
        }

        // Arrow artwork follows the mode: heat artwork for HEAT, cool artwork for any other mode.
        leftArrow.setBackgroundDrawable(getResources().getDrawable(mode == ThermostatMode.HEAT ?
                R.drawable.btn_left_arrow_heat : R.drawable.btn_left_arrow_cool));
        rightArrow.setBackgroundDrawable(getResources().getDrawable(mode == ThermostatMode.HEAT ?
                R.drawable.btn_right_arrow_heat : R.drawable.btn_right_arrow_cool));
        // The superclass refresh runs last, after every column is bound.
        super.refreshView();
    }

    @Override
    public void applyTemps()
    {
        // Both modes are marked ADVANCED, so the heat and cool settings carry the same type after
        // this save.
        scheduleSettings.setType(ScheduleType.ADVANCED);

        ThermostatMode otherMode = mode == ThermostatMode.HEAT ? ThermostatMode.COOL : ThermostatMode.HEAT;
        ScheduleSettings otherSchedule = session.schedule.getScheduleSettings(otherMode);
        otherSchedule.setType(ScheduleType.ADVANCED);

        // Times go through saveTimes once per day, always in Monday-to-Sunday order.
        saveTimes(mondaySchedule.getTimes(), ScheduleType.ADVANCED, Day.MONDAY.getId());
        saveTimes(tuesdaySchedule.getTimes(), ScheduleType.ADVANCED, Day.TUESDAY.getId());
        saveTimes(wednesdaySchedule.getTimes(), ScheduleType.ADVANCED, Day.WEDNESDAY.getId());
        saveTimes(thursdaySchedule.getTimes(), ScheduleType.ADVANCED, Day.THURSDAY.getId());
        saveTimes(fridaySchedule.getTimes(), ScheduleType.ADVANCED, Day.FRIDAY.getId());
        saveTimes(saturdaySchedule.getTimes(), ScheduleType.ADVANCED, Day.SATURDAY.getId());
        saveTimes(sundaySchedule.getTimes(), ScheduleType.ADVANCED, Day.SUNDAY.getId());
    }

    /**
     * The day comes from currentSchedule, not from the period, so the label names whichever column
     * was last selected, or Sunday if none was.
     */
    @Override
    public String getPeriodLabel(Period period) {
        // Include the day name along with the period name, "Sunday Evening"
        return getCurrentDay().getLabel() +
               " " + super.getPeriodLabel(period);
    }

    @Override
    public void showTutorial() {
        // The Monday night hint and the switch bubble appear only outside setup mode; the edit and
        // arrow bubbles are added in either case.
        if(!isSetup) {
            // Show the Monday night hint
            mondaySchedule.showHint(Period.NIGHT);

            if (switchButton.getVisibility() == View.VISIBLE) {
                // The -32 pointer offset is scaled by screen density into pixels, for example -64
                // px at density 2.0.
                TutorialBubble switchBubble = new TutorialBubble(this, "Tap to switch between Heat and Cool.",
                        TutorialBubble.PointerSide.UP, getContainerWidth(), getContainerHeight(),
                        (int) (-32 * getResources().getDisplayMetrics().density),
                        1.6);
                RelativeLayout.LayoutParams switchBubbleParams = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                // These margins put the bubble's pointer tip on the switch button's horizontal
                // centre and on the container's top edge.
                switchBubbleParams.leftMargin = switchButton.getLeft() + (switchButton.getMeasuredWidth() / 2) - switchBubble.getPointerX();
                switchBubbleParams.topMargin = 0 - switchBubble.getPointerY();
                switchBubble.setLayoutParams(switchBubbleParams);
                addTooltip(switchBubble);
            }
        }

        TutorialBubble editBubble = new TutorialBubble(this, "Tap to adjust temperatures for each day.",
                TutorialBubble.PointerSide.LEFT, getContainerWidth(), getContainerHeight(), 0, 1.2);
        RelativeLayout.LayoutParams editBubbleParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // getScheduleOffsetX allows for the scroll position, so the pointer lands 16 dp inside
        // Monday's right edge wherever the scroller sits, level with the centre of Monday's
        // morning period.
        editBubbleParams.leftMargin = getScheduleOffsetX() + mondaySchedule.getLeft() + mondaySchedule.getMeasuredWidth() -
                (int)(16 * getResources().getDisplayMetrics().density) - editBubble.getPointerX();
        editBubbleParams.topMargin = mondaySchedule.getTop() + mondaySchedule.getMorningCenterY() - editBubble.getPointerY();
        editBubble.setLayoutParams(editBubbleParams);
        addTooltip(editBubble);

        TutorialBubble arrowBubble = new TutorialBubble(this, "Tap arrow or swipe to see more days.",
                TutorialBubble.PointerSide.UP, getContainerWidth(), getContainerHeight(),
                (int)(-12 * getResources().getDisplayMetrics().density));
        RelativeLayout.LayoutParams arrowBubbleParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The pointer aims at the arrow's horizontal centre and at three quarters of its height;
        // for example, a 40 px arrow with top 100 gives a target y of 130.
        arrowBubbleParams.leftMargin = rightArrow.getLeft() + (rightArrow.getWidth() / 2) - arrowBubble.getPointerX();
        arrowBubbleParams.topMargin = rightArrow.getTop() + (rightArrow.getHeight() * 3 / 4) - arrowBubble.getPointerY();
        arrowBubble.setLayoutParams(arrowBubbleParams);
        addTooltip(arrowBubble);
    }

    @Override
    public void switchMode()
    {
        // Switching mode returns the scroller to the first day, so the arrows are reset to match
        // that position before the superclass switches.
        leftArrow.setVisibility(View.INVISIBLE);
        rightArrow.setVisibility(View.VISIBLE);
        scrollView.scrollTo(0,0);

        super.switchMode();
    }

    @Override
    public void onPeriodSelected(Period period, DaySchedule daySchedule)
    {
        // currentSchedule is set first because getCurrentDay, used for each temp below, reads it.
        this.currentSchedule = daySchedule;
        axis.setMorningTemp(scheduleSettings.getTemp(getCurrentDay(), Period.MORNING));
        axis.setDayTemp(scheduleSettings.getTemp(getCurrentDay(), Period.DAY));
        axis.setEveningTemp(scheduleSettings.getTemp(getCurrentDay(), Period.EVENING));
        axis.setNightTemp(scheduleSettings.getTemp(getCurrentDay(), Period.NIGHT));
        axis.selectPeriod(period);
    }

    /**
     * Returns false once every tutorial view has been passed, which lets onNextClicked carry on;
     * otherwise it handles one step and returns true.
     */
    @Override
    public boolean advanceTutorial() {
        // dayViews holds only the Monday column (see onCreate), so this branch is taken once
        // tutorialView reaches 1.
        if(tutorialView >= dayViews.length) {
            clearTooltips();
            return false;
        }

        if(dayViews[tutorialView] == mondaySchedule) {
            // Each call moves the Monday column on by one period. The tutorial ends when the call
            // returns null or a period at or past NIGHT in enum declaration order.
            Period currentPeriod = mondaySchedule.advanceTutorialPeriod();
            if(currentPeriod == null ||
                    currentPeriod.compareTo(Period.NIGHT) >= 0) {
                // To end the tutorial, the flag is cleared and the index moves past Monday so the
                // next call returns false; then every column and the axis are made usable.
                isTutorial = false;
                tutorialView++;
                mondaySchedule.updateButtonTexts();
                mondaySchedule.enableButtons();

                // Make other schedules visible
                tuesdaySchedule.setVisibility(View.VISIBLE);
                tuesdaySchedule.enableButtons();
                wednesdaySchedule.setVisibility(View.VISIBLE);
                wednesdaySchedule.enableButtons();
                thursdaySchedule.setVisibility(View.VISIBLE);
                thursdaySchedule.enableButtons();
                fridaySchedule.setVisibility(View.VISIBLE);
                fridaySchedule.enableButtons();
                saturdaySchedule.setVisibility(View.VISIBLE);
                saturdaySchedule.enableButtons();
                sundaySchedule.setVisibility(View.VISIBLE);
                sundaySchedule.enableButtons();

                rightArrow.setVisibility(View.VISIBLE);

                axis.setButtonsEnabled(true);

                // showTutorial runs again with the full week visible, which adds the edit and
                // arrow bubbles.
                showTutorial();

                // The next button now reads Done; the following click finds the tutorial finished
                // and goes on to save.
                nextButton.setSelected(true);
                nextButton.setText("Done");
            }
        }

        return true;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Every touch reaches the gesture detector before any child view; a recognised fling is
        // consumed here and is never dispatched to the children.
        if (gestureDetector.onTouchEvent(ev)) {
            return true;
        }

        return super.dispatchTouchEvent(ev);
    }

    public class SwipeListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY){
            // If either event is null, the fling is left unhandled.
            if(e1 == null || e2 == null) return false;
            // A fling counts when the finger travels more than 50 px and moves faster than 50 px/s
            // horizontally; for example, from x 300 to x 200 is a leftward swipe and shows the
            // next day.
            if(e1.getX() - e2.getX() > 50 && Math.abs(velocityX) > 50) {
                scrollToNextDay();
                return true;
            }
            else if(e2.getX() - e1.getX() > 50 && Math.abs(velocityX) > 50) {
                // The mirror case, a rightward swipe, shows the previous day.
                scrollToPreviousDay();
                return true;
            }
            return false;
        }
    }

    /**
     * Builds cool settings from the heat settings and stores them in the session under COOL, then
     * applies default cool temps.
     */
    public final void copyHeatSettingsToCool() {
        ScheduleSettings heatSchedule = session.schedule.getScheduleSettings(ThermostatMode.HEAT);

        // Default cooling temps
        ScheduleSettings coolSchedule = new ScheduleSettings(ThermostatMode.COOL, heatSchedule);
        session.schedule.putScheduleSettings(ThermostatMode.COOL, coolSchedule);
        // The defaults are set after the object is built from heat and before any deadband
        // adjustment, so that adjustment works on these values.
        coolSchedule.setTemps(new double[] {78.0, 85.0, 78.0, 82.0, 85.0});

        // Only Carrier thermostats with a known deadband get their cool temps adjusted against the
        // heat settings.
        if(thermostat.isCarrier() && thermostat.getDeadband() != null)
            coolSchedule.adjustTempsForDeadband(heatSchedule, thermostat.getDeadband());
    }

    /**
     * Maps a Day to its column; setScheduleEditable uses this to reach the next day's column.
     */
    public final DaySchedule getDaySchedule(Day day) {
        switch (day) {
            case MONDAY:
                return mondaySchedule;
            case TUESDAY:
                return tuesdaySchedule;
            case WEDNESDAY:
                return wednesdaySchedule;
            case THURSDAY:
                return thursdaySchedule;
            case FRIDAY:
                return fridaySchedule;
            case SATURDAY:
                return saturdaySchedule;
            case SUNDAY:
                return sundaySchedule;
        }

        return null;
    }

    /**
     * For example, a scroll view at left 80 scrolled by 200 gives -120, the amount added to a
     * column's x to get its x in the container.
     */
    @Override
    public int getScheduleOffsetX() {
        // Adjust x for the horizontal scroller
        return -scrollView.getScrollX() + scrollView.getLeft();
    }

    /**
     * Matches currentSchedule by reference; anything other than the first six columns, including
     * null before any selection, yields SUNDAY.
     */
    public final Day getCurrentDay() {
        if(currentSchedule == mondaySchedule)
            return Day.MONDAY;
        else if(currentSchedule == tuesdaySchedule)
            return Day.TUESDAY;
        else if(currentSchedule == wednesdaySchedule)
            return Day.WEDNESDAY;
        else if(currentSchedule == thursdaySchedule)
            return Day.THURSDAY;
        else if(currentSchedule == fridaySchedule)
            return Day.FRIDAY;
        else if(currentSchedule == saturdaySchedule)
            return Day.SATURDAY;
        else
            return Day.SUNDAY;
    }

    /**
     * Reopens this same screen for the COOL schedule, as a setup pass with isSetup true and
     * isTutorial false, so showTutorial skips its first bubbles.
     */
    public final void startSetupActivity() {
        Intent intent = new Intent(AdvancedSchedule.this,
                AdvancedSchedule.class);
        intent.putExtra("uuid", thermostatUuid);
        intent.putExtra("mode", ThermostatMode.COOL.name());
        intent.putExtra("isTutorial", false);
        intent.putExtra("isSetup", true);
        startActivityForResult(intent, 0);
        overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
    }

    /**
     * Each step is one day's width, the container width divided by 7. For example, with a 1400 px
     * container, a 600 px view and scrollX 600, 600 + 200 + 600 reaches 1400, so the right arrow
     * hides because this scroll shows the last day.
     */
    public final void scrollToNextDay() {
        leftArrow.setVisibility(View.VISIBLE);
        if(scrollView.getScrollX() + (schedulesLayout.getMeasuredWidth() / 7) +
                scrollView.getMeasuredWidth() >= schedulesLayout.getMeasuredWidth())
            rightArrow.setVisibility(View.INVISIBLE);
        scrollView.smoothScrollBy(schedulesLayout.getMeasuredWidth() / 7, 0);
    }

    public final void scrollToPreviousDay() {
        rightArrow.setVisibility(View.VISIBLE);
        // For example, at scrollX 200 with a 200 px step, 200 - 200 is 0, so the left arrow hides
        // because this scroll returns to the first day.
        if(scrollView.getScrollX() - (schedulesLayout.getMeasuredWidth() / 7) <= 0)
            leftArrow.setVisibility(View.INVISIBLE);
        scrollView.smoothScrollBy(-(schedulesLayout.getMeasuredWidth() / 7), 0);
    }

    /**
     * Binds one column with four period times and five temps; the fifth temp is the previous day's
     * night temp.
     */
    public void populateDaySchedule(DaySchedule daySchedule, Day day) {
        List<Integer> times = new ArrayList<Integer>();
        times.add(scheduleSettings.getTime(day, Period.MORNING));
        times.add(scheduleSettings.getTime(day, Period.DAY));
        times.add(scheduleSettings.getTime(day, Period.EVENING));
        times.add(scheduleSettings.getTime(day, Period.NIGHT));

        // The fifth temp's index adds 7 before taking % 7, so an id of 0 gives 6 rather than -1;
        // Java's % keeps a negative operand's sign.
        List<Double> temps = new ArrayList<Double>();
        temps.add(scheduleSettings.getTemp(day, Period.MORNING));
        temps.add(scheduleSettings.getTemp(day, Period.DAY));
        temps.add(scheduleSettings.getTemp(day, Period.EVENING));
        temps.add(scheduleSettings.getTemp(day, Period.NIGHT));
        // Night temp of the previous day
        temps.add(scheduleSettings.getTemp(Day.valueOf((day.getId() - 1 + 7) % 7), Period.NIGHT));

        daySchedule.bindSchedule(mode, false, times, temps, session.useFahrenheit, this, axis, this);
        // During the tutorial the buttons stay disabled; advanceTutorial enables them when it
        // ends.
        if(!isTutorial)
            daySchedule.enableButtons();
    }

    @Override
    public void setScheduleEditable(final boolean editable)
    {
        super.setScheduleEditable(editable);

        if(editable)
        {
            // When editable is true, the axis values are committed to the current day in the
            // current mode's settings.
            axis.setAllButtonsHidden(true);

            scheduleSettings.setTemp(axis.getMorningTemp(), getCurrentDay(), Period.MORNING);
            scheduleSettings.setTemp(axis.getDayTemp(), getCurrentDay(), Period.DAY);
            scheduleSettings.setTemp(axis.getEveningTemp(), getCurrentDay(), Period.EVENING);
            scheduleSettings.setTemp(axis.getNightTemp(), getCurrentDay(), Period.NIGHT);

            // For Carrier thermostats with a deadband, each of the day's four temps in the other
            // mode is adjusted against the value just set, but only if the other mode has
            // settings.
            if(thermostat.isCarrier() && thermostat.getDeadband() != null) {
                ThermostatMode otherMode = mode == ThermostatMode.HEAT ? ThermostatMode.COOL : ThermostatMode.HEAT;
                ScheduleSettings otherSchedule = session.schedule.getScheduleSettings(otherMode);

                // Autofill the other mode according to the deadband
                if(otherSchedule != null) {
                    otherSchedule.adjustTempForDeadband(getCurrentDay(), Period.MORNING, axis.getMorningTemp(), thermostat.getDeadband());
                    otherSchedule.adjustTempForDeadband(getCurrentDay(), Period.DAY, axis.getDayTemp(), thermostat.getDeadband());
                    otherSchedule.adjustTempForDeadband(getCurrentDay(), Period.EVENING, axis.getEveningTemp(), thermostat.getDeadband());
                    otherSchedule.adjustTempForDeadband(getCurrentDay(), Period.NIGHT, axis.getNightTemp(), thermostat.getDeadband());
                }
            }

            // The current column gets its five temps again, and the fifth wraps to the previous
            // day as in populateDaySchedule.
            List<Double> temps = new ArrayList<Double>();
            temps.add(scheduleSettings.getTemp(getCurrentDay(), Period.MORNING));
            temps.add(scheduleSettings.getTemp(getCurrentDay(), Period.DAY));
            temps.add(scheduleSettings.getTemp(getCurrentDay(), Period.EVENING));
            temps.add(scheduleSettings.getTemp(getCurrentDay(), Period.NIGHT));
            temps.add(scheduleSettings.getTemp(Day.valueOf((getCurrentDay().getId() - 1 + 7) % 7), Period.NIGHT));
            currentSchedule.setTemps(temps);
            currentSchedule.updateButtonTexts();

            // Also update the next day, whose previous night temp is this day's night temp
            Day nextDay = Day.valueOf((getCurrentDay().getId() + 1 + 7) % 7);
            // The next day wraps forward: an id of 6 gives (6 + 1 + 7) % 7 = 0.
            temps = new ArrayList<Double>();
            temps.add(scheduleSettings.getTemp(nextDay, Period.MORNING));
            temps.add(scheduleSettings.getTemp(nextDay, Period.DAY));
            temps.add(scheduleSettings.getTemp(nextDay, Period.EVENING));
            temps.add(scheduleSettings.getTemp(nextDay, Period.NIGHT));
            temps.add(scheduleSettings.getTemp(getCurrentDay(), Period.NIGHT));
            getDaySchedule(nextDay).setTemps(temps);
            getDaySchedule(nextDay).updateButtonTexts();
        }
        else {
            // Otherwise the axis buttons are shown.
            axis.setAllButtonsHidden(false);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.advanced_schedule_view);

        scrollView = findViewById(R.id.scroll);
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Consume touches; days only scroll through the arrows and swipes
                return true;
            }
        });
        BaseActivity.disableOverScroll(scrollView);

        schedulesLayout = findViewById(R.id.schedules);
        // Taps on empty schedule space dismiss the tutorial bubbles.
        schedulesLayout.setClickable(true);
        schedulesLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearTooltips();
            }
        });

        leftArrow = findViewById(R.id.left_arrow);
        leftArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scrollToPreviousDay();
            }
        });

        rightArrow = findViewById(R.id.right_arrow);
        rightArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scrollToNextDay();
            }
        });

        mondaySchedule = findViewById(R.id.monday_schedule);
        tuesdaySchedule = findViewById(R.id.tuesday_schedule);
        wednesdaySchedule = findViewById(R.id.wednesday_schedule);
        thursdaySchedule = findViewById(R.id.thursday_schedule);
        fridaySchedule = findViewById(R.id.friday_schedule);
        saturdaySchedule = findViewById(R.id.saturday_schedule);
        sundaySchedule = findViewById(R.id.sunday_schedule);

        // Only Monday is a tutorial view, so advanceTutorial walks a single column.
        dayViews = new View[] { mondaySchedule };
        // SwipeListener is an inner class, so its flings scroll this activity's columns.
        gestureDetector = new GestureDetector(new SwipeListener());
    }

    @Override
    public Dialog onCreateDialog(int id)
    {
        // Dialog 1000 is the one onNextClicked asks for on thermostats that are not Carrier.
        if(1000 == id)
        {
            return new AlertDialog.Builder(this)
                    .setMessage("Would you like to use your heat schedule times to control air conditioning?")
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Yes copies heat into cool before opening the cooling pass; No opens
                            // it with whatever cool settings already exist.
                            copyHeatSettingsToCool();
                            startSetupActivity();
                        }
                    })
                    .setNegativeButton("No", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            startSetupActivity();
                        }
                    })
                    .create();
        }

        return super.onCreateDialog(id);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches that no child consumed also reach the gesture detector.
        return gestureDetector.onTouchEvent(event);
    }
}
