/*
 * Draws one day of a thermostat schedule as a vertical column, where height stands for time of
 * day. Four draggable handles (wake up, leave, return home, sleep) mark where periods start, and
 * five band buttons fill the space between them. bindSchedule must run first: it fixes the
 * pixels-per-quarter-hour scale and keeps the shared times list, which storeTime changes in place
 * as handles are dropped. Each drag snaps to quarter hours, is checked against the neighbouring
 * times, then resizes the bands next to it through refreshPeriod. In home mode the day and evening
 * bands collapse to the sleep time, and a tutorial mode reveals the periods one step at a time.
 */
package net.lanlatra.android.view.schedule;

import RadioThermostat.com.R;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import app.support.FormatUtils;
import app.popup.TutorialBubble;
import c.a.a.n.schedule.DayScheduleListener;
import c.a.a.n.schedule.ScheduleEditListener;
import c.a.a.n.schedule.ScheduleState;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import net.lanlatra.android.model.Period;
import net.lanlatra.android.model.ThermostatMode;

public class DaySchedule extends FrameLayout {
    /**
     * Static, so every instance shares it and each constructor overwrites it from the same
     * dimension resource; it is the padding above the first step and below the last one.
     */
    public static float capHeight;
    public static float columnWidth;
    public static final int morningId = Period.MORNING.getId();
    public static final int dayId = Period.DAY.getId();
    public static final int eveningId = Period.EVENING.getId();
    public static final int nightId = Period.NIGHT.getId();
    /**
     * Shared by all instances. The "h:mm" pattern prints a 12-hour clock with no AM/PM marker, and
     * the constructor sets it to UTC so a minute count formats as wall-clock time.
     */
    public static final SimpleDateFormat timeFormat = new SimpleDateFormat("h:mm", Locale.US);

    public Button lastNightButton;
    public Button morningButton;
    public Button dayButton;
    public Button eveningButton;
    public Button nightButton;
    public Button wakeupButton;
    public Button leaveButton;
    public Button returnHomeButton;
    public Button sleepButton;
    public FrameLayout background;

    /**
     * Height in pixels of one 15-minute step, set in bindSchedule; stays zero until then.
     */
    public float pixelsPerStep;
    /**
     * Minutes after midnight, indexed by period id, kept by reference and changed in place by
     * storeTime, setIsHome and advanceTutorialPeriod.
     */
    public List<Integer> times;
    public List<Double> temps;
    public ScheduleState callbacks;
    /**
     * Tutorial step as a period id; advanceTutorialPeriod sets it to 4 once the night step is
     * done.
     */
    public int currentPeriod;
    public ScheduleEditListener dragHandler;
    /**
     * When true, leave and return handles are hidden and the day and evening times are held equal
     * to the night time.
     */
    public boolean home;
    public boolean fahrenheit;
    public boolean tutorial;
    public DayScheduleListener clickListener;

    public View root;
    public Context context;

    /**
     * Inflates the layout into this view, caches its buttons and wires the four handles to
     * onDragTouch; each listener then rebuilds only the bands whose edges sit on the dragged
     * handle.
     */
    public DaySchedule(Context ctx, AttributeSet attr) {
        super(ctx, attr);
        context = ctx;
        root = LayoutInflater.from(ctx).inflate(R.layout.day_schedule, this);
        background = root.findViewById(R.id.background);

        lastNightButton = root.findViewById(R.id.last_night);
        morningButton = root.findViewById(R.id.morning);
        dayButton = root.findViewById(R.id.day);
        eveningButton = root.findViewById(R.id.evening);
        nightButton = root.findViewById(R.id.night);

        wakeupButton = root.findViewById(R.id.wakeup);
        // The wake-up handle is the top edge of the morning band and the bottom of the last-night
        // band, and refreshPeriod(MORNING) resizes both.
        wakeupButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if(onDragTouch(Period.MORNING, (Button) view, motionEvent)) {
                    refreshPeriod(Period.MORNING);
                }
                return true;
            }
        });

        leaveButton = root.findViewById(R.id.leave);
        // The leave handle ends the morning band and starts the day band, so both are rebuilt.
        leaveButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if(onDragTouch(Period.DAY, (Button) view, motionEvent)) {
                    refreshPeriod(Period.MORNING);
                    refreshPeriod(Period.DAY);
                }
                return true;
            }
        });

        returnHomeButton = root.findViewById(R.id.return_home);
        returnHomeButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if(onDragTouch(Period.EVENING, (Button) view, motionEvent)) {
                    refreshPeriod(Period.DAY);
                    refreshPeriod(Period.EVENING);
                }
                return true;
            }
        });

        sleepButton = root.findViewById(R.id.sleep);
        // The sleep handle ends the morning band in home mode and the evening band otherwise, and
        // it always starts the night band.
        sleepButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if(onDragTouch(Period.NIGHT, (Button) view, motionEvent)) {
                    if(home) {
                        refreshPeriod(Period.MORNING);
                    } else {
                        refreshPeriod(Period.EVENING);
                    }
                    refreshPeriod(Period.NIGHT);
                }
                return true;
            }
        });

        // Resource dimensions are already in pixels, the same unit as layout margins.
        capHeight = getResources().getDimension(R.dimen.day_schedule_cap_height);
        columnWidth = getResources().getDimension(R.dimen.day_schedule_width);

        timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * Finishes the current tutorial step: it seeds the next handle's time from the one just set,
     * reveals the next controls, lays everything out and shows the next hint. It returns the
     * period that was finished, or null with no changes when currentPeriod maps to no Period.
     */
    public Period advanceTutorialPeriod() {
        int morning = times.get(morningId);
        int day = times.get(dayId);
        int evening = times.get(eveningId);
        int night = times.get(nightId);
        Period resolved = Period.valueOf(currentPeriod);

        if(resolved == null) {
            return resolved;
        }
        switch (resolved) {
            case MORNING:
                if(home) {
                    // Home skips leave and return: day, evening and night all get wake-up plus 16
                    // hours, lowered in 15-minute steps to at most 23:45, and the step jumps
                    // straight to night. Example: wake-up 420 (7:00) gives 1380 (23:00), which
                    // already fits.
                    morning += 480 * 2;
                    while(morning > (23 * 60 + 45)) {
                        morning -= 15;
                    }
                    times.set(dayId, morning);
                    times.set(eveningId, morning);
                    times.set(nightId, morning);
                    currentPeriod = nightId;
                    dayButton.setVisibility(VISIBLE);
                    eveningButton.setVisibility(VISIBLE);
                    sleepButton.setVisibility(VISIBLE);
                } else {
                    // Leave defaults to two hours after wake-up, capped at 23:15 so later handles
                    // still fit. Example: wake-up 1380 gives 1500, and seven 15-minute steps bring
                    // it to 1395.
                    morning += 120;
                    while(morning > (23 * 60 + 15)) {
                        morning -= 15;
                    }
                    times.set(dayId, morning);
                    currentPeriod = dayId;
                    leaveButton.setVisibility(VISIBLE);
                }
                morningButton.setVisibility(VISIBLE);
                break;
            case DAY:
                // Return home defaults to ten hours after leaving, capped at 23:30 (1410).
                day += 600;
                while(day > (24 * 60)-30) {
                    day -= 15;
                }
                times.set(eveningId, day);
                currentPeriod = eveningId;
                returnHomeButton.setVisibility(VISIBLE);
                dayButton.setVisibility(VISIBLE);
                break;
            case EVENING:
                // Sleep defaults to four hours after returning, capped at 23:45 (1425).
                evening += 240;
                while(evening > (23 * 60 + 45)) {
                    evening -= 15;
                }
                times.set(nightId, evening);
                currentPeriod = nightId;
                sleepButton.setVisibility(VISIBLE);
                eveningButton.setVisibility(VISIBLE);
                break;
            case NIGHT:
                // 4 marks the tutorial as complete; the check below then skips the hint.
                currentPeriod = 4;
                nightButton.setVisibility(VISIBLE);
                break;
        }

        layoutButtons();
        if(currentPeriod < 4) showHint(Period.valueOf(currentPeriod));
        return resolved;
    }

    /**
     * Handles one touch event on a handle. While moving, the handle follows the finger unsnapped,
     * while validation and the floating label use the snapped time. On release or cancel it snaps
     * the handle, sets its text and stores the minutes. It returns true for every event, so the
     * listeners always go on to refresh the bands.
     */
    public final boolean onDragTouch(final Period p, Button b, MotionEvent e) {
        float touchPosition;
        float currentlySelectedPosition;
        float snappedPosition;

        switch (e.getAction()) {
            case MotionEvent.ACTION_MOVE:
                // getY is relative to the button, so adding the handle's current centre turns the
                // touch offset into a column position.
                currentlySelectedPosition = (int) e.getY() + getButtonCenterY(b);
                // Rounds to the nearest step past the cap. Example: cap 20, step 5, position 43:
                // (43-20)/5 = 4.6 rounds to 5, giving 45, which is 75 minutes (1:15).
                touchPosition = ((float)Math.round((currentlySelectedPosition - capHeight) / pixelsPerStep) * pixelsPerStep) + capHeight;

                if(isValidDrop(touchPosition, p)) {
                    // An invalid position leaves the handle where it last was, so it stops at its
                    // neighbours instead of crossing them.
                    placeButton(b, (int) currentlySelectedPosition);
                    dragHandler.showTimeLabel(formatTime(touchPosition), p, callbacks.getScheduleOffsetX() + root.getLeft() + b.getLeft(), root.getTop() + b.getTop() + b.getHeight() / 2);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                b.setPressed(false);
                dragHandler.hideTimeLabel();

                // Snapping from the handle's laid-out centre rather than the last touch keeps the
                // stored time equal to where the handle is drawn.
                currentlySelectedPosition = getButtonCenterY(b);
                snappedPosition = ((float)Math.round((currentlySelectedPosition - capHeight) / pixelsPerStep) * pixelsPerStep) + capHeight;

                placeButton(b, (int)(snappedPosition));
                b.setText(formatTime(snappedPosition));
                // Stores the snapped time only. Band geometry is updated by the calling listener.
                storeTime(toMinutes(snappedPosition), p);

                // Only a drop on the handle that the current tutorial step asks for advances the
                // tutorial.
                if(tutorial && currentPeriod == p.getId()) callbacks.advanceTutorial();
                break;
            case MotionEvent.ACTION_DOWN:
                // Brought to the front so the dragged handle draws over bands and other handles.
                b.bringToFront();
                b.setPressed(true);
                if(tutorial && currentPeriod == p.getId()) callbacks.clearTooltips();
                break;
        }

        return true;
    }

    public int getCurrentPeriod() {
        return currentPeriod;
    }

    /**
     * Enables the four band buttons and sends each click to clickListener with the period and this
     * view; clickListener must be set, and bindScheduleWithoutTemps leaves it null.
     */
    public void enableButtons() {
        morningButton.setEnabled(true);
        morningButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                clickListener.onPeriodSelected(Period.MORNING, DaySchedule.this);
            }
        });
        dayButton.setEnabled(true);
        dayButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                clickListener.onPeriodSelected(Period.DAY, DaySchedule.this);
            }
        });
        eveningButton.setEnabled(true);
        eveningButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                clickListener.onPeriodSelected(Period.EVENING, DaySchedule.this);
            }
        });
        nightButton.setEnabled(true);
        nightButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                clickListener.onPeriodSelected(Period.NIGHT, DaySchedule.this);
            }
        });
    }

    public int getMorningCenterY() {
        return getButtonCenterY(morningButton);
    }

    public List<Integer> getTimes() {
        return times;
    }

    /**
     * Reads the position from layout params rather than the drawn view, so it reflects placeButton
     * calls before the next layout pass.
     */
    public final int getButtonCenterY(Button button) {
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)button.getLayoutParams();
        return lp.topMargin + lp.height / 2;
    }

    /**
     * Turns a column position into minutes after midnight, with 15 minutes per step. Example: cap
     * 10, step 10, position 110 gives 10 steps, so 150 minutes.
     */
    public final int toMinutes(float position) {
        int minutes = Math.round(((position - capHeight) / pixelsPerStep) * 15);
        // The very bottom of the column (96 steps, 1440 minutes) is reported as 23:00 plus the
        // handler's end-of-day minutes, so the last slot means the latest allowed sleep time and
        // not midnight.
        if(minutes == 1440) {
            return (15 * 92) + dragHandler.getEndOfDayMinutes(); // End of day night
        } else {
            return minutes;
        }
    }

    /**
     * Example: position worth 810 minutes becomes a Date 810 minutes after the epoch and, in UTC,
     * formats as "1:30".
     */
    public final String formatTime(float position) {
        int minutes = toMinutes(position);
        final Date time = new Date(minutes * 60 * 1000);
        return timeFormat.format(time);
    }

    /**
     * Morning and night are never hidden. Day and evening are hidden while home, where their bands
     * collapse, or in the tutorial while their band is still hidden.
     */
    public boolean isPeriodHidden(Period p) {
        return !(p == Period.MORNING || p == Period.NIGHT) && (home || (tutorial && ((p == Period.DAY && dayButton.getVisibility() != View.VISIBLE) ||
                (p == Period.EVENING && eveningButton.getVisibility() != View.VISIBLE))));
    }

    /**
     * Decides whether a handle for the given period may sit at the snapped position. Each handle
     * must stay strictly between its neighbours' stored times, and during its own tutorial step it
     * gets a fixed upper limit instead of the next neighbour.
     */
    public final boolean isValidDrop(float position, Period period) {
        // Rejects positions outside one day. The bottom step maps to the end-of-day value through
        // toMinutes, so it passes only if that value is below 1440.
        if(toMinutes(position) < 0 || toMinutes(position) >= 1440) {
            return false;
        }

        switch (period) {
            case MORNING:
                // Limits in the tutorial leave room below for later handles: morning at most
                // 23:00, day 23:15, evening 23:30.
                if(tutorial && this.currentPeriod == morningId) {
                    return toMinutes(position) <= (23 * 60);
                }
                // At home the next handle below wake-up is sleep, since leave and return are
                // hidden.
                if(home) {
                    return toMinutes(position) < times.get(nightId);
                } else {
                    return toMinutes(position) < times.get(dayId);
                }
            case DAY:
                // Day and evening have no tutorial limit on their lower side, so a position at or
                // above the previous handle falls through to false.
                if(toMinutes(position) > times.get(morningId)) {
                    if(tutorial && this.currentPeriod == dayId) {
                        return toMinutes(position) <= (23 * 60 + 15);
                    } else {
                        return toMinutes(position) < times.get(eveningId);
                    }
                }
                break;
            case EVENING:
                if(toMinutes(position) > times.get(dayId)) {
                    if(tutorial && this.currentPeriod == eveningId) {
                        return toMinutes(position) <= (23 * 60 + 30);
                    } else {
                        return toMinutes(position) < times.get(nightId);
                    }
                }
                break;
            case NIGHT:
                // Night has no upper neighbour and is bounded only by the day range checked above.
                if(home) {
                    return toMinutes(position) > times.get(morningId);
                } else {
                    return toMinutes(position) > times.get(eveningId);
                }
        }

        // Reached only when day or evening fails its lower-bound check.
        return false;
    }

    /**
     * Moves a button so its vertical centre lands on the given position, using its height from the
     * layout params.
     */
    public final void placeButton(Button button, int position) {
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)button.getLayoutParams();
        lp.topMargin = position - (lp.height / 2);
        button.setLayoutParams(lp);
    }

    /**
     * Recomputes one band's top and height from the centres of its handles. Handles must already
     * be placed, since every edge is read back from their layout params.
     */
    public final void refreshPeriod(Period p) {
        switch (p) {
            case MORNING:
                // At home the morning band runs from wake-up to sleep and covers the collapsed day
                // and evening.
                if(home) {
                    FrameLayout.LayoutParams morningParams = (FrameLayout.LayoutParams)morningButton.getLayoutParams();
                    morningParams.topMargin = getButtonCenterY(wakeupButton);
                    morningParams.height = getButtonCenterY(sleepButton) - getButtonCenterY(wakeupButton);
                    morningButton.setLayoutParams(morningParams);
                } else {
                    FrameLayout.LayoutParams morningParams = (FrameLayout.LayoutParams)morningButton.getLayoutParams();
                    morningParams.topMargin = getButtonCenterY(wakeupButton);
                    morningParams.height = getButtonCenterY(leaveButton) - getButtonCenterY(wakeupButton);
                    morningButton.setLayoutParams(morningParams);
                }

                FrameLayout.LayoutParams lastNightParams = (FrameLayout.LayoutParams)lastNightButton.getLayoutParams();
                lastNightParams.topMargin = 0;
                // The last-night band fills the column from the top down to wake-up, and is never
                // shorter than three caps so it stays visible for early wake-up times.
                lastNightParams.height = Math.max(getButtonCenterY(wakeupButton), (int)(3 * capHeight));
                lastNightButton.setLayoutParams(lastNightParams);

                // Sets drawing order so the morning and day bands draw over the taller last-night
                // band where they meet.
                morningButton.bringToFront();
                dayButton.bringToFront();

                break;

            case DAY:
                if(home) {
                    FrameLayout.LayoutParams dayParams = (FrameLayout.LayoutParams) dayButton.getLayoutParams();
                    // A height of zero hides the band without changing its visibility, which the
                    // tutorial and isPeriodHidden rely on.
                    dayParams.height = 0;
                    dayButton.setLayoutParams(dayParams);
                } else {
                    FrameLayout.LayoutParams dayParams = (FrameLayout.LayoutParams)dayButton.getLayoutParams();
                    dayParams.topMargin = getButtonCenterY(leaveButton);
                    dayParams.height = getButtonCenterY(returnHomeButton) - getButtonCenterY(leaveButton);
                    dayButton.setLayoutParams(dayParams);
                }
            break;

            case EVENING:
                if(home) {
                    FrameLayout.LayoutParams eveningParams = (FrameLayout.LayoutParams) eveningButton.getLayoutParams();
                    eveningParams.height = 0;
                    eveningButton.setLayoutParams(eveningParams);
                } else {
                    FrameLayout.LayoutParams eveningParams = (FrameLayout.LayoutParams)eveningButton.getLayoutParams();
                    eveningParams.topMargin = getButtonCenterY(returnHomeButton);
                    eveningParams.height = getButtonCenterY(sleepButton) - getButtonCenterY(returnHomeButton);
                    eveningButton.setLayoutParams(eveningParams);
                }
                break;

            case NIGHT:
                FrameLayout.LayoutParams nightParams = (FrameLayout.LayoutParams)nightButton.getLayoutParams();
                // Keeps the night band at least three caps tall at the bottom. Example: background
                // 500, cap 10, sleep centre 490: top is min(490, 470) = 470 and height is max(10,
                // 30) = 30.
                nightParams.topMargin = Math.min(getButtonCenterY(sleepButton), background.getHeight() - (int)(3 * capHeight));
                nightParams.height = Math.max(background.getHeight() - getButtonCenterY(sleepButton), (int)(3 * capHeight));
                nightButton.setLayoutParams(nightParams);

                // Done last among the bands, so day and evening draw above the neighbouring bands.
                dayButton.bringToFront();
                eveningButton.bringToFront();
                break;
        }
    }

    /**
     * Writes into the shared times list, so callers holding it through getTimes see the change
     * right away.
     */
    public final void storeTime(int minutesAfterMidnight, Period period) {
        times.set(period.getId(), minutesAfterMidnight);

        // Keeps the collapsed home periods equal to sleep, as setIsHome does, so the neighbour
        // checks in isValidDrop stay consistent.
        if(home && period == Period.NIGHT) {
            times.set(dayId, times.get(nightId));
            times.set(eveningId, times.get(nightId));
        }
    }

    /**
     * Binds with no temperatures and no click listener, so updateButtonTexts leaves the band
     * labels unchanged.
     */
    public void bindScheduleWithoutTemps(ThermostatMode mode, boolean isHome, List<Integer> times, boolean fahrenheit,
                                         ScheduleState scheduleCallbacks, ScheduleEditListener dragHandler ){
        bindSchedule(mode, isHome, times, null, fahrenheit, scheduleCallbacks, dragHandler, null);
    }

    public void bindSchedule(ThermostatMode forMode, boolean isHome, List<Integer> times, List<Double> temps,
                             boolean fahrenheit, ScheduleState scheduleCallbacks, ScheduleEditListener dragHandler,
                             DayScheduleListener clickListener) {
        // Expects the background to be measured already, since the step size comes from its
        // height. The usable height is split into 96 quarter-hour steps. Example: height 980 and
        // cap 10 give (980-20)/96 = 10 px per step.
        int mainHeight = background.getMeasuredHeight();
        // one step per quarter hour of the day
        pixelsPerStep = (mainHeight - (capHeight * 2)) / ((60f / 15) * 24);
        final boolean isHeatMode = (forMode == ThermostatMode.HEAT);

        this.home = isHome;
        // Lists are kept by reference, and later edits go straight into the caller's lists.
        this.times = times;
        this.temps = temps;
        this.fahrenheit = fahrenheit;
        this.callbacks = scheduleCallbacks;
        this.dragHandler = dragHandler;
        this.clickListener = clickListener;

        // The mode only picks heat or cool artwork; every mode other than HEAT gets the cool set.
        lastNightButton.setBackgroundDrawable(getResources().getDrawable(isHeatMode ? R.drawable.heat_last_night_background : R.drawable.cool_last_night_background));
        morningButton.setBackgroundDrawable(getResources().getDrawable(isHeatMode ? R.drawable.heat_morning_background : R.drawable.cool_morning_background));
        dayButton.setBackgroundDrawable(getResources().getDrawable(isHeatMode ? R.drawable.heat_day_background : R.drawable.cool_day_background));
        eveningButton.setBackgroundDrawable(getResources().getDrawable(isHeatMode ? R.drawable.heat_evening_background : R.drawable.cool_evening_background));
        nightButton.setBackgroundDrawable(getResources().getDrawable(isHeatMode ? R.drawable.heat_night_background : R.drawable.cool_night_background));

        wakeupButton.setBackgroundDrawable(getResources().getDrawable(isHeatMode ? R.drawable.btn_time_heat_morning : R.drawable.btn_time_cool_morning));
        wakeupButton.setTextColor(getResources().getColorStateList(isHeatMode ? R.drawable.btn_time_heat_morning_text : R.drawable.btn_time_cool_morning_text));
        leaveButton.setBackgroundDrawable(getResources().getDrawable(isHeatMode ? R.drawable.btn_time_heat_day : R.drawable.btn_time_cool_day));
        leaveButton.setTextColor(getResources().getColorStateList(isHeatMode ? R.drawable.btn_time_heat_day_text : R.drawable.btn_time_cool_day_text));
        returnHomeButton.setBackgroundDrawable(getResources().getDrawable(isHeatMode ? R.drawable.btn_time_heat_evening : R.drawable.btn_time_cool_evening));
        returnHomeButton.setTextColor(getResources().getColorStateList(isHeatMode ? R.drawable.btn_time_heat_evening_text : R.drawable.btn_time_cool_evening_text));
        sleepButton.setBackgroundDrawable(getResources().getDrawable(isHeatMode ? R.drawable.btn_time_heat_night : R.drawable.btn_time_cool_night));
        sleepButton.setTextColor(getResources().getColorStateList(isHeatMode ? R.drawable.btn_time_heat_night_text : R.drawable.btn_time_cool_night_text));

        // Only the handles are hidden here. The day and evening bands collapse later, through
        // refreshPeriod in layoutButtons.
        if(home) {
            leaveButton.setVisibility(GONE);
            returnHomeButton.setVisibility(GONE);
        } else {
            leaveButton.setVisibility(VISIBLE);
            returnHomeButton.setVisibility(VISIBLE);
        }

        // Handles are placed first and the bands are built from them, then the temperature labels
        // are set.
        layoutButtons();
        updateButtonTexts();
    }

    /**
     * Switches between home and away layouts and rewrites the times to fit. Going home collapses
     * day and evening onto sleep. Going away derives new leave and return times, or resets all
     * four to defaults when morning and night are 30 minutes apart or less.
     */
    public void setIsHome(boolean isHome) {
        this.home = isHome;
        if(home) {
            leaveButton.setVisibility(GONE);
            returnHomeButton.setVisibility(GONE);
            // Collapsed periods take the sleep time, as in storeTime.
            times.set(dayId, times.get(nightId));
            times.set(eveningId, times.get(nightId));

            // If the tutorial was on a step that no longer exists, it moves to the evening step
            // and advances, which lands on the night step; advanceTutorialPeriod also does the
            // layout, hence the early return.
            if(tutorial && (currentPeriod == dayId || currentPeriod == eveningId)) {
                currentPeriod = eveningId;
                advanceTutorialPeriod();
                return;
            }
        } else {
            // Needs more than 30 minutes between wake-up and sleep to fit leave and return in
            // between.
            if(times.get(nightId) - times.get(morningId) > 30) {
                int sleepTime = times.get(nightId);
                int leaveTime = times.get(morningId) + 120;
                while(leaveTime > sleepTime - 30) {
                    leaveTime -= 15;
                }
                // Example: morning 420, night 1320: leave 540 already fits under 1290, and return
                // is max(555, 1080) = 1080 (18:00). Return is always at least 15 minutes after
                // leave.
                int returnTime = Math.max(leaveTime+15, sleepTime - (60 * 4));

                times.set(dayId, leaveTime);
                times.set(eveningId, returnTime);
            } else {
                // The gap is too small, so all four times go back to each period's default.
                times.set(morningId, Period.MORNING.getDefaultTime());
                times.set(dayId, Period.DAY.getDefaultTime());
                times.set(eveningId, Period.EVENING.getDefaultTime());
                times.set(nightId, Period.NIGHT.getDefaultTime());
            }
            // During the tutorial the handles stay hidden until the morning step is past.
            if(!tutorial || currentPeriod > morningId) {
                leaveButton.setVisibility(VISIBLE);
                returnHomeButton.setVisibility(VISIBLE);
            }
            // A tutorial that had reached night at home restarts from the morning step, so leave
            // and return get set in order; advanceTutorialPeriod then overwrites the leave time
            // derived above.
            if(tutorial && currentPeriod == nightId) {
                currentPeriod = morningId;
                advanceTutorialPeriod();
                return;
            }
        }

        layoutButtons();
    }

    public void setTemps(List<Double> temps) {
        this.temps = temps;
    }

    /**
     * Starts the tutorial at the given step and hides the controls for that step and every later
     * one.
     */
    public void setupTutorial(int currentPeriod) {
        this.tutorial = true;
        this.currentPeriod = currentPeriod;
        Period resolved = Period.valueOf(currentPeriod);

        // The cases fall through on purpose. Example: DAY hides the day band, return handle,
        // evening band, sleep handle and night band, while the morning controls stay visible.
        switch(resolved) {
            case MORNING:
                morningButton.setVisibility(GONE);
                leaveButton.setVisibility(GONE);
            case DAY:
                dayButton.setVisibility(GONE);
                returnHomeButton.setVisibility(GONE);
            case EVENING:
                eveningButton.setVisibility(GONE);
                sleepButton.setVisibility(GONE);
            case NIGHT:
                nightButton.setVisibility(GONE);
        }
    }

    /**
     * Writes formatted temperatures onto the five bands.
     */
    public void updateButtonTexts() {
        // Skips when no temperatures are bound or while the tutorial counter is at or below the
        // night id.
        if(temps == null || (tutorial && currentPeriod <= nightId)) { return; }
        morningButton.setText(FormatUtils.formatTemperature(temps.get(morningId), fahrenheit));
        dayButton.setText(FormatUtils.formatTemperature(temps.get(dayId), fahrenheit));
        eveningButton.setText(FormatUtils.formatTemperature(temps.get(eveningId), fahrenheit));
        nightButton.setText(FormatUtils.formatTemperature(temps.get(nightId), fahrenheit));
        // Index 4 of temps holds the last-night band's value.
        lastNightButton.setText(FormatUtils.formatTemperature(temps.get(4), fahrenheit));
    }

    /**
     * Rebuilds the whole column from times: each minute count becomes a position, then handles,
     * labels and bands follow. Example: cap 10, step 10, 420 minutes gives 10 + 10*420/15 = 290.
     */
    public final void layoutButtons() {
        float morningPosition = capHeight + (pixelsPerStep * times.get(morningId)) / 15f;
        float dayPosition = capHeight + (pixelsPerStep * times.get(dayId)) / 15f;
        float eveningPosition = capHeight + (pixelsPerStep * times.get(eveningId)) / 15f;
        float nightPosition = capHeight + (pixelsPerStep * times.get(nightId)) / 15f;

        placeButton(wakeupButton, (int) morningPosition);
        placeButton(leaveButton, (int) dayPosition);
        placeButton(returnHomeButton, (int) eveningPosition);
        placeButton(sleepButton, (int) nightPosition);

        wakeupButton.setText(formatTime(morningPosition));
        leaveButton.setText(formatTime(dayPosition));
        returnHomeButton.setText(formatTime(eveningPosition));
        sleepButton.setText(formatTime(nightPosition));

        // All four bands are rebuilt in order, and NIGHT comes last, so its z-order changes are
        // the ones that last.
        refreshPeriod(Period.MORNING);
        refreshPeriod(Period.DAY);
        refreshPeriod(Period.EVENING);
        refreshPeriod(Period.NIGHT);
    }

    /**
     * Adds a tutorial bubble pointing at the handle for the given period and places it so its
     * pointer lands next to that handle. The root's parent must be a RelativeLayout.
     */
    public void showHint(final Period currentPeriod) {
        String message = null;
        TutorialBubble.PointerSide side;
        Button selectedButton = null;

        // Free width to the right of this column inside its parent.
        int rightGap = ((RelativeLayout)root.getParent()).getWidth() - root.getRight();

        switch (currentPeriod) {
            case MORNING:
                // With more than a column width free on the right, the bubble goes there and
                // points left; otherwise it points right. Day and night make the same test on the
                // left side.
                side = (rightGap > (int) columnWidth) ? TutorialBubble.PointerSide.LEFT : TutorialBubble.PointerSide.RIGHT;
                selectedButton = wakeupButton;
                message = "Drag to set the time you wake up in the morning.";
                break;
            case DAY:
                side = (root.getLeft() > (int) columnWidth ) ? TutorialBubble.PointerSide.RIGHT : TutorialBubble.PointerSide.LEFT;
                selectedButton = leaveButton;
                message = "Drag to set the time you leave home.";
                break;
            case EVENING:
                side = (rightGap > (int) columnWidth) ? TutorialBubble.PointerSide.LEFT : TutorialBubble.PointerSide.RIGHT;
                selectedButton = returnHomeButton;
                message = "Drag to set the time you return home.";
                break;
            case NIGHT:
                if(tutorial) {
                    message = "Drag to set the time you go to sleep at night. We only support times up to 11:" + dragHandler.getEndOfDayMinutes() + " PM.";
                } else {
                    message = "Drag to change times.";
                }
                side = (root.getLeft() > (int) columnWidth ) ? TutorialBubble.PointerSide.RIGHT : TutorialBubble.PointerSide.LEFT;
                selectedButton = sleepButton;
                break;
            default:
                side = null;
                break;
        }

        // The pointer aims at the handle's right edge when pointing left, and at its left edge
        // otherwise.
        int x = callbacks.getScheduleOffsetX() + root.getLeft() + selectedButton.getLeft() + ((side == TutorialBubble.PointerSide.LEFT) ? selectedButton.getWidth() : 0);

        // The y value is the handle centre plus 10dp, in the parent's coordinates. above and below
        // measure the room around it from the top and to the bottom of the column.
        int y = root.getTop() + (int) (10 * context.getResources().getDisplayMetrics().density);
        y += getButtonCenterY(selectedButton);
        int above = y + (int) (22 * context.getResources().getDisplayMetrics().density);
        int below = root.getBottom() - (int) (10 * context.getResources().getDisplayMetrics().density) - y;

        // When there is more room above than below, above takes the negative of the space below.
        if(above >= below) {
            above = -below;
        }

        // A full 1.0 is passed during the tutorial, and 0.7 for the standalone drag hint.
        TutorialBubble bubble = new TutorialBubble(context, message, side, callbacks.getContainerWidth(), callbacks.getContainerHeight(), above, tutorial ? 1.0 : 0.7);

        ViewGroup.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        ((RelativeLayout.LayoutParams)params).leftMargin = x - bubble.getPointerX();
        ((RelativeLayout.LayoutParams)params).topMargin = y - bubble.getPointerY();
        // Margins subtract the bubble's own pointer offset so the pointer tip lands at (x, y).
        bubble.setLayoutParams(params);

        callbacks.addTooltip(bubble);
    }

    /**
     * Reshows the hint for the current tutorial step and always returns true.
     */
    public boolean showCurrentHint() {
        showHint(Period.valueOf(currentPeriod));
        return true;
    }
}
