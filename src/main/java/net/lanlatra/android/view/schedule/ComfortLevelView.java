/*
 * Screen where the user picks a comfort-level row for the heat or cool schedule being set up.
 * onCreate reads the thermostat uuid and mode from the intent extras, and setupScreen looks the
 * thermostat up in the session. A row click stores that row's temps. It may also copy the heat
 * schedule into cool, either directly or after asking in dialog 1000. launchScheduleEditor writes
 * the temps into the mode's schedule settings, applies the deadband, and starts the editor
 * activity that matches the schedule type.
 */
package net.lanlatra.android.view.schedule;

import RadioThermostat.com.R;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.support.DebugLog;

import net.lanlatra.android.model.ScheduleSettings;
import net.lanlatra.android.model.ScheduleType;
import net.lanlatra.android.model.Thermostat;
import net.lanlatra.android.model.ThermostatMode;

public class ComfortLevelView extends ScheduleView implements View.OnClickListener{

    public static final String TAG = ComfortLevelView.class.getSimpleName();

    public String uuid;
    public Thermostat thermostat;
    public ThermostatMode mode;
    public double[] temps;

    public TextView subheader;
    public ImageView modeIcon;

    @Override
    public boolean setupScreen(){
        // Returns false at once when the base setup fails, so no thermostat lookup happens.
        if (!super.setupScreen())
            return false;

        thermostat = session.getThermostat(uuid);

        // With no thermostat for the uuid the screen cannot work, so it sets result code 8235,
        // closes with no transition animation and reports false to its caller.
        if (thermostat == null) {
            DebugLog.warn(TAG, "thermostat null, finishing activity");
            setResult(8235, null);
            finish();
            overridePendingTransition(0, 0);
            return false;
        }
        return true;
    }

    // Keeps the heat and cool setpoints apart by the thermostat's deadband
    public final void applyDeadband(){
        // Does nothing unless isCarrier is true and a deadband is set.
        if (thermostat.isCarrier() && thermostat.getDeadband() != null){
            ScheduleSettings settings = session.schedule.getScheduleSettings(mode);
            // The opposite mode is COOL when HEAT is being edited, and HEAT for any other mode.
            ScheduleSettings oppositeSettings = session.schedule.getScheduleSettings(mode == ThermostatMode.HEAT ? ThermostatMode.COOL : ThermostatMode.HEAT );

            // When heat is edited, or cool is edited on a thermostat without heat support, the
            // edited settings stay fixed and the opposite mode's temps are adjusted against them.
            // Otherwise the edited mode's own temps are adjusted against the opposite mode. For
            // example, editing COOL on a heat-capable thermostat shifts the COOL temps.
            if (mode == ThermostatMode.HEAT || ( mode == ThermostatMode.COOL && !thermostat.isSupportedThermostatMode(ThermostatMode.HEAT))){
                // The opposite mode may have no settings yet, and then nothing is adjusted.
                if (oppositeSettings != null)
                    oppositeSettings.adjustTempsForDeadband(settings, thermostat.getDeadband());
            }else {
                settings.adjustTempsForDeadband(oppositeSettings, thermostat.getDeadband());
            }
        }
    }

    public final void copyHeatToCool(){
        ThermostatMode cool = ThermostatMode.COOL;
        // Replaces the cool settings with a ScheduleSettings built from the heat settings and
        // tagged COOL, so the editor opened next starts from the heat schedule times.
        session.schedule.putScheduleSettings(cool, new ScheduleSettings(cool,session.schedule.getScheduleSettings(ThermostatMode.HEAT)));
    }

    public final void launchScheduleEditor(boolean isTutorial){
        // The picked temps must be written before applyDeadband, which works on the stored
        // settings.
        session.schedule.getScheduleSettings(mode).setTemps(temps);

        applyDeadband();

        Intent newIntent = null;
        // The settings' type picks the editor: weekday/weekend, weekday/Saturday/Sunday, or
        // seven-day.
        ScheduleType type = session.schedule.getScheduleSettings(mode).getType();
        if (type == ScheduleType.WEEKDAY_WEEKEND) {
            newIntent = new Intent(this, WeekdayWeekendSchedule.class);
        } else if (type == ScheduleType.WEEKDAY_SATURDAY_SUNDAY){
            newIntent = new Intent(this, WeekdaySatSunSchedule.class);
        } else if (type == ScheduleType.SEVEN_DAY){
            newIntent = new Intent(this, SevenDaySchedule.class);
        }
        newIntent.putExtra("uuid", uuid);
        newIntent.putExtra("mode", mode.name());
        newIntent.putExtra("isTutorial", isTutorial);
        newIntent.putExtra("isSetup", true);
        startActivityForResult(newIntent, 0);
        overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
    }

    @Override
    public void onClick(View view) {
        // Each comfort row supplies its own temps, and they must be stored before
        // launchScheduleEditor reads them.
        temps = ((ComfortLevelRow)view).getTemps();
        // A non-heat mode on a heat-capable thermostat can reuse the heat schedule. When isCarrier
        // is true it is copied without asking; otherwise dialog 1000 asks. Heat setup, or setup on
        // a thermostat without heat, opens the editor in tutorial mode.
        if (mode != ThermostatMode.HEAT && thermostat.isSupportedThermostatMode(ThermostatMode.HEAT)){
            if (thermostat.isCarrier()){
                copyHeatToCool();
                launchScheduleEditor(false);
            } else{
                showDialogIfVisible(1000);
            }
        } else{
            launchScheduleEditor(true);
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Nothing is built when the base onCreate left no session.
        if(session == null)
            return;

        Bundle extras = this.getIntent().getExtras();
        if (extras != null) {
            uuid = extras.getString("uuid");
            // The extra is parsed by name, so it must hold the exact name of a ThermostatMode
            // constant.
            mode = ThermostatMode.valueOf(extras.getString("mode"));
        }

        // Restores the temps handed over by onRetainNonConfigurationInstance before a
        // configuration change.
        if (getLastNonConfigurationInstance() instanceof double[]){
            temps = (double[]) getLastNonConfigurationInstance();
        }
        setContentView(R.layout.comfort_level_view);

        subheader = findViewById(R.id.subheader);
        // Builds text such as "Set your HEATING preference" from the mode name.
        subheader.setText("Set your " + mode.name() + "ING preference");

        modeIcon = findViewById(R.id.mode_icon);
        modeIcon.setImageDrawable( getResources().getDrawable(mode == ThermostatMode.HEAT ? R.drawable.ic_heat_comfort : R.drawable.ic_cool_comfort ) );

        LinearLayout parent = findViewById(R.id.parent);
        // Only children that are ComfortLevelRow get the mode description, the temperature unit
        // and this activity as click listener.
        for (int i = 0; i <= parent.getChildCount(); i++){
            View row = parent.getChildAt(i);
            if (row instanceof ComfortLevelRow){
                ComfortLevelRow comfortRow = (ComfortLevelRow)row;
                comfortRow.updateDescription(mode,session.useFahrenheit);
                comfortRow.setOnClickListener(this);
            }
        }
    }

    // Keep the chosen temps across configuration changes
    @Override
    public Object onRetainNonConfigurationInstance() {return temps;}

    @Override
    public Dialog onCreateDialog(int id) {
        // Id 1000 is the one onClick requests. Yes copies heat into cool and opens the editor
        // outside tutorial mode; No leaves cool as it was and opens the editor in tutorial mode.
        if (1000 == id){
           return new AlertDialog.Builder(this).setMessage("Would you like to use your heat schedule times to control air conditioning?")
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            copyHeatToCool();
                            launchScheduleEditor(false);
                        }})
                    .setNegativeButton("No", new DialogInterface.OnClickListener(){
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            launchScheduleEditor(true);
                        }
                    }).create();
        }
        return super.onCreateDialog(id);
    }
}
