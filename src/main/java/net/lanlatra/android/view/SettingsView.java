/*
 * Shows and edits the settings of one thermostat, chosen by the "uuid" intent extra. onCreate
 * binds the layout's rows and sets click handlers that either open other activities or show one of
 * the numbered dialogs. refreshView looks up the thermostat and its location in the session, then
 * shows, hides, enables and fills each row from that model. Most dialog buttons call an apply
 * method that changes the in-memory thermostat, sends the change through app and calls refreshView
 * again so the screen matches. Several click handlers read the thermostat field, so they rely on
 * refreshView having filled it first.
 */
package net.lanlatra.android.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import RadioThermostat.com.R;

import app.support.DebugLog;
import app.support.FormatUtils;

import com.flurry.android.FlurryAgent;

import java.util.Arrays;
import java.util.List;

import net.lanlatra.android.model.BatteryProfile;
import net.lanlatra.android.model.FeatureType;
import net.lanlatra.android.model.HoldMode;
import net.lanlatra.android.model.HumidityMode;
import net.lanlatra.android.model.Location;
import net.lanlatra.android.model.LuxControlLock;
import net.lanlatra.android.model.PowerSource;
import net.lanlatra.android.model.Thermostat;
import net.lanlatra.android.model.ThermostatMode;
import net.lanlatra.android.view.schedule.ScheduleIntroView;

/**
 * Relies on members inherited from PollingActivity: session, app, themeAttributes, TAG and
 * showDialogIfVisible; refreshView overrides a superclass method.
 */
public class SettingsView extends PollingActivity {

    /**
     * Dialog ids passed to showDialogIfVisible and matched one by one in onCreateDialog, so each
     * must be distinct.
     */
    private static final int DIALOG_CONFIGURATION = 867;
    private static final int DIALOG_BATTERY_PROFILE = 868;
    private static final int DIALOG_EDIT_SCHEDULE = 873;
    private static final int DIALOG_CONTROL_LOCK = 869;
    private static final int DIALOG_HUMIDITY_MODE_DEH = 870;
    private static final int DIALOG_HUMIDITY_MODE_HUM = 871;
    private static final int DIALOG_HUMIDITY_SETPOINT = 872;

    /**
     * Key of the shown thermostat, taken from the launching intent; passed to every child activity
     * and to every app call here except setHumiditySetpoint, which uses the thermostat's own UUID.
     */
    public String uuid;
    /**
     * Fetched again from the session on each refreshView call and null before the first one; click
     * handlers and dialogs read it without a null check.
     */
    public Thermostat thermostat;
    public Location location;
    /**
     * Holds only the humidity setpoint dialog, so onDestroy can dismiss it; the other dialogs are
     * returned to the framework instead.
     */
    public AlertDialog dialog;
    /**
     * Picker of the humidity setpoint dialog; its value is an index into that dialog's displayed
     * strings, not a percent.
     */
    public NumberPicker setpointPicker;
    public RadioGroup smartShiftGroup;
    public RadioButton onRadio, offRadio;
    public ImageView arrowHumidityMode;

    public TextView thermostatName, awayHeatingTemp, awayCoolingTemp,
            modelText, ipAddressText, deviceIdText, apiVersionText, firmwareVersionText,
            lastPostText, configurationText, batteryProfileText, controlLockText, humidityModeText,
            humiditySetpointText, awayHeatingLabel, awayCoolingLabel;

    public RelativeLayout awayHeatingRow, awayCoolingRow, repeatScheduleRow,
            smartShiftRow, renameRow, configurationRow, batteryProfileRow, controlLockRow, humidityModeRow, humiditySetpointRow,
            updateFirmwareRow, ipRow, firmwareVersionRow, apiVersionRow, lastPostRow;

    /**
     * Equipment choices offered by the configuration dialog, each carrying the text shown in the
     * configuration row; applyConfigurationOption maps each one to a list of thermostat modes.
     */
    public enum ConfigurationOption {
        HEATING("Heating"), AIR_CONDITIONING("Air Conditioning"), BOTH("Heating & A/C");

        public final String label;
        ConfigurationOption(String label) {
            this.label = label;
        }
        /**
         * Passing null throws a NullPointerException, since the label is read directly.
         */
        public static String labelOf(ConfigurationOption c) {
            return c.label;
        }
    }

    /**
     * Only binds views and attaches click handlers; no thermostat data is read here, because the
     * rows are filled later by refreshView.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a session nothing is inflated or bound and every view field stays null, so this
        // return has to stay ahead of setContentView.
        if (session == null) {
            return;
        }

        setContentView(R.layout.settings_view);
        Bundle extras = getIntent().getExtras();
        // When the extra is missing, uuid stays null and refreshView ends the activity.
        if(extras != null){
            uuid = extras.getString("uuid");
        }

        awayHeatingLabel = findViewById(R.id.away_heating_label);
        // The label text is set in code, replacing whatever the layout supplies.
        awayHeatingLabel.setText("Away Heat");
        awayHeatingRow = findViewById(R.id.away_heating);
        awayHeatingRow.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                FlurryAgent.logEvent("Button pressed: Away Heat");
                // Both away rows open the same activity and differ only in the "mode" extra, HEAT
                // here and COOL below; every child activity on this screen is started with request
                // code 0.
                Intent i = new Intent(SettingsView.this, AdjustAwayTargetView.class);
                i.putExtra("uuid", uuid);
                i.putExtra("mode", ThermostatMode.HEAT.name());
                startActivityForResult(i, 0);
                overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
            }
        });

        awayCoolingLabel = findViewById(R.id.away_cooling_label);
        awayCoolingLabel.setText("Away Cool");
        awayCoolingRow = findViewById(R.id.away_cooling);
        awayCoolingRow.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                FlurryAgent.logEvent("Button pressed: Away Cool");
                Intent i = new Intent(SettingsView.this, AdjustAwayTargetView.class);
                i.putExtra("uuid", uuid);
                i.putExtra("mode", ThermostatMode.COOL.name());
                startActivityForResult(i, 0);
                overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
            }
        });

        repeatScheduleRow = findViewById(R.id.repeat_schedule_setup);
        repeatScheduleRow.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                FlurryAgent.logEvent("Button pressed: Repeat Schedule Setup");
                // With smart shift active the user first gets a confirmation dialog whose positive
                // button calls openSchedule; otherwise the schedule opens at once.
                if (thermostat.isSmartShiftActive()) {
                    showDialogIfVisible(DIALOG_EDIT_SCHEDULE);
                } else {
                    openSchedule();
                }
            }
        });

        // Only the views are bound here; the smart shift listener is attached in refreshView,
        // after the stored state has been checked.
        smartShiftRow = findViewById(R.id.smart_shift);
        smartShiftGroup = findViewById(R.id.smart_shift_radio);
        onRadio = findViewById(R.id.on_radio);
        offRadio = findViewById(R.id.off_radio);

        renameRow = findViewById(R.id.rename);
        // Rename visibility is decided once from the theme, while the configuration row's
        // visibility is decided again on every refresh.
        renameRow.setVisibility((themeAttributes.renameEnabled) ? View.VISIBLE : View.GONE);
        renameRow.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                FlurryAgent.logEvent("Button pressed: Rename");
                Intent i = new Intent(SettingsView.this, RenameView.class);
                i.putExtra("uuid", uuid);
                startActivityForResult(i, 0);
                overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
            }
        });

        configurationRow = findViewById(R.id.configuration);
        configurationRow.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                FlurryAgent.logEvent("Button pressed: Configuration");
                SettingsView.this.showDialogIfVisible(DIALOG_CONFIGURATION);
            }
        });

        batteryProfileRow = findViewById(R.id.battery_profile);
        batteryProfileRow.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                FlurryAgent.logEvent("Button pressed: Battery Preference");
                SettingsView.this.showDialogIfVisible(DIALOG_BATTERY_PROFILE);
            }
        });

        controlLockRow = findViewById(R.id.control_lock);
        controlLockRow.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                FlurryAgent.logEvent("Button pressed: Control Lock");
                SettingsView.this.showDialogIfVisible(DIALOG_CONTROL_LOCK);
            }
        });

        humidityModeRow = findViewById(R.id.humidity_mode);
        humidityModeRow.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                FlurryAgent.logEvent("Button pressed: Humidity Mode");
                // Only DEHUMIDIFICATION and HUMIDIFICATION open a dialog; in AUTO_HUMIDIFICATION,
                // whose arrow refreshView hides, or in any other mode a tap does nothing. A null
                // humidity control would throw here, but refreshView hides the row in that case.
                if (thermostat.getHumidityControl().getHumidityMode() == HumidityMode.DEHUMIDIFICATION) {
                    SettingsView.this.showDialogIfVisible(DIALOG_HUMIDITY_MODE_DEH);
                } else if (thermostat.getHumidityControl().getHumidityMode() == HumidityMode.HUMIDIFICATION) {
                    SettingsView.this.showDialogIfVisible(DIALOG_HUMIDITY_MODE_HUM);
                }
            }
        });

        humiditySetpointRow = findViewById(R.id.humidity_setpoint);
        humiditySetpointRow.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                FlurryAgent.logEvent("Button pressed: Humidity Setpoint");
                SettingsView.this.showDialogIfVisible(DIALOG_HUMIDITY_SETPOINT);
            }
        });

        updateFirmwareRow = findViewById(R.id.update_firmware_row);
        updateFirmwareRow.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                FlurryAgent.logEvent("Button pressed: InfoView Update Firmware");
                Intent i = new Intent(SettingsView.this, UpdateFirmwareView.class);
                i.putExtra("uuid", uuid);
                startActivityForResult(i, 0);
                overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
            }
        });

        RelativeLayout modelRow = findViewById(R.id.model_row);
        // These info rows are shown or hidden in refreshView according to isRtcoa.
        ipRow = findViewById(R.id.ip_row);
        firmwareVersionRow = findViewById(R.id.firmware_version_row);
        apiVersionRow = findViewById(R.id.api_version_row);
        lastPostRow = findViewById(R.id.last_post_row);

        awayHeatingTemp = findViewById(R.id.away_heating_temp);
        awayCoolingTemp = findViewById(R.id.away_cooling_temp);
        thermostatName = findViewById(R.id.thermostat_name);
        configurationText = findViewById(R.id.current_configuration);
        batteryProfileText = findViewById(R.id.current_battery_profile);
        controlLockText = findViewById(R.id.current_control_lock);
        humidityModeText = findViewById(R.id.current_humidity_mode);
        humiditySetpointText = findViewById(R.id.current_humidity_setpoint_value);
        modelText = findViewById(R.id.model);
        ipAddressText = findViewById(R.id.ip_address);
        deviceIdText = findViewById(R.id.device_id);
        apiVersionText = findViewById(R.id.api_version);
        firmwareVersionText = findViewById(R.id.firmware_version);
        lastPostText = findViewById(R.id.last_post);
    }

    @Override
    public void refreshView() {
        // Each of the three lookups ends the activity with no transition animation when it yields
        // null; they run in this order because the thermostat needs the uuid and the location
        // needs the thermostat's location id.
        if(uuid == null){
            DebugLog.warn(TAG, "uuid null, finishing activity");
            finish();
            overridePendingTransition(0, 0);
            return;
        }
        thermostat = session.getThermostat(uuid);
        if(thermostat == null){
            DebugLog.warn(TAG, "thermostat null, finishing activity");
            finish();
            overridePendingTransition(0, 0);
            return;
        }
        // The location is needed below for the SMART_SHIFT feature check and for the time zone of
        // the last-post date.
        location = session.getLocation(thermostat.getLocationId());
        if (location == null) {
            DebugLog.warn(TAG, "location null, finishing activity");
            finish();
            overridePendingTransition(0, 0);
            return;
        }

        // The firmware update row and the four network and version rows appear only for
        // thermostats where isRtcoa is true.
        if (thermostat.isRtcoa()) {
            updateFirmwareRow.setVisibility(View.VISIBLE);
            ipRow.setVisibility(View.VISIBLE);
            firmwareVersionRow.setVisibility(View.VISIBLE);
            apiVersionRow.setVisibility(View.VISIBLE);
            lastPostRow.setVisibility(View.VISIBLE);
        } else {
            updateFirmwareRow.setVisibility(View.GONE);
            ipRow.setVisibility(View.GONE);
            firmwareVersionRow.setVisibility(View.GONE);
            apiVersionRow.setVisibility(View.GONE);
            lastPostRow.setVisibility(View.GONE);
        }

        configurationRow.setVisibility((themeAttributes.configurationEnabled) ? View.VISIBLE: View.GONE);

        // The battery row appears only for battery-powered thermostats; when the profile is null
        // the row reads "Unknown".
        if (thermostat.getPowerSource() == PowerSource.BATTERY) {
            batteryProfileRow.setVisibility(View.VISIBLE);
            batteryProfileText.setText((thermostat.getBatteryProfile() != null) ? thermostat.getBatteryProfile().getLabel() : "Unknown");
        } else {
            batteryProfileRow.setVisibility(View.GONE);
        }

        // The lock row appears only when the thermostat reports a lock level, and then shows that
        // level's label.
        if (thermostat.getLock() != null) {
            controlLockRow.setVisibility(View.VISIBLE);
            controlLockText.setText((thermostat.getLock() != null ? thermostat.getLock() : LuxControlLock.OFF).getLabel());
        } else {
            controlLockRow.setVisibility(View.GONE);
        }

        if (thermostat.getHumidityControl() != null) {
            // A null mode from getHumidityMode would throw a NullPointerException in this switch.
            switch (thermostat.getHumidityControl().getHumidityMode()) {
                // Auto mode has no user setpoint: the setpoint row and the arrow are hidden and
                // the mode text is pinned to the right edge.
                case AUTO_HUMIDIFICATION:
                    humidityModeRow.setVisibility(View.VISIBLE);
                    humiditySetpointRow.setVisibility(View.GONE);
                    humidityModeText.setText(thermostat.getHumidityControl().getHumidityMode().getValue());
                    arrowHumidityMode = findViewById(R.id.arrow_humidity_mode);
                    arrowHumidityMode.setVisibility(View.GONE);
                    setHumidityModeAlignment(false);
                    break;

                // Manual modes show the arrow and drop the right-edge alignment. When the setpoint
                // is switched off, the mode text reads off and the setpoint row is hidden;
                // otherwise the mode name shows and a setpoint of 45 reads "45%".
                case HUMIDIFICATION:
                case DEHUMIDIFICATION:
                    humidityModeRow.setVisibility(View.VISIBLE);
                    arrowHumidityMode = findViewById(R.id.arrow_humidity_mode);
                    arrowHumidityMode.setVisibility(View.VISIBLE);
                    setHumidityModeAlignment(true);
                    if (thermostat.getHumidityControl().isHumiditySetpointOff()) {
                        humidityModeText.setText(getResources().getString(R.string.settings_humidity_setpoint_off));
                        humiditySetpointRow.setVisibility(View.GONE);
                    } else {
                        humidityModeText.setText(thermostat.getHumidityControl().getHumidityMode().getValue());
                        int humiditySetpoint = thermostat.getHumidityControl().getHumiditySetpoint();
                        humiditySetpointText.setText(String.valueOf(humiditySetpoint) + "%");
                        humiditySetpointRow.setVisibility(View.VISIBLE);
                    }
                    break;

                // Any other mode hides both humidity rows.
                default:
                    humidityModeRow.setVisibility(View.GONE);
                    humiditySetpointRow.setVisibility(View.GONE);
                    break;
            }
        } else {
            humidityModeRow.setVisibility(View.GONE);
            humiditySetpointRow.setVisibility(View.GONE);
        }

        // Editing rows are disabled only when the thermostat is offline and also not directly
        // connected, so a direct connection keeps them usable while offline. Rename is never
        // disabled here; smart shift, repeat schedule and firmware update get their own rules
        // below.
        if (this.thermostat.isOffline() && !this.thermostat.isDirectlyConnected()) {
            awayHeatingRow.setEnabled(false);
            awayCoolingRow.setEnabled(false);
            configurationRow.setEnabled(false);
            batteryProfileRow.setEnabled(false);
            controlLockRow.setEnabled(false);
            humidityModeRow.setEnabled(false);
            humiditySetpointRow.setEnabled(false);
        } else {
            awayHeatingRow.setEnabled(true);
            awayCoolingRow.setEnabled(true);
            configurationRow.setEnabled(true);
            batteryProfileRow.setEnabled(true);
            controlLockRow.setEnabled(true);
            humidityModeRow.setEnabled(true);
            humiditySetpointRow.setEnabled(true);
        }

        // The smart shift row is set up only when the location has the feature and the thermostat
        // has a smart shift id; otherwise its visibility and state are left untouched.
        if (location.hasFeature(FeatureType.SMART_SHIFT) && thermostat.getSmartShiftId() != null) {
            smartShiftRow.setVisibility(View.VISIBLE);
            // The listener is removed before check() so that setting the radio to the stored state
            // does not run the handler and send a schedule change back; it is attached again right
            // after.
            smartShiftGroup.setOnCheckedChangeListener(null);

            if (thermostat.isSmartShift()) {
                smartShiftGroup.check(R.id.on_radio);
            } else {
                smartShiftGroup.check(R.id.off_radio);
            }

            smartShiftGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup radioGroup, int i) {
                    // Reads the group's current selection rather than the id argument. Turning
                    // smart shift on sends the thermostat's smart shift id as the schedule id, and
                    // turning it off sends 0.
                    boolean isChecked = smartShiftGroup.getCheckedRadioButtonId() == R.id.on_radio;
                    FlurryAgent.logEvent("Smart Shift " + ((isChecked) ? "enabled" : "disabled"));
                    thermostat.setIsSmartShift(isChecked);
                    app.setScheduleId(uuid, (isChecked) ? thermostat.getSmartShiftId() : 0);
                }
            });

            // Smart shift can't be changed while offline, even over a direct connection, or when
            // the mode is AUTO or OFF. Both radios are disabled along with the row, because
            // disabling a ViewGroup does not disable its child buttons.
            if (thermostat.isOffline() || this.thermostat.getThermostatMode() == ThermostatMode.AUTO || this.thermostat.getThermostatMode() == ThermostatMode.OFF) {
                smartShiftRow.setEnabled(false);
                onRadio.setEnabled(false);
                offRadio.setEnabled(false);
            } else {
                smartShiftRow.setEnabled(true);
                onRadio.setEnabled(true);
                offRadio.setEnabled(true);
            }
        }

        thermostatName.setText(thermostat.getName());
        // The configuration label comes from the supported modes: without COOL it is Heating and
        // only the away heat row shows; without HEAT it is Air Conditioning and only away cool
        // shows; with both, both rows show. For example, applyConfigurationOption(HEATING) stores
        // [HEAT, OFF], which leads to the first branch. Temperatures are formatted according to
        // session.useFahrenheit.
        if (!thermostat.isSupportedThermostatMode(ThermostatMode.COOL)) {
            configurationText.setText(ConfigurationOption.labelOf(ConfigurationOption.HEATING));
            awayHeatingRow.setVisibility(View.VISIBLE);
            awayHeatingTemp.setText(FormatUtils.formatTemperature(thermostat.getSchedule().getAwayHeatSetpoint(), session.useFahrenheit));
            awayCoolingRow.setVisibility(View.GONE);
        } else if (!thermostat.isSupportedThermostatMode(ThermostatMode.HEAT)) {
            configurationText.setText(ConfigurationOption.labelOf(ConfigurationOption.AIR_CONDITIONING));
            awayHeatingRow.setVisibility(View.GONE);
            awayCoolingRow.setVisibility(View.VISIBLE);
            awayCoolingTemp.setText(FormatUtils.formatTemperature(thermostat.getSchedule().getAwayCoolSetpoint(), session.useFahrenheit));
        } else {
            configurationText.setText(ConfigurationOption.labelOf(ConfigurationOption.BOTH));
            awayHeatingRow.setVisibility(View.VISIBLE);
            awayHeatingTemp.setText(FormatUtils.formatTemperature(thermostat.getSchedule().getAwayHeatSetpoint(), session.useFahrenheit));
            awayCoolingRow.setVisibility(View.VISIBLE);
            awayCoolingTemp.setText(FormatUtils.formatTemperature(thermostat.getSchedule().getAwayCoolSetpoint(), session.useFahrenheit));
        }
        // Schedule editing is blocked while offline, while away, while inLockedDrEvent is true, or
        // on a permanent hold unless smart shift is active.
        if (this.thermostat.isOffline() || this.thermostat.isAway() || this.thermostat.inLockedDrEvent() ||
                (this.thermostat.getHoldMode() == HoldMode.PERMANENT_HOLD && !this.thermostat.isSmartShiftActive())) {
            repeatScheduleRow.setEnabled(false);
        } else {
            repeatScheduleRow.setEnabled(true);
        }

        // Firmware update needs a direct connection, whether or not the thermostat is online.
        if (!this.thermostat.isDirectlyConnected()) {
            updateFirmwareRow.setEnabled(false);
        } else {
            updateFirmwareRow.setEnabled(true);
        }

        modelText.setText(this.thermostat.getModel());
        // A missing IP address is shown as "N/A".
        if (thermostat.getIpAddress() == null) {
            ipAddressText.setText("N/A");
        } else {
            ipAddressText.setText(this.thermostat.getIpAddress());
        }
        deviceIdText.setText(this.thermostat.getUUID());
        apiVersionText.setText(this.thermostat.getApiVersion());
        firmwareVersionText.setText(this.thermostat.getFirmwareVersion());

        // With no last-connected time the text is left alone, so it keeps the layout text or the
        // value from an earlier refresh.
        if (thermostat.getLastConnected() != null) {
            lastPostText.setText(FormatUtils.formatDateLong(thermostat.getLastConnected(), location.getTimeZone()));
        }
    }

    @Override
    public Dialog onCreateDialog(int id) {
        // Each id builds a new dialog. The three-choice dialogs map their positive, neutral and
        // negative buttons to the first, second and third option; for configuration these are
        // Heating, Air Conditioning and Both.
        if (DIALOG_CONFIGURATION == id) {
            return new AlertDialog.Builder(SettingsView.this)
                    .setTitle(getResources().getString(R.string.settings_configuration_dialog_title))
                    .setMessage(getResources().getString(R.string.settings_configuration_dialog_message))
                    .setPositiveButton(getResources().getString(R.string.settings_configuration_dialog_positive), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            applyConfigurationOption(ConfigurationOption.HEATING);
                        }
                    }).setNeutralButton(getResources().getString(R.string.settings_configuration_dialog_neutral), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            applyConfigurationOption(ConfigurationOption.AIR_CONDITIONING);
                        }
                    }).setNegativeButton(getResources().getString(R.string.settings_configuration_dialog_negative), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            applyConfigurationOption(ConfigurationOption.BOTH);
                        }
                    }).create();
        } else if (DIALOG_BATTERY_PROFILE == id) {
            // Battery choices in button order: high performance, balanced, optimized.
            return new AlertDialog.Builder(SettingsView.this)
                    .setTitle(getResources().getString(R.string.settings_battery_profile_dialog_title))
                    .setPositiveButton(getResources().getString(R.string.settings_battery_profile_dialog_positive), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            applyBatteryProfile(BatteryProfile.HIGH_PERFORMANCE);
                        }
                    }).setNeutralButton(getResources().getString(R.string.settings_battery_profile_dialog_neutral), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            applyBatteryProfile(BatteryProfile.BALANCED);
                        }
                    }).setNegativeButton(getResources().getString(R.string.settings_battery_profile_dialog_negative), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            applyBatteryProfile(BatteryProfile.OPTIMIZED);
                        }
                    }).create();
        } else if (DIALOG_CONTROL_LOCK == id) {
            // Lock choices in button order: off, level 1, level 2.
            return new AlertDialog.Builder(SettingsView.this)
                    .setTitle(getResources().getString(R.string.settings_control_lock_dialog_title))
                    .setPositiveButton(getResources().getString(R.string.settings_control_lock_dialog_positive), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            applyControlLock(LuxControlLock.OFF);
                        }
                    }).setNeutralButton(getResources().getString(R.string.settings_control_lock_dialog_neutral), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            applyControlLock(LuxControlLock.LEVEL_1);
                        }
                    }).setNegativeButton(getResources().getString(R.string.settings_control_lock_dialog_negative), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            applyControlLock(LuxControlLock.LEVEL_2);
                        }
                    }).create();
        } else if (DIALOG_HUMIDITY_MODE_HUM == id) {
            // The humidify and dehumidify dialogs differ only in the text of the negative button:
            // the positive button turns the setpoint off, and the negative button turns it back on
            // through applyHumiditySetpointOff.
            return new AlertDialog.Builder(SettingsView.this)
                    .setTitle(getResources().getString(R.string.settings_humidity_mode_dialog_title))
                    .setPositiveButton(getResources().getString(R.string.settings_humidity_setpoint_off), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            applyHumiditySetpointOff(true);
                        }
                    }).setNegativeButton(getResources().getString(R.string.settings_humidity_mode_dialog_humidification), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            applyHumiditySetpointOff(false);
                        }
                    }).create();
        } else if (DIALOG_HUMIDITY_MODE_DEH == id) {
            return new AlertDialog.Builder(SettingsView.this)
                    .setTitle(getResources().getString(R.string.settings_humidity_mode_dialog_title))
                    .setPositiveButton(getResources().getString(R.string.settings_humidity_setpoint_off), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            applyHumiditySetpointOff(true);
                        }
                    }).setNegativeButton(getResources().getString(R.string.settings_humidity_mode_dialog_dehumidification), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            applyHumiditySetpointOff(false);
                        }
                    }).create();
        } else if (DIALOG_HUMIDITY_SETPOINT == id) {
            LayoutInflater inflater = getLayoutInflater();
            View dialogView = inflater.inflate(R.layout.set_hum_dialogue, null);
            setpointPicker = dialogView.findViewById(R.id.setpointPicker);
            // The picker lists the default range in steps of 5, as strings indexed from 0. For a
            // range of [20, 60] the array holds (60-20)/5+1 = 9 entries: 20, 25, ..., 60. The
            // range list must have at least two elements.
            int start = this.thermostat.getHumidityControl().getDefaultHumiditySetpointRange().get(0);
            int stop = this.thermostat.getHumidityControl().getDefaultHumiditySetpointRange().get(1);
            int step = 5;
            final String[] displayedValues = new String[(stop-start)/step + 1];
            int index = 0;
            for (int percent = start; percent <= stop; percent += step) {
                displayedValues[index++] = String.valueOf(percent);
            }

            // Blocking descendant focus stops the inner text field from taking focus, so values
            // are chosen by scrolling rather than typing; with wrapping off, the wheel stops at
            // both ends.
            setpointPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
            setpointPicker.setWrapSelectorWheel(false);
            // Picker values run from 0 to length-1, so each value is a direct index into
            // displayedValues.
            setpointPicker.setMinValue(0);
            setpointPicker.setMaxValue(displayedValues.length-1);
            setpointPicker.setDisplayedValues(displayedValues);
            // Selects the entry whose text equals the current setpoint. A setpoint off the 5-step
            // grid, such as 43, matches nothing, and the picker value is then not set here.
            for (index = 0; index < displayedValues.length; ++index) {
                if (displayedValues[index].equals(String.valueOf(this.thermostat.getHumidityControl().getHumiditySetpoint()))) {
                    setpointPicker.setValue(index);
                }
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(SettingsView.this);
            builder.setView(dialogView)
                    .setTitle(R.string.settings_humidity_setpoint_dialog_title)
                    .setPositiveButton(getResources().getString(R.string.set_button_positive), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Turns the chosen string back into a number; with the list above,
                            // index 3 gives "35" and then 35.0.
                            setHumiditySetpoint(Double.valueOf(displayedValues[setpointPicker.getValue()]));
                        }
                    })
                    .setNegativeButton(getResources().getString(R.string.cancel_button_negative), null);
            // Shown directly and kept in a field so onDestroy can dismiss it
            dialog = builder.create();
            // This branch does not return the dialog; control goes on to the super.onCreateDialog
            // call below.
            dialog.show();
        } else if (DIALOG_EDIT_SCHEDULE == id) {
            return new AlertDialog.Builder(SettingsView.this)
                    .setMessage(getResources().getString(R.string.settings_edit_schedule_dialog_message))
                    .setPositiveButton(getResources().getString(R.string.settings_edit_schedule_dialog_positive), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            openSchedule();
                        }
                    }).setNegativeButton(getResources().getString(R.string.settings_edit_schedule_dialog_negative), null).create();
        }
        // Ids not handled above are passed on to the superclass.
        return super.onCreateDialog(id);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The null check covers screens on which the setpoint dialog was never opened.
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * OFF is part of every choice, and BOTH, like any other value, gets the default list of HEAT,
     * COOL and OFF. The local thermostat is updated, the list is sent through app, and refreshView
     * redraws the configuration and away rows.
     */
    public final void applyConfigurationOption(ConfigurationOption selected) {
        List<ThermostatMode> supportedThermostatModes;
        switch (selected) {
            case HEATING:
                supportedThermostatModes = Arrays.asList(ThermostatMode.HEAT, ThermostatMode.OFF);
                break;
            case AIR_CONDITIONING:
                supportedThermostatModes = Arrays.asList(ThermostatMode.COOL, ThermostatMode.OFF);
                break;
            default:
                supportedThermostatModes = Arrays.asList(ThermostatMode.HEAT, ThermostatMode.COOL, ThermostatMode.OFF);
                break;
        }
        thermostat.setSupportedThermostatModes(supportedThermostatModes);
        app.setAvailableModes(uuid, supportedThermostatModes);
        refreshView();
    }

    /**
     * Same pattern as applyConfigurationOption: update the local thermostat, send the change
     * through app with uuid, then redraw.
     */
    public final void applyBatteryProfile(BatteryProfile bp) {
        thermostat.setBatteryProfile(bp);
        app.setBatteryProfile(uuid, bp);
        refreshView();
    }

    /**
     * Same pattern: store the lock level locally, send it through app, then redraw so the lock row
     * shows the new label.
     */
    public final void applyControlLock(LuxControlLock level) {
        thermostat.setLock(level);
        app.setLuxControlLock(uuid, level);
        refreshView();
    }

    /**
     * Shared by the repeat-schedule row and the smart shift confirmation dialog; the schedule
     * screen slides up while this screen leaves with no animation.
     */
    public final void openSchedule() {
        Intent i = new Intent(SettingsView.this, ScheduleIntroView.class);
        i.putExtra("uuid", uuid);
        startActivityForResult(i, 0);
        overridePendingTransition(R.anim.slide_up, 0);
    }

    /**
     * The value is truncated to an int before it is compared with the current setpoint, so nothing
     * is logged, shown or sent when the picked whole number is unchanged; 45.0 against a stored 45
     * is skipped. On a change the text updates at once without refreshView, and app receives the
     * setpoint as read back from the model, together with the current mode.
     */
    public final void setHumiditySetpoint(Double humiditySetpoint) {
        if (!Integer.valueOf(humiditySetpoint.intValue()).equals(thermostat.getHumidityControl().getHumiditySetpoint())) {
            FlurryAgent.logEvent("Updated humidity setpoint");
            humiditySetpointText.setText(String.valueOf((int) Math.floor(humiditySetpoint)) + "%");
            thermostat.getHumidityControl().setHumiditySetpoint(humiditySetpoint);
            app.setHumiditySetpoint(thermostat.getUUID(),thermostat.getHumidityControl().getHumiditySetpoint(),thermostat.getHumidityControl().getHumidityMode());
        }
    }

    /**
     * Passing 0 as the subject to addRule removes the right-edge alignment, which suits rows that
     * show the arrow; without the arrow the text is aligned to the parent's right edge. A null
     * argument would throw when unboxed.
     */
    public final void setHumidityModeAlignment(Boolean indented) {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) humidityModeText.getLayoutParams();
        if (indented) {
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
        } else {
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        }
        // The params are set back on the view so the changed rules are applied.
        humidityModeText.setLayoutParams(layoutParams);
    }

    /**
     * true turns the humidity setpoint off and false turns it back on. The flag is stored in the
     * model and sent through app, and refreshView then switches the mode text and the setpoint row
     * to match.
     */
    public final void applyHumiditySetpointOff(boolean humiditySetpointOff) {
        thermostat.getHumidityControl().setHumiditySetpointOff(humiditySetpointOff);
        app.commandTurnOffHumidifierDehumidifierWhenThermOff(uuid,humiditySetpointOff);
        refreshView();
    }
}
