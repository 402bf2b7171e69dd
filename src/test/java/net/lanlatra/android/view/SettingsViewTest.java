/*
 * Exercises SettingsView against the cloud object from StandInTest. Each test seeds the cloud
 * JSON, signs in from a stored session, opens a thermostat's settings, acts on its rows and
 * dialogs, then checks the POST bodies and the redrawn rows. The static helpers signedIn, gear and
 * choose, and the LIVING and CABIN ids, are shared with RenameAndAwayTargetTest through a static
 * import. posted polls the last POST to a gateway, and refresh reloads everything and blocks until
 * the screen has been redrawn after a new GET.
 */
package net.lanlatra.android.view;

import static net.lanlatra.android.view.ThermostatViewTest.findText;
import static net.lanlatra.android.view.ThermostatViewTest.follow;
import static net.lanlatra.android.view.ThermostatViewTest.texts;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.google.gson.JsonObject;

import net.lanlatra.android.StandInTest;
import net.lanlatra.android.model.ThermostatMode;
import net.lanlatra.android.view.schedule.ScheduleIntroView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.CloudStandIn;

public class SettingsViewTest extends StandInTest {
    /**
     * Gateway ids of the two thermostats in the cloud data, named Living Room and Cabin on screen.
     */
    static final String LIVING = "5cdad4000101", CABIN = "5cdad4000201";
    /**
     * Set by settings so a test can open a second thermostat from the same list, as
     * showsRowsFromStandIn does with Cabin.
     */
    LocationView list;

    /** No device here: discovery goes where no other test run's device stand-in answers. */
    @Before
    public void noDevice() {
        app.getPreferences().setDiscoveryAddress("127.0.0.2");
    }

    /**
     * Stores the session, signs in, keeps the list in the field and opens the named thermostat's
     * settings, so a test needs no other setup.
     */
    SettingsView settings(String name) {
        storeSession();
        list = signedIn();
        return gear(list, name);
    }

    /** Starts the app with the stored session and returns the list it opens. */
    static LocationView signedIn() {
        Authentication a = Robolectric.buildActivity(Authentication.class).setup().get();
        // Authentication starts the list only after its sign-in work completes, so the test polls
        // for a started activity before following it.
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        return follow(a, LocationView.class);
    }

    /** Opens the thermostat from the list and its settings from the gear. */
    static SettingsView gear(LocationView list, String name) {
        // The row is found by its shown text, so name is the display name, not the gateway id.
        findText(list.locationList, name).performClick();
        ThermostatView t = follow(list, ThermostatView.class);
        t.settingsButton.performClick();
        return follow(t, SettingsView.class);
    }

    /** Taps a settings row and a button of the dialog it opens. */
    static void choose(View row, int button) {
        row.performClick();
        // Idling the main looper shows the click's dialog before getLatestDialog reads it, and the
        // second idle runs what the button queued on the main thread before choose returns.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(d.isShowing());
        // button is one of DialogInterface's BUTTON_POSITIVE, BUTTON_NEGATIVE or BUTTON_NEUTRAL.
        d.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until the last POST to /rest/gateways/{id} carries the key with this JSON value. */
    void posted(String id, String key, String json) {
        // Only the last POST counts, and the value is compared as compact JSON text: a string
        // needs its quotes ("\"OPTIMIZED\""), an object its braces. A later POST to the same
        // gateway without the key keeps the wait from ending.
        waitFor(() -> { CloudStandIn.Req r = cloud.lastRequest("POST", "/rest/gateways/" + id); return r != null && r.json().has(key) && json.equals(r.json().get(key).toString()); });
    }

    /** Refreshes as ThermostatView's refresh button does and waits for the redraw after a fresh GET. */
    void refresh() {
        // A one-element array lets the anonymous receiver set the flag.
        boolean[] done = {false};
        // Cleared first so the GET check below sees only a request made by this refresh.
        cloud.clearRequests();
        BroadcastReceiver r = new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent i) {
                // The |= keeps done true once set; a broadcast counts only when updating is false
                // and a thermostats GET has been logged since the clear.
                done[0] |= !app.getAppState().updating && cloud.lastRequest("GET", "/rest/thermostats") != null;
            }
        };
        app.registerReceiver(r, new IntentFilter("RadioThermostat.com.REFRESH_VIEW_BROADCAST_SIGNAL"));
        // Raised before the fetch so that a broadcast sent before the flag is cleared again does
        // not end the wait.
        app.getAppState().updating = true;
        app.fetchAllSettings(true, true);
        waitFor(() -> done[0]);
        // Unregistered after each refresh so receivers do not pile up over the several refreshes a
        // test makes.
        app.unregisterReceiver(r);
    }

    @Test
    public void showsRowsFromStandIn() {
        SettingsView s = settings("Living Room");
        assertEquals("62°", s.awayHeatingTemp.getText().toString());
        assertEquals("85°", s.awayCoolingTemp.getText().toString());
        assertEquals("Heating & A/C", s.configurationText.getText().toString());
        assertEquals("Living Room", s.thermostatName.getText().toString());
        assertEquals(View.VISIBLE, s.smartShiftRow.getVisibility());
        assertTrue(s.offRadio.isChecked());
        assertEquals("CT80 Rev B2", s.modelText.getText().toString());
        assertEquals("N/A", s.ipAddressText.getText().toString());
        assertEquals(LIVING, s.deviceIdText.getText().toString());
        assertEquals("113", s.apiVersionText.getText().toString());
        assertEquals("1.04.84", s.firmwareVersionText.getText().toString());
        // Only the shape of the last-post time is checked: two-digit month and day, four-digit
        // year, and a 12-hour clock with AM or PM.
        assertTrue(s.lastPostText.getText().toString().matches("\\d\\d/\\d\\d/\\d{4} \\d+:\\d\\d [AP]M"));
        // Living Room hides the battery, lock and humidity rows; Cabin below shows all four and
        // hides Smart Shift and IP instead.
        for (View gone : new View[] {s.batteryProfileRow, s.controlLockRow, s.humidityModeRow, s.humiditySetpointRow}) {
            assertEquals(View.GONE, gone.getVisibility());
        }
        SettingsView cabin = gear(list, "Cabin");
        assertEquals("Balanced", cabin.batteryProfileText.getText().toString());
        assertEquals("Unlocked", cabin.controlLockText.getText().toString());
        assertEquals("Humidification", cabin.humidityModeText.getText().toString());
        assertEquals("40%", cabin.humiditySetpointText.getText().toString());
        assertEquals(View.GONE, cabin.smartShiftRow.getVisibility());
        assertEquals(View.GONE, cabin.ipRow.getVisibility());
    }

    @Test
    public void configurationSendsSupportedModes() {
        SettingsView s = settings("Living Room");
        // BUTTON_POSITIVE picks heating only, posted as a mode list that keeps OFF.
        choose(s.configurationRow, DialogInterface.BUTTON_POSITIVE);
        posted(LIVING, "tmode_supported", "[\"HEAT\",\"OFF\"]");
        // The text and the cool row are checked after a reload, so they reflect what the cloud
        // stored.
        refresh();
        assertEquals("Heating", s.configurationText.getText().toString());
        assertEquals(View.GONE, s.awayCoolingRow.getVisibility());
        assertFalse(app.getAppState().getThermostat(LIVING).isSupportedThermostatMode(ThermostatMode.COOL));
        // BUTTON_NEUTRAL picks air conditioning; its two checks run without refresh().
        choose(s.configurationRow, DialogInterface.BUTTON_NEUTRAL);
        posted(LIVING, "tmode_supported", "[\"COOL\",\"OFF\"]");
        assertEquals("Air Conditioning", s.configurationText.getText().toString());
        assertEquals(View.GONE, s.awayHeatingRow.getVisibility());
    }

    @Test
    public void luxChoicesArePostedAndShownAfterRefresh() {
        SettingsView s = settings("Cabin");
        // In these dialogs BUTTON_NEGATIVE picks OPTIMIZED for the battery profile and LEVEL_2 for
        // the lock, shown after the reload as Optimized and Fully Locked.
        choose(s.batteryProfileRow, DialogInterface.BUTTON_NEGATIVE);
        posted(CABIN, "batteryProfile", "\"OPTIMIZED\"");
        choose(s.controlLockRow, DialogInterface.BUTTON_NEGATIVE);
        posted(CABIN, "lock", "\"LEVEL_2\"");
        s.humiditySetpointRow.performClick();
        // Index 8 of 10, 15, ... is 10 + 8 × 5 = 50; nothing is sent until the positive button is
        // pressed.
        s.setpointPicker.setValue(8); // 10, 15, ... 50
        s.dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        posted(CABIN, "humidityControl", "{\"humidificationSetpoint\":50}");
        s.humiditySetpointRow.performClick();
        s.dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // 50 again: not posted again
        // BUTTON_POSITIVE on the mode dialog turns humidity control off.
        choose(s.humidityModeRow, DialogInterface.BUTTON_POSITIVE);
        posted(CABIN, "humidityControl", "{\"humiditySetpointOff\":true}");
        // Counts every request whose body has humidificationSetpoint, so confirming 50 a second
        // time must not have added a POST.
        assertEquals(1, cloud.getRequests().stream().filter(r -> r.path.equals("/rest/gateways/" + CABIN)
                && r.body.contains("humidificationSetpoint")).count());

        refresh();
        assertEquals("Optimized", s.batteryProfileText.getText().toString());
        assertEquals("Fully Locked", s.controlLockText.getText().toString());
        assertEquals("Off", s.humidityModeText.getText().toString());
        // With humidity off the setpoint row is hidden; turning it back on brings back 50%, the
        // value posted earlier.
        assertEquals(View.GONE, s.humiditySetpointRow.getVisibility());
        choose(s.humidityModeRow, DialogInterface.BUTTON_NEGATIVE);
        posted(CABIN, "humidityControl", "{\"humiditySetpointOff\":false}");
        refresh();
        assertEquals("Humidification", s.humidityModeText.getText().toString());
        assertEquals("50%", s.humiditySetpointText.getText().toString());
    }

    @Test
    public void smartShiftSendsScheduleIdAndScheduleRowOpensIntro() {
        // The cloud JSON's heat setpoint is flagged smartShift before sign-in; after the on tap
        // the test waits for the app's thermostat to report Smart Shift active.
        cloud.getThermostat(LIVING).getAsJsonObject("currentSetpoint").getAsJsonObject("HEAT").addProperty("smartShift", true);
        SettingsView s = settings("Living Room");
        s.onRadio.performClick();
        // Turning Smart Shift on posts scheduleId 7; turning it off below posts 0.
        posted(LIVING, "scheduleId", "7");
        waitFor(() -> app.getAppState().getThermostat(LIVING).isSmartShiftActive());
        s.refreshView();
        assertTrue(s.onRadio.isChecked());
        assertTrue(s.repeatScheduleRow.isEnabled());
        // With Smart Shift on, the repeat-schedule row is enabled, and confirming its dialog
        // starts ScheduleIntroView with this thermostat's id as uuid.
        choose(s.repeatScheduleRow, DialogInterface.BUTTON_POSITIVE);
        Intent next = shadowOf(s).getNextStartedActivity();
        assertEquals(ScheduleIntroView.class.getName(), next.getComponent().getClassName());
        assertEquals(LIVING, next.getStringExtra("uuid"));
        s.offRadio.performClick();
        posted(LIVING, "scheduleId", "0");
    }

    @Test
    public void dehumidifierSetpointAndAutoHumidification() {
        JsonObject hc = cloud.getThermostat(CABIN).getAsJsonObject("humidityControl");
        // hc is kept so the mode can be changed again before the later refresh.
        hc.addProperty("humidityMode", "DEHUMIDIFICATION");
        SettingsView s = settings("Cabin");
        assertEquals("Dehumidification", s.humidityModeText.getText().toString());
        s.humiditySetpointRow.performClick();
        // Dehumidification offers 10 to 60 by 5, eleven values, and starts at 55; index 7 is 10 +
        // 7 × 5 = 45.
        assertEquals(11, s.setpointPicker.getDisplayedValues().length); // 10..60 by 5
        assertEquals("55", s.setpointPicker.getDisplayedValues()[s.setpointPicker.getValue()]);
        s.setpointPicker.setValue(7);
        s.dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        posted(CABIN, "humidityControl", "{\"dehumidificationSetpoint\":45}");

        hc.addProperty("humidityMode", "AUTO_HUMIDIFICATION");
        refresh();
        assertEquals("Auto Humidification", s.humidityModeText.getText().toString());
        assertEquals(View.GONE, s.arrowHumidityMode.getVisibility());
        assertEquals(View.GONE, s.humiditySetpointRow.getVisibility());
        // In auto humidification the mode row has no arrow and opens no dialog, so the latest
        // dialog is the same object after the click.
        Object before = ShadowAlertDialog.getLatestDialog();
        s.humidityModeRow.performClick();
        assertSame(before, ShadowAlertDialog.getLatestDialog());
    }

    @Test
    public void offModeAndOfflineDisableControls() {
        // With the thermostat in OFF, the Smart Shift on radio is disabled while the away and
        // schedule rows stay usable.
        cloud.setThermostatField(LIVING, "tmode", "OFF");
        SettingsView s = settings("Living Room");
        assertFalse(s.onRadio.isEnabled());
        assertTrue(s.awayHeatingRow.isEnabled());
        assertTrue(s.repeatScheduleRow.isEnabled());
        // Once the cloud reports the thermostat disconnected and the app reloads, all five
        // controls are disabled.
        cloud.setConnected(LIVING, false);
        refresh();
        for (View v : new View[] {s.awayHeatingRow, s.awayCoolingRow, s.configurationRow, s.repeatScheduleRow, s.smartShiftRow}) {
            assertFalse(v.isEnabled());
        }
    }

    @Test
    public void failedPostRevertsOrDropsThermostat() {
        SettingsView s = settings("Cabin");
        // The path is a regular expression matching any gateway POST; a 500 reverts the row to
        // Balanced and opens MercuryDialog with the status name as msg.
        cloud.forceStatus("POST", "/rest/gateways/.*", 500);
        choose(s.batteryProfileRow, DialogInterface.BUTTON_NEGATIVE);
        waitFor(() -> "Balanced".equals(s.batteryProfileText.getText().toString()));
        Intent error = shadowOf(app).getNextStartedActivity();
        assertEquals(MercuryDialog.class.getName(), error.getComponent().getClassName());
        assertEquals("INTERNAL_SERVER_ERROR", error.getStringExtra("msg"));
        // A 403 on a POST closes the settings screen and removes Cabin from the app state, so
        // getThermostat returns null.
        cloud.forceStatus("POST", "/rest/gateways/.*", 403);
        choose(s.controlLockRow, DialogInterface.BUTTON_NEGATIVE);
        waitFor(s::isFinishing);
        assertNull(app.getAppState().getThermostat(CABIN));
    }
}
