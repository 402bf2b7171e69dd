/*
 * Lets the user adjust the away setpoint for one mode, heat or cool, either on one thermostat
 * (uuid given) or on the session-wide schedule (uuid null). The current away target is shown in
 * the user's unit, and the arrows change an offset from it in fixed steps within the min and max
 * setpoints. Start or Save calls commitTarget, which converts back to Fahrenheit, writes the
 * schedule, moves the other mode's away setpoint for the deadband, sends the away targets, and
 * applies the setpoint at once when the location is away. offset, currentTarget and showChange are
 * kept across configuration changes through a retained Bundle.
 */
package net.lanlatra.android.view;

import static net.lanlatra.android.model.ThermostatMode.COOL;
import static net.lanlatra.android.model.ThermostatMode.HEAT;

import RadioThermostat.com.R;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.support.DebugLog;

import app.support.FormatUtils;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

import net.lanlatra.android.model.Location;
import net.lanlatra.android.model.Schedule;
import net.lanlatra.android.model.ScheduleSettings;
import net.lanlatra.android.model.Thermostat;
import net.lanlatra.android.model.ThermostatMode;
import net.lanlatra.android.widget.CostDifferenceView;
import net.lanlatra.android.widget.TemperatureView;

public class AdjustAwayTargetView extends PollingActivity {

    /**
     * Static wrappers the click listeners call to reach the final methods below.
     */
    public static void upArrowClicked(AdjustAwayTargetView activity) { activity.increaseOffset(); }
    public static void downArrowClicked(AdjustAwayTargetView activity) { activity.decreaseOffset(); }
    public static void startClicked(AdjustAwayTargetView activity) { activity.commitTarget(); }

    // UI states
    // bundle these up for restoring on configuration changed
    public double offset = 0.0; // positive and negative allowed to show value and find the new target
    /**
     * Stays false until an arrow is pressed, so the cost view is hidden on first display.
     */
    public boolean showChange = false; // flag to indicate we should show cost/change info

    // UI elements
    public TextView titleView;
    public TextView infoView;
    public TemperatureView targetTempView;
    public CostDifferenceView costDiffView;
    public Button upArrowButton;
    public Button downArrowButton;
    public Button startButton;

    // data from intent extras or non config instance
    public String uuid;
    public ThermostatMode mode;
    public double currentTarget;
    public double minSetpoint;
    public double maxSetpoint;
    public double step;
    /**
     * A positive deadband from the extras lets a schedule-only edit move the other mode's away
     * setpoint as well.
     */
    public double deadband;

    public Thermostat thermostat;
    public Schedule schedule;
    public Location location;

    /**
     * The bound is checked before stepping. Example: min 45, target 46, offset 0, so one click
     * shows 45 and the next click returns early.
     */
    public final void decreaseOffset() {
        if(currentTarget + offset <= minSetpoint) { return; }
        offset -= step;
        showChange = true;
        updateDisplay(currentTarget, offset, true);
    }

    public final void increaseOffset() {
        if(currentTarget + offset >= maxSetpoint) { return; }
        offset += step;
        showChange = true;
        updateDisplay(currentTarget, offset, true);
    }

    /**
     * Nothing is written when offset is zero, but the away-apply block at the end still runs.
     */
    public final void commitTarget() {
        Double otherSetpoint = null;
        if (offset != 0.0) {
            // setTo is the absolute target in display units until it is converted below.
            Double setTo = currentTarget + offset;
            // convert back from the displayed units
            if(!session.useFahrenheit) {
                // The target is converted as a temperature and the offset as a difference; the
                // offset field itself is overwritten with the Fahrenheit value, which the
                // analytics parameters below then report.
                setTo = FormatUtils.celsiusToFahrenheit(setTo);
                offset = FormatUtils.celsiusDeltaToFahrenheit(offset);
            }

            // With no uuid only the session schedule changes and nothing is sent to a device.
            if (uuid == null) {
                session.schedule.getScheduleSettings(mode).setAwaySetpoint(setTo);

                // see if we can set the other mode
                if (deadband > 0) {
                    // Only HEAT or COOL is expected here; any mode other than HEAT is treated as
                    // cool, so its other mode is HEAT.
                    ThermostatMode otherMode = mode == HEAT ? COOL : HEAT;
                    ScheduleSettings otherScheduleSettings = session.schedule.getScheduleSettings(otherMode);
                    if (otherScheduleSettings != null) {
                        otherScheduleSettings.adjustAwayTempForDeadband(setTo, deadband);
                    }
                }

            } else {
                Map<String, String> params = new HashMap<String, String>();
                params.put("mode", mode.name());
                params.put("newTarget", setTo + "");
                params.put("offset", offset + "");

                FlurryAgent.logEvent("Changed Away Target", params);

                // update the thermostat's schedule
                thermostat.getSchedule().getScheduleSettings(mode).setAwaySetpoint(setTo);

                // update the other mode if it a carrier device with deadband
                if (thermostat.isCarrier() && thermostat.getDeadband() != null) {
                    ThermostatMode otherMode = mode == HEAT ? COOL : HEAT;
                    ScheduleSettings otherScheduleSettings = thermostat.getSchedule().getScheduleSettings(otherMode);
                    if (otherScheduleSettings != null) {
                        // otherSetpoint is set only when adjustAwayTempForDeadband returns true,
                        // and it then lets the away-apply block run even when the edited mode is
                        // not the active one.
                        if (otherScheduleSettings.adjustAwayTempForDeadband(setTo, thermostat.getDeadband())) {
                            otherSetpoint = otherScheduleSettings.getAwaySetpoint();
                        }
                    }
                }

                // The mode being edited gets setTo and the other gets otherSetpoint, which may be
                // null. Example: editing HEAT to 60 with no deadband change sends heat 60 and cool
                // null.
                Double awayHeatSetpoint = mode == HEAT ? setTo : otherSetpoint;
                Double awayCoolSetpoint = mode == HEAT ? otherSetpoint : setTo;

                // commit the away setpoints
                app.setAwayTargets(thermostat.getUUID(), awayHeatSetpoint, awayCoolSetpoint);
            }
        }

        // if the location is away, apply the away setpoint to the device
        if(uuid != null
                && location.isAway()
                && (mode == thermostat.getThermostatMode()
                    || otherSetpoint != null)) {
            if(thermostat.getThermostatMode() == HEAT) {
                thermostat.setHeatSetpoint(thermostat.getSchedule().getAwayHeatSetpoint());
                app.setTargetTemperature(thermostat.getUUID(),
                        HEAT, thermostat.getSchedule().getAwayHeatSetpoint(), null);
            } else if(thermostat.getThermostatMode() == COOL) {
                thermostat.setCoolSetpoint(thermostat.getSchedule().getAwayCoolSetpoint());
                app.setTargetTemperature(thermostat.getUUID(),
                        COOL, thermostat.getSchedule().getAwayCoolSetpoint(), null);
            }
        }
    }

    /**
     * INVISIBLE rather than GONE keeps the cost view's space, so the layout does not shift when it
     * appears.
     */
    public final void updateDisplay(double currentTarget, double offset, boolean showChange) {
        targetTempView.updateTemperature(currentTarget + offset, session.useFahrenheit, false);
        costDiffView.setVisibility(showChange ? View.VISIBLE : View.INVISIBLE);
        costDiffView.updateCostText(offset, session.useFahrenheit);
    }

    @Override
    public void refreshView() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(session == null) { return; }

        setContentView(R.layout.adjust_target_view);

        // read data from intent
        Bundle extras = getIntent().getExtras();
        // Extras supply the mode and default bounds; for a thermostat the bounds are replaced
        // further down.
        if(extras != null) {
            uuid = extras.getString("uuid");
            mode = ThermostatMode.valueOf(extras.getString("mode"));
            minSetpoint = extras.getDouble("minSetpoint");
            maxSetpoint = extras.getDouble("maxSetpoint");
            deadband = extras.getDouble("deadband");
        }

        // restore data from config change if applicable
        if (getLastNonConfigurationInstance() instanceof Bundle) {
            Bundle savedState = (Bundle) getLastNonConfigurationInstance();
            offset = savedState.getDouble("offset");
            currentTarget = savedState.getDouble("currentTarget");
            showChange = savedState.getBoolean("showChange");
        }

        // init views
        titleView = findViewById(R.id.title);
        targetTempView = findViewById(R.id.target_temp);
        costDiffView = findViewById(R.id.cost_diff_view);

        infoView = findViewById(R.id.info);
        // The fixed Fahrenheit value for the mode is formatted in the user's unit and fills the
        // %TEMP% placeholder of the layout's info text.
        String temperatureLabel = FormatUtils.formatTemperature(Double.valueOf(mode == HEAT ? 62.0 : 85.0), session.useFahrenheit);
        String relativeLabel = mode == HEAT ? "lower" : "higher";
        String infoText = infoView.getText().toString().replace("%TEMP%", temperatureLabel)
                                          .replace("%RELATIVE%", relativeLabel)
                                          .replace("%MODE%", mode.getLabel().toLowerCase());
        infoView.setText(infoText);

        upArrowButton = findViewById(R.id.up_arrow);
        upArrowButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { AdjustAwayTargetView.upArrowClicked(AdjustAwayTargetView.this); }
        });
        downArrowButton = findViewById(R.id.down_arrow);
        downArrowButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { AdjustAwayTargetView.downArrowClicked(AdjustAwayTargetView.this); }
        });
        startButton = findViewById(R.id.start_btn);
        startButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AdjustAwayTargetView.startClicked(AdjustAwayTargetView.this);
                // The commit runs before finish, so all updates are issued while the activity is
                // still valid.
                finish();
                overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
            }
        });

        // With no uuid the session schedule is edited and the button always reads Save.
        if(uuid == null) {
            schedule = session.schedule;
            startButton.setText("Save");

        } else {
            thermostat = session.getThermostat(uuid);
            // An offline thermostat is still allowed when it is directly connected.
            if(thermostat == null || (thermostat.isOffline() && !thermostat.isDirectlyConnected())) {
                DebugLog.warn(TAG, "thermostat null or offline, finishing activity");
                finish();
                overridePendingTransition(0, 0);
                return;
            }

            location = session.getLocation(thermostat.getLocationId());
            if (location == null) {
                DebugLog.warn(TAG, "location null, finishing activity");
                finish();
                overridePendingTransition(0, 0);
                return;
            }

            schedule = thermostat.getSchedule();

            // The thermostat's own limits for this mode replace the values from the extras.
            minSetpoint = thermostat.getMinSetpoint(mode);
            maxSetpoint = thermostat.getMaxSetpoint(mode);

            // Start is shown when the edit will also be applied to the device at once, because the
            // location is away and this mode is active.
            if (location.isAway() && mode == thermostat.getThermostatMode()) {
                startButton.setText("Start");
            } else {
                startButton.setText("Save");
            }
        }

        // Without settings for this mode there is no away setpoint to edit, so the screen closes.
        if(schedule == null || schedule.getScheduleSettings(mode) == null) {
            DebugLog.warn(TAG,"schedule null, finishing activity");
            finish();
            overridePendingTransition(0, 0);
            return;
        }

        // get the away setpoint for the mode, offset is applied to this
        Double target;
        if(mode == HEAT) {
            target = schedule.getAwayHeatSetpoint();
            titleView.setText("Away Heat");
            upArrowButton.setSelected(false);
            downArrowButton.setSelected(true);
            costDiffView.setIsHeat(true);
        } else {
            target = schedule.getAwayCoolSetpoint();
            titleView.setText("Away Cool");
            upArrowButton.setSelected(true);
            downArrowButton.setSelected(false);
            costDiffView.setIsHeat(false);
        }
        setTitle(titleView.getText());

        // A schedule with no away setpoint for this mode closes the screen.
        if(target == null) {
            DebugLog.debug(TAG, "target is null, finishing activity");
            finish();
            overridePendingTransition(0, 0);
            return;
        }

        // The step is 1 °F, or 0.5 °C after conversion; the bounds are converted with the target
        // so the arrow checks compare values in the same unit.
        step = 1;

        if(!session.useFahrenheit) {
            target = FormatUtils.fahrenheitToCelsius(target);
            minSetpoint = FormatUtils.fahrenheitToCelsius(minSetpoint);
            maxSetpoint = FormatUtils.fahrenheitToCelsius(maxSetpoint);
            step = 0.5;

        }

        // A retained edit is kept only when the schedule target still matches it; on a first
        // launch currentTarget is 0.0, so the target is loaded and offset resets to zero.
        if(target != currentTarget) {
            currentTarget = target;
            offset = 0.0;
        }

        updateDisplay(currentTarget, offset, showChange);
    }

    /**
     * Only the edit state is retained; everything else is rebuilt from the extras and session in
     * onCreate.
     */
    @Override
    public Object onRetainNonConfigurationInstance() {
        Bundle retain = new Bundle();
        retain.putDouble("offset", offset);
        retain.putDouble("currentTarget", currentTarget);
        retain.putBoolean("showChange", showChange);
        return retain;
    }
}
