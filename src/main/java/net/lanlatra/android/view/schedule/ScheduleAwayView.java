/*
 * Activity for the last step of guided schedule setup. It shows the pending away heat and cool
 * setpoints held in session.schedule and lets the user adjust each one in AdjustAwayTargetView
 * before saving. onCreate builds the views and click handlers. onResume looks the thermostat up
 * again on every return, and the handlers depend on that lookup. finishSetup logs the completion
 * event, stores the pending schedule on the thermostat and through app.setSchedule, clears
 * session.schedule and closes the screen.
 */
package net.lanlatra.android.view.schedule;

import RadioThermostat.com.R;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.support.DebugLog;
import app.support.FormatUtils;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

import net.lanlatra.android.model.Thermostat;
import net.lanlatra.android.model.ThermostatMode;
import net.lanlatra.android.view.AdjustAwayTargetView;

/**
 * Last step of the guided schedule setup: pick the away temperatures and save the schedule.
 */
public class ScheduleAwayView extends ScheduleView {

    public static final String TAG = ScheduleAwayView.class.getSimpleName();

    public RelativeLayout awayHeatingButton;
    public TextView awayHeatingLabel;
    public TextView awayHeatingTemp;
    public RelativeLayout awayCoolingButton;
    public TextView awayCoolingLabel;
    public TextView awayCoolingTemp;
    public Button finishButton;
    public TextView instructionsText;
    /**
     * uuid and scheduleType come from the launch extras. thermostat is replaced on every onResume,
     * so it always reflects the session's current copy.
     */
    public String uuid;
    public int scheduleType;
    public Thermostat thermostat;

    /**
     * Guards finishSetup so a second call, such as a double tap on the finish button, does
     * nothing. This matters because session.schedule is null after the first run.
     */
    public boolean finished = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();

        // Without extras, uuid stays null and scheduleType stays 0.
        if (extras != null) {
            uuid = extras.getString("uuid");
            scheduleType = extras.getInt("type");
        }

        setContentView(R.layout.schedule_away_view);

        awayHeatingLabel = findViewById(R.id.away_heating_label);
        awayHeatingLabel.setText("Away Heat");
        awayCoolingLabel = findViewById(R.id.away_cooling_label);
        awayCoolingLabel.setText("Away Cool");
        instructionsText = findViewById(R.id.instructions);
        instructionsText
                .setText("The last step is to choose energy efficient temperatures "
                        + "to use when you're gone for long periods"
                        + " of time.\n\nTo activate, tap the Away button after "
                        + "your schedule setup is complete.");

        awayHeatingButton = findViewById(R.id.away_heating);
        // The heat and cool handlers differ only in the mode and setpoint limits they send. Both
        // dereference thermostat, which onResume sets before the screen can take taps.
        awayHeatingButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Notify Flurry that we've pressed the adjust temp button
                FlurryAgent.logEvent("Button pressed: Away Heat");
                Intent i = new Intent(ScheduleAwayView.this, AdjustAwayTargetView.class);
                i.putExtra("mode", ThermostatMode.HEAT.name());
                i.putExtra("minSetpoint", thermostat.getMinSetpoint(ThermostatMode.HEAT));
                i.putExtra("maxSetpoint", thermostat.getMaxSetpoint(ThermostatMode.HEAT));
                // The deadband extra is added only when isCarrier() is true and a deadband exists;
                // otherwise the adjust screen gets no deadband at all.
                if (thermostat.isCarrier() && thermostat.getDeadband() != null) {
                    i.putExtra("deadband", thermostat.getDeadband());
                }
                // No result is read here. On return, onResume re-formats both setpoints from
                // session.schedule, so the labels show whatever is stored there at that moment.
                startActivityForResult(i, 0);
                overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
            }
        });

        awayCoolingButton = findViewById(R.id.away_cooling);
        awayCoolingButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
          
                // Notify Flurry that we've pressed the adjust temp button
                FlurryAgent.logEvent("Button pressed: Away Cool");
                Intent i = new Intent(ScheduleAwayView.this, AdjustAwayTargetView.class);
                i.putExtra("mode", ThermostatMode.COOL.name());
                i.putExtra("minSetpoint", thermostat.getMinSetpoint(ThermostatMode.COOL));
                i.putExtra("maxSetpoint", thermostat.getMaxSetpoint(ThermostatMode.COOL));
                if (thermostat.isCarrier() && thermostat.getDeadband() != null) {
                    i.putExtra("deadband", thermostat.getDeadband());
                }
                startActivityForResult(i, 0);
                overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
            }
        });

        awayHeatingTemp = findViewById(R.id.away_heating_temp);
        awayCoolingTemp = findViewById(R.id.away_cooling_temp);

        finishButton = findViewById(R.id.finish_btn);

        finishButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finishSetup();

            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        thermostat = session.getThermostat(uuid);

        // If the thermostat is gone from the session, the screen closes without a transition
        // animation. The return skips the mode checks below, which would dereference it.
        if (thermostat == null) {
            DebugLog.warn(TAG, "thermostat null, finishing activity");
            finish();
            overridePendingTransition(0, 0);
            return;
        }

        // An unsupported mode hides its whole button row, so that row's temperature text is never
        // set.
        if (!thermostat.isSupportedThermostatMode(ThermostatMode.HEAT)) {
            awayHeatingButton.setVisibility(View.GONE);
        } else {
            awayHeatingTemp.setText(FormatUtils.formatTemperature(session.schedule.getAwayHeatSetpoint(),
                    session.useFahrenheit));
        }
        if (!thermostat.isSupportedThermostatMode(ThermostatMode.COOL)) {
            awayCoolingButton.setVisibility(View.GONE);
        } else {
            awayCoolingTemp.setText(FormatUtils.formatTemperature(session.schedule.getAwayCoolSetpoint(),
                    session.useFahrenheit));
        }
    }

    public final void finishSetup() {
        if (!finished) {
            finished = true;
            Map<String, String> scheduleWizzedParams = new HashMap<String, String>();
            // isScheduleWizzed is read before setIsScheduleWizzed(true) runs below, so the logged
            // value is the state before this setup finished.
            scheduleWizzedParams.put("alreadyWizzed", (Boolean.valueOf(thermostat
                    .isScheduleWizzed())).toString());
            scheduleWizzedParams.put("type", (Integer.valueOf(scheduleType)).toString());
            FlurryAgent.logEvent("Finished guided schedule setup", scheduleWizzedParams);

            // Now set the schedule on the device.
            thermostat.setSchedule(session.schedule);
            thermostat.setIsScheduleWizzed(true);
            // The pending schedule is handed to the app before being cleared; after this line
            // session.schedule is null and onResume would fail on it, so finish() must
            // follow.
            app.setSchedule(uuid, thermostat.getLocationId(), session.schedule, true);
            session.schedule = null;

            // The caller gets result code 8235 with no data intent.
            setResult(8235, null);

            finish();
        }
    }

}
