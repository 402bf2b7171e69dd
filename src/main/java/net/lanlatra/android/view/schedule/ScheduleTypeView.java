/*
 * Shows a list of schedule-type rows and, when one is tapped, builds a new working schedule in the
 * session with heat and cool settings for that type, then opens the next editing screen. onCreate
 * reads the thermostat uuid from the launching intent and makes the activity the click listener of
 * each ScheduleTypeRow directly inside R.id.parent. onClick uses that uuid to look up the
 * thermostat, fills session.schedule, and starts AdvancedSchedule or ComfortLevelView for a
 * result.
 */
package net.lanlatra.android.view.schedule;

import RadioThermostat.com.R;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import app.support.DebugLog;

import net.lanlatra.android.model.Schedule;
import net.lanlatra.android.model.ScheduleSettings;
import net.lanlatra.android.model.ScheduleType;
import net.lanlatra.android.model.Thermostat;
import net.lanlatra.android.model.ThermostatMode;

public class ScheduleTypeView extends ScheduleView implements View.OnClickListener {

    public final static String TAG = ScheduleTypeView.class.getSimpleName();

    public String thermostatUuid;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        if(extras != null) {
            // Without extras thermostatUuid stays null, and onClick then passes null to
            // session.getThermostat and to the next screen.
            thermostatUuid = extras.getString("uuid");
        }
        setContentView(R.layout.schedule_type_view);

        LinearLayout mainLayout = findViewById(R.id.parent);
        // Only direct children are checked, so a ScheduleTypeRow nested inside another layout gets
        // no listener and tapping it does nothing.
        for (int i = 0; i < mainLayout.getChildCount(); i++) {
            View view = mainLayout.getChildAt(i);
            if (view instanceof ScheduleTypeRow) {
                view.setOnClickListener(this);
            }
        }
    }

    @Override
    public void onClick(View view) {
        // The cast holds because onCreate registers this listener only on ScheduleTypeRow views.
        ScheduleTypeRow row = (ScheduleTypeRow)view;
        ScheduleType type = row.getType();
        DebugLog.debug(TAG,"Selected schedule type: "+type);

        Thermostat t = session.getThermostat(thermostatUuid);
        // Any working schedule already in the session is replaced, so the following screens start
        // from the settings built here.
        session.schedule = new Schedule();

        ScheduleSettings heat = t.getSchedule()!=null ? t.getSchedule().getScheduleSettings(ThermostatMode.HEAT) : null;
        // The thermostat's current heat settings are copied only when they have the chosen type
        // and are supported; otherwise fresh settings of that type are made. For example, if
        // existing heat settings have the picked type but are unsupported, they are dropped.
        ScheduleSettings heatSettings = heat!=null && heat.getType()==type && heat.isSupported()
                ? new ScheduleSettings(ThermostatMode.HEAT, t.getSchedule().getScheduleSettings(ThermostatMode.HEAT))
                : new ScheduleSettings(ThermostatMode.HEAT, type);
        session.schedule.putScheduleSettings(ThermostatMode.HEAT, heatSettings);

        ScheduleSettings cool = t.getSchedule()!=null ? t.getSchedule().getScheduleSettings(ThermostatMode.COOL) : null;
        ScheduleSettings coolSettings = cool!=null && cool.getType()==type && cool.isSupported()
                ? new ScheduleSettings(ThermostatMode.COOL, t.getSchedule().getScheduleSettings(ThermostatMode.COOL))
                : new ScheduleSettings(ThermostatMode.COOL, type);
        session.schedule.putScheduleSettings(ThermostatMode.COOL, coolSettings);

        // The mode handed on defaults to heat and falls back to cool when the thermostat does not
        // support heat.
        ThermostatMode mode = ThermostatMode.HEAT;
        if(!t.isSupportedThermostatMode(ThermostatMode.HEAT)) {
            mode = ThermostatMode.COOL;
        }

        Intent i;
        // Only ADVANCED goes to AdvancedSchedule, and it gets the tutorial and setup flags; every
        // other type goes to ComfortLevelView.
        if(type==ScheduleType.ADVANCED) {
            i = new Intent(this, AdvancedSchedule.class);
            i.putExtra("isTutorial",true);
            i.putExtra("isSetup",true);
        }
        else {
            i = new Intent(this, ComfortLevelView.class);
        }
        i.putExtra("uuid", thermostatUuid);
        i.putExtra("mode", mode.name());
        // Started for a result so that ScheduleView.onActivityResult can close this screen when
        // result code 8235 comes back from a cancel.
        startActivityForResult(i, 0);
        overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
    }
}
