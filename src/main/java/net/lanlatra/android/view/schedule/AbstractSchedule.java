/*
 * Runs the shared logic of a heat or cool schedule editing activity. onCreate reads the thermostat
 * UUID, mode and flags from the launching intent. setupScreen then looks up the thermostat and the
 * session's schedule, wires the header, axis and overlay, and holds back the first refreshView
 * until the editor has been laid out. refreshView loads the current mode's period temperatures
 * into the axis, and applyTemps copies the axis values back into scheduleSettings before leaving,
 * switching mode, saving or rotating. Tutorial bubbles are tracked in tooltips so that
 * clearTooltips can detach them all from editorLayout.
 */
package net.lanlatra.android.view.schedule;

import RadioThermostat.com.R;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.support.DebugLog;
import app.popup.TutorialBubble;
import c.a.a.n.schedule.ScheduleState;
import c.a.a.n.schedule.DayScheduleHost;

import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.List;

import net.lanlatra.android.model.Day;
import net.lanlatra.android.model.Period;
import net.lanlatra.android.model.Schedule;
import net.lanlatra.android.model.ScheduleSettings;
import net.lanlatra.android.model.ScheduleType;
import net.lanlatra.android.model.Thermostat;
import net.lanlatra.android.model.ThermostatMode;

/**
 * Abstract base for the heat and cool editors: it reads views by id (header, editor, axis,
 * transparency), so the content view holding them must be set before setupScreen runs.
 */
@SuppressWarnings("MagicNumber")
public abstract class AbstractSchedule extends ScheduleView
        implements ScheduleState, DayScheduleHost {
    public static final String TAG = AbstractSchedule.class.getSimpleName();
    public Thermostat thermostat;
    /**
     * Mode being edited; it starts from the intent's mode extra and switchMode flips it, so
     * scheduleSettings must always be looked up again for the new value.
     */
    public ThermostatMode mode;
    /**
     * Settings for mode inside session.schedule, edited in place; reassigned whenever mode
     * changes.
     */
    public ScheduleSettings scheduleSettings;
    /**
     * When true, the axis buttons are hidden and Next steps through dayViews before it leaves the
     * screen.
     */
    public boolean isTutorial;

    public TextView titleView;
    public ScheduleAxis axis;
    public Button nextButton;
    public Button switchButton;

    // The editor pane (animated when switching modes) and its
    // transparency overlay.
    public RelativeLayout editorLayout;
    public LinearLayout transparencyOverlay;

    /**
     * True in the setup flow, where Next moves on to the following screen; when false the cancel
     * button is hidden, Next becomes Save and the heat/cool switch may be shown.
     */
    public boolean isSetup;
    /**
     * Key for session.getThermostat, also passed as the uuid extra to the screens that follow.
     */
    public String thermostatUuid;

    // The following are used for the tutorial.
    public View[] dayViews;
    /**
     * Index into dayViews of the view the current tutorial step waits for; kept across rotation.
     */
    public int tutorialView = 0;
    /**
     * Period being edited at the current tutorial step, restored in onCreate after rotation.
     */
    public int tutorialPeriod;
    /**
     * Used to post showTutorial so that it runs after the current layout callback.
     */
    public Handler handler;
    /**
     * Every bubble added through addTooltip, so clearTooltips can detach them together.
     */
    public List<TutorialBubble> tooltips = new ArrayList<>();
    /**
     * Guards saveSchedule so a second tap on Save before finish takes effect does nothing.
     */
    public boolean saved = false;

    /**
     * Returns false, and closes the activity with no transition, when base setup fails or when the
     * thermostat or session.schedule is missing; callers should stop on false.
     */
    @Override
    public boolean setupScreen() {
        if (!super.setupScreen()) {
            return false;
        }
        thermostat = session.getThermostat(thermostatUuid);
        if (thermostat == null) {
            DebugLog.warn(TAG, "thermostat null, finishing activity");
            setResult(8235, null);
            finish();
            overridePendingTransition(0, 0);
            return false;
        }

        Schedule schedule = session.schedule;
        if (schedule == null) {
            DebugLog.warn(TAG, "schedule null, finishing activity");
            setResult(8235, null);
            finish();
            overridePendingTransition(0, 0);
            return false;
        }

        // Everything below edits this mode's settings on the shared session.schedule object in
        // place. Nothing is copied, so edits are visible to the other screens in the flow.
        scheduleSettings = schedule.getScheduleSettings(mode);

        // Title and buttons are looked up within the header subtree.
        RelativeLayout header = findViewById(R.id.header);
        titleView = header.findViewById(R.id.title);
        nextButton = header.findViewById(R.id.next_btn);
        switchButton = header.findViewById(R.id.switch_btn);

        editorLayout = findViewById(R.id.editor);
        // Tapping empty editor space dismisses any tutorial bubbles.
        editorLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearTooltips();
            }
        });

        axis = findViewById(R.id.axis);
        // Registers this activity as the axis delegate.
        axis.setDelegate(this);
        transparencyOverlay = findViewById(R.id.transparency);
        // The overlay only takes taps while setScheduleEditable(false) has shown it; a tap closes
        // the axis drawer.
        transparencyOverlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                axis.closeDrawer();
            }
        });

        // Outside setup, cancel is hidden and the title moves to 6 dp from the left, e.g. 12 px at
        // density 2.0.
        if (!isSetup) {
            cancelButton.setVisibility(View.GONE);
            RelativeLayout.LayoutParams lp =
                    (RelativeLayout.LayoutParams) titleView.getLayoutParams();
            lp.leftMargin =
                    (int) (6 * getResources().getDisplayMetrics().density);
            titleView.setLayoutParams(lp);

            // The switch is offered only if the thermostat also supports the other mode: a HEAT
            // screen checks COOL, any other mode checks HEAT.
            if (thermostat.isSupportedThermostatMode(
                    (mode == ThermostatMode.HEAT) ?
                            ThermostatMode.COOL : ThermostatMode.HEAT)) {
                switchButton.setVisibility(View.VISIBLE);
                switchButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        switchMode();
                    }

                });
            }
        }

        // Measured sizes and view positions are zero until the editor is laid out, and the
        // tutorial bubbles are sized and placed from them, so the first refresh waits for a global
        // layout pass.
        ViewTreeObserver vto = editorLayout.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver
                .OnGlobalLayoutListener() {
            @Override
            @SuppressWarnings("deprecation")
            public void onGlobalLayout() {
                DebugLog.debug(TAG, "Editor layout changed, refresh view!");
                refreshView();

                // Outside setup, the tutorial appears only until the isScheduleExplained
                // preference is set; in setup it appears on every visit unless isTutorial is set.
                if (!isSetup && !app.getPreferences().isScheduleExplained()) {
                    // Posting defers showTutorial until this layout callback has returned.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            showTutorial();
                        }
                    });
                    app.getPreferences().setScheduleExplained();
                } else if (isSetup && !isTutorial) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            showTutorial();
                        }
                    });
                }

                // Removing the listener makes this a one-time refresh; later refreshes come from
                // switchMode.
                editorLayout.getViewTreeObserver()
                        .removeGlobalOnLayoutListener(this);
            }
        });

        handler = new Handler();

        return true;
    }

    /**
     * Advances only when v is the view the current step waits for; refreshView passes null, which
     * advances only if dayViews[tutorialView] is itself null.
     */
    public void advanceTutorialIfCurrent(View v) {
        if (isTutorial) {
            if (dayViews[tutorialView] == v) {
                advanceTutorial();
            }
        }
    }

    public void onNextClicked() {
        clearTooltips();
        // advanceTutorial returns true while steps remain. Only after the last step does Next
        // leave this screen.
        if (isTutorial && advanceTutorial()) {
            // If the tutorial hasn't finished, don't go on
            // to the next screen.
            return;
        }

        // Axis values are written into scheduleSettings before leaving, so the next screen sees
        // them in session.schedule.
        axis.closeDrawer();
        applyTemps();
        // A non-COOL screen continues to the cool comfort-level screen when cooling is supported;
        // a COOL screen, or a thermostat without cooling, goes to the away screen with the
        // schedule type's ordinal.
        if (mode != ThermostatMode.COOL &&
                thermostat.isSupportedThermostatMode(ThermostatMode.COOL)) {
            Intent intent = new Intent(this, ComfortLevelView.class);
            intent.putExtra("uuid", thermostatUuid);
            intent.putExtra("mode", ThermostatMode.COOL.name());
            startActivityForResult(intent, 0);
            overridePendingTransition(R.anim.slide_left_in,
                    R.anim.slide_left_out);
        } else {
            Intent intent = new Intent(this, ScheduleAwayView.class);
            intent.putExtra("uuid", thermostatUuid);
            intent.putExtra("type", scheduleSettings.getType().ordinal());
            startActivityForResult(intent, 0);
            overridePendingTransition(R.anim.slide_left_in,
                    R.anim.slide_left_out);
        }
    }

    /**
     * Schedule content starts at the container's left edge, with no horizontal offset.
     */
    @Override
    public int getScheduleOffsetX() {
        return 0;
    }

    /**
     * Rebinds the header, the axis range and the period temperatures for the current mode. It runs
     * after the first layout and after each mode switch, and each call replaces the Next listener.
     */
    public void refreshView() {
        if (!isSetup) {
            if (switchButton.getVisibility() == View.VISIBLE) {
                // The switch shows the mode it would change to: the cool image on a HEAT screen,
                // the heat image otherwise.
                switchButton.setBackgroundDrawable(getResources().getDrawable(
                        mode == ThermostatMode.HEAT ?
                                R.drawable.btn_cool :
                                R.drawable.btn_heat));
                switchButton.setContentDescription(
                        mode == ThermostatMode.HEAT ? "Cool" : "Heat");
            }
            // Editing an existing schedule, Next becomes Save and commits directly.
            nextButton.setSelected(true);
            nextButton.setText("Save");
            nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    saveSchedule();
                }

            });
        } else {
            nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onNextClicked();
                }

            });
            if (isTutorial) {
                nextButton.setText("Next");
            } else {
                nextButton.setSelected(true);
                nextButton.setText("Done");
            }
        }

        // The axis range comes from the thermostat's min and max setpoint for this mode, with
        // units from the session.
        axis.configure(mode, session.useFahrenheit,
                thermostat.getMinSetpoint(mode),
                thermostat.getMaxSetpoint(mode));

        // During the tutorial the axis buttons are hidden and disabled so only the tutorial steps
        // take input.
        if (isTutorial) {
            axis.setAllButtonsHidden(true);
            axis.setButtonsEnabled(false);
        }

        advanceTutorialIfCurrent(null);

        // Fetch temps from the first non-home day.
        Day day = Day.MONDAY;
        Day[] days = Day.values();
        for (Day currentDay : days) {
            if (!scheduleSettings.isHome(currentDay)) {
                day = currentDay;
                break;
            }
        }

        axis.setMorningTemp(scheduleSettings.getTemp(day, Period.MORNING));
        axis.setDayTemp(scheduleSettings.getTemp(day, Period.DAY));
        axis.setEveningTemp(scheduleSettings.getTemp(day, Period.EVENING));
        axis.setNightTemp(scheduleSettings.getTemp(day, Period.NIGHT));

        titleView.setText(mode == ThermostatMode.HEAT
                ? "Heat Schedule" : "Cool Schedule");
        // onRetainNonConfigurationInstance treats a non-empty title as proof that this method has
        // run.
        setTitle(titleView.getText());
    }

    /**
     * Commits once: it applies the axis temps, logs an analytics event, stores session.schedule on
     * the thermostat, passes it to app.setSchedule, then closes the screen.
     */
    public void saveSchedule() {
        if (!saved) {
            // Set before any work so a repeated tap returns at once.
            saved = true;

            axis.closeDrawer();
            applyTemps();
            FlurryAgent.logEvent("Saved schedule");

            thermostat.setSchedule(session.schedule);
            app.setSchedule(thermostatUuid,
                    thermostat.getLocationId(), session.schedule, false);
            // The shared schedule is cleared after handing it off. Later reads of
            // session.schedule on other screens see null, which is why switchMode and saveTimes
            // check for it.
            this.session.schedule = null;
            finish();
            overridePendingTransition(R.anim.slide_right_in,
                    R.anim.slide_right_out);
        }
    }

    /**
     * Writes the axis values into scheduleSettings as five values in the order morning, day,
     * evening, night, away.
     */
    public void applyTemps() {
        double away = scheduleSettings.getAwaySetpoint();
        // Away may not be more comfortable than day: in HEAT it may not exceed the day temp, in
        // COOL it may not be below it. E.g. HEAT with away 70 and day 66 stores 66, while away 62
        // stays 62.
        if ((mode == ThermostatMode.HEAT && away > axis.getDayTemp())
                || (mode == ThermostatMode.COOL &&
                        away < axis.getDayTemp())) {
            away = axis.getDayTemp();
        }

        double[] temps = {
                axis.getMorningTemp(), axis.getDayTemp(), axis.getEveningTemp(),
                axis.getNightTemp(),
                away
        };
        scheduleSettings.setTemps(temps);

        // If this is a carrier thermostat, adjust the opposite mode
        // schedule's temps for the deadband.
        if (thermostat.isCarrier() && thermostat.getDeadband() != null) {
            ThermostatMode oppositeMode = (mode == ThermostatMode.HEAT)
                    ? ThermostatMode.COOL : ThermostatMode.HEAT;
            Schedule schedule = session.schedule;
            ScheduleSettings oppositeScheduleSettings =
                    schedule.getScheduleSettings(oppositeMode);
            // The opposite mode's temperatures are adjusted against this mode's new values and the
            // thermostat's deadband.
            oppositeScheduleSettings.adjustTempsForDeadband(scheduleSettings,
                    thermostat.getDeadband());
        }
    }

    /**
     * dayOrGroup (a day id, or a group index for grouped types) is passed through unchanged to
     * both modes.
     */
    public void saveTimes(List<Integer> periodTimes,
            ScheduleType type, int dayOrGroup) {
        // Times go to the current mode first; for Carrier thermostats the same list is then copied
        // to the other mode.
        scheduleSettings.saveTimes(periodTimes, type, dayOrGroup);

        // If this is a carrier thermostat, copy the times over to the
        // opposite mode schedule so that they stay in sync.
        if (thermostat.isCarrier()) {
            Schedule schedule = session.schedule;
            // Once saveSchedule has cleared the shared schedule, only the current mode's settings
            // are updated.
            if (schedule == null) {
                return;
            }

            ThermostatMode oppositeMode = (mode == ThermostatMode.HEAT)
                    ? ThermostatMode.COOL : ThermostatMode.HEAT;
            ScheduleSettings oppositeScheduleSettings =
                    schedule.getScheduleSettings(oppositeMode);
            oppositeScheduleSettings.saveTimes(periodTimes,
                    type, dayOrGroup);
        }
    }

    /**
     * Sets up one day row: the home checkbox from scheduleSettings, and the period times in
     * morning, day, evening, night order, with no temperatures.
     */
    public void bindDay(final DaySchedule daySchedule, CheckBox homeCheckBox,
            Day day) {
        homeCheckBox.setChecked(scheduleSettings.isHome(day));
        // A change updates the day view and advances the tutorial when this checkbox is the
        // current step.
        homeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                    boolean isChecked) {
                daySchedule.setIsHome(isChecked);
                advanceTutorialIfCurrent(buttonView);
            }
        });

        List<Integer> periodTimes = new ArrayList<>();
        periodTimes.add(scheduleSettings.getTime(day, Period.MORNING));
        periodTimes.add(scheduleSettings.getTime(day, Period.DAY));
        periodTimes.add(scheduleSettings.getTime(day, Period.EVENING));
        periodTimes.add(scheduleSettings.getTime(day, Period.NIGHT));
        // The home state is read back from the checkbox after setChecked, so the view and the
        // checkbox agree.
        daySchedule.bindScheduleWithoutTemps(mode, homeCheckBox.isChecked(),
                periodTimes, session.useFahrenheit, this, axis);
    }

    @Override
    public String getPeriodLabel(Period period) {
        return period.getLabel();
    }

    /**
     * Places a bubble so its pointer touches view: RIGHT aims at the left edge, LEFT at the right
     * edge, UP at the bottom edge, each centred on the other axis. E.g. UP with view left 100,
     * width 40 and pointer x 12 gives leftMargin 100 + 20 - 12 = 108.
     */
    public void showTooltip(CheckBox view, TutorialBubble.PointerSide side) {
        String message =
                "If people are home during the day, this should be checked.";
        // In setup the wording depends on whether the box is currently checked.
        if (isSetup) {
            message = (view.isChecked()) ?
                    "If people are home during the day, tap Next to continue. "
                            +
                            "Otherwise, tap to uncheck." :
                    "If people are not home during the day, tap Next " +
                            "to continue. " +
                            "Otherwise, tap to " +
                            "check.";
        }

        TutorialBubble tip = null;
        RelativeLayout.LayoutParams lp =
                new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);

        switch (side) {
            case RIGHT:
                // 18 dp of bubble padding converted to pixels.
                int padding =
                        (int) (18 * getResources().getDisplayMetrics().density);
                tip =
                        new TutorialBubble(this, message, side,
                                getContainerWidth(),
                                getContainerHeight(), padding);
                lp.leftMargin = view.getLeft() - tip.getPointerX();
                lp.topMargin = view.getTop() + view.getHeight() / 2 -
                        tip.getPointerY();
                break;
            case LEFT:
                int padding2 =
                        (int) (18 * getResources().getDisplayMetrics().density);
                tip =
                        new TutorialBubble(this, message, side,
                                getContainerWidth(), getContainerHeight(),
                                padding2);
                lp.leftMargin = view.getLeft() + view.getWidth() -
                        tip.getPointerX();
                lp.topMargin = view.getTop() + view.getHeight() / 2 -
                        tip.getPointerY();
                break;
            case UP:
                tip =
                        new TutorialBubble(this, message, side,
                                getContainerWidth(), getContainerHeight());
                lp.leftMargin = view.getLeft() + view.getWidth() / 2 -
                        tip.getPointerX();
                lp.topMargin = view.getTop() + view.getHeight() -
                        tip.getPointerY();
                break;
            default:
                break;
        }

        tip.setLayoutParams(lp);
        addTooltip(tip);
    }

    /**
     * Adds a left-pointing bubble at the axis day button. Outside setup it also adds an
     * up-pointing bubble at the switch button when that button is shown.
     */
    public void showTutorial() {
        TutorialBubble tip;

        // Displays the tooltip for this view (Heat/Cool), arrow points left
        if (isSetup) {
            String text =
                    "Tap to adjust temperatures. Tap Done when you are " +
                            "finished editing your "
                            + mode.name().toLowerCase()
                            + " schedule.";

            tip =
                    new TutorialBubble(this, text, TutorialBubble.PointerSide
                            .LEFT,
                            getContainerWidth(), getContainerHeight(), 0,
                            1.4);
        } else {
            String text = "Tap to adjust temperatures.";
            tip =
                    new TutorialBubble(this, text, TutorialBubble.PointerSide
                            .LEFT,
                            getContainerWidth(), getContainerHeight(), 0,
                            1.1);

            // The switch heat/cool tip is only shown when the switch
            // button is visible.
            if (switchButton.getVisibility() == View.VISIBLE) {
                String text2 =
                        "Tap to switch between Heat and Cool.";
                TutorialBubble tip2 =
                        new TutorialBubble(this, text2,
                                TutorialBubble.PointerSide.UP,
                                getContainerWidth(),
                                getContainerHeight(),
                                (int) (32 *
                                        getResources().getDisplayMetrics()
                                                .density));

                RelativeLayout.LayoutParams lp =
                        new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                                RelativeLayout.LayoutParams.WRAP_CONTENT);
                lp.leftMargin =
                        switchButton.getLeft() +
                                switchButton.getMeasuredWidth() / 2 -
                                tip2.getPointerX();
                // A negative top margin equal to the pointer y puts the pointer tip at the
                // editor's top edge.
                lp.topMargin = 0 - tip2.getPointerY();
                tip2.setLayoutParams(lp);
                addTooltip(tip2);
            }
        }

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);

        // The horizontal position is one axis width in portrait and two otherwise, minus the
        // pointer offset. E.g. an axis width of 80 px and pointer x 10 give 70 in portrait and 150
        // in landscape.
        int offset = 2;
        if (getResources().getConfiguration().orientation ==
                Configuration.ORIENTATION_PORTRAIT) {
            offset = 1;
        }
        lp.leftMargin =
                (int) (offset * getResources().getDimension(R.dimen
                        .schedule_axis_port_width)) -
                        tip.getPointerX();
        // Vertically centred on the axis day button.
        lp.topMargin = axis.getDayButtonCenterY() - tip.getPointerY();
        tip.setLayoutParams(lp);
        addTooltip(tip);
    }

    /**
     * Saves the axis values, then shrinks the editor to zero width about its centre over 500 ms.
     * While it is hidden, mode and settings are swapped, and the editor grows back over another
     * 500 ms.
     */
    public void switchMode() {
        clearTooltips();
        axis.closeDrawer();
        applyTemps();

        ScaleAnimation transition =
                new ScaleAnimation(1, 0, 1, 1, Animation.RELATIVE_TO_SELF,
                        (float) 0.5,
                        Animation.RELATIVE_TO_SELF, 0);
        transition.setDuration(500); // in ms
        transition.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // If the schedule has been cleared in the meantime, the mode stays the same and
                // only the grow-back runs.
                if (session.schedule != null) {
                    mode = (mode == ThermostatMode.HEAT) ? ThermostatMode.COOL :
                            ThermostatMode.HEAT;
                    scheduleSettings =
                            session.schedule.getScheduleSettings(mode);
                    refreshView();
                }

                ScaleAnimation transition =
                        new ScaleAnimation(0, 1, 1, 1,
                                Animation.RELATIVE_TO_SELF, (float) 0.5,
                                Animation.RELATIVE_TO_SELF, 0);
                transition.setDuration(500); // in ms

                editorLayout.startAnimation(transition);
            }
        });
        editorLayout.startAnimation(transition);
    }

    /**
     * Full display width in pixels, independent of the editor's measured width.
     */
    @Override
    public int getScreenWidth() {
        return getWindowManager().getDefaultDisplay().getWidth();
    }

    /**
     * Minutes past the hour: 45 for Carrier thermostats and 59 for all others.
     */
    @Override
    public int getEndOfDayMinutes() {
        // Carrier thermostats end the colored part of the hour earlier.
        return thermostat.isCarrier() ? 60 - 15 : 60 - 1;
    }

    /**
     * Measured size, zero before the first layout pass, which is why bubbles are created only from
     * the layout listener onward.
     */
    @Override
    public int getContainerWidth() {
        return editorLayout.getMeasuredWidth();
    }

    @Override
    public int getContainerHeight() {
        return editorLayout.getMeasuredHeight();
    }

    /**
     * Detaches every tracked bubble and empties the list, so repeated calls have no further
     * effect.
     */
    @Override
    public void clearTooltips() {
        for (TutorialBubble v : tooltips) {
            editorLayout.removeView(v);
        }
        tooltips.clear();
    }

    /**
     * Bubbles must be added here for clearTooltips to remove them later.
     */
    @Override
    public void addTooltip(TutorialBubble tip) {
        tooltips.add(tip);
        editorLayout.addView(tip);
    }

    @Override
    public void setScheduleEditable(boolean editable) {
        // editable false (the drawer opens) fades the dimming overlay in, and true fades it
        // out. The overlay fades to 83% opacity and, once shown, blocks taps behind it; tapping it
        // dismisses the editor.
        if (!editable) {
            clearTooltips();
            // The visibility checks keep repeated calls from restarting a fade that is already
            // shown or hidden.
            if (transparencyOverlay.getVisibility() ==
                    View.GONE) {
                AlphaAnimation transition = new AlphaAnimation(0, 0.83f);
                transition.setFillAfter(true);
                transition.setDuration(900);
                transparencyOverlay.setVisibility(View.VISIBLE);
                transparencyOverlay.setClickable(true);
                transparencyOverlay.startAnimation(transition);
            }
        } else {
            if (transparencyOverlay.getVisibility() ==
                    View.VISIBLE) {
                AlphaAnimation transition =
                        new AlphaAnimation(0.83f, 0);
                transition.setDuration(500);
                transition.setFillAfter(true);
                transition.setAnimationListener(
                        new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                // The overlay goes away and stops taking taps only when the
                                // fade-out ends, so taps stay blocked until then.
                                transparencyOverlay.setClickable(false);
                                transparencyOverlay.setVisibility(View.GONE);
                            }
                        });
                transparencyOverlay.startAnimation(transition);
            }
        }
    }

    /**
     * Reads the launch extras, where mode must name a ThermostatMode constant or valueOf throws.
     * After rotation, the Bundle from onRetainNonConfigurationInstance restores the tutorial
     * position.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            thermostatUuid = extras.getString("uuid");
            mode = ThermostatMode.valueOf(extras.getString("mode"));
            isTutorial = extras.getBoolean("isTutorial");
            isSetup = extras.getBoolean("isSetup");
        }

        // Only the Bundle form is restored; a null retained instance leaves the tutorial at its
        // defaults.
        if (getLastNonConfigurationInstance() instanceof Bundle) {
            Bundle bundle = (Bundle) getLastNonConfigurationInstance();
            tutorialView = bundle.getInt("tutorialView");
            tutorialPeriod = bundle.getInt("tutorialPeriod");
        }
    }

    /**
     * Before rotation, the temps are applied to the shared schedule and mode and flags are written
     * back into the intent. The recreated activity then reopens in the mode last shown, not the
     * mode it was launched with.
     */
    @Override
    public Object onRetainNonConfigurationInstance() {
        // Called in the case of rotation.
        if ((titleView == null) || (titleView.getText().length() == 0)) {
            // Nothing to persist if the screen is blank.
            return null;
        }

        applyTemps(); // on rotation, make a snapshot
        getIntent().putExtra("mode", mode.name());
        getIntent().putExtra("isTutorial", isTutorial);
        getIntent().putExtra("isSetup", isSetup);

        Bundle bundle = new Bundle();
        // tutorialPeriod is stored only when the current view is a DaySchedule; otherwise
        // onCreate's getInt yields 0.
        if (isTutorial) {
            bundle.putInt("tutorialView", tutorialView);
            // Persist which period is currently being edited
            // on the screen that's being edited during the
            // tutorial.
            if (dayViews[tutorialView] instanceof DaySchedule) {
                int period = ((DaySchedule) dayViews[tutorialView])
                        .getCurrentPeriod();
                bundle.putInt("tutorialPeriod", period);
            }
        }
        return bundle;
    }

}
