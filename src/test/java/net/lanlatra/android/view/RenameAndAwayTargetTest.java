/*
 * Drives the settings screen's rename and away-target editors against the cloud object inherited
 * from StandInTest, and checks what each edit posts and what the screens show afterwards. Each
 * test seeds the cloud's thermostat JSON, signs in with storeSession and signedIn, and opens
 * settings with gear. It then clicks through RenameView or AdjustAwayTargetView and waits with
 * waitFor until the cloud, or the started device, holds the new value. The away-target tests cover
 * the step limit, the choice between "Start", which also posts the active target, and "Save",
 * which does not, and Celsius display with Fahrenheit posting.
 */
package net.lanlatra.android.view;

import static net.lanlatra.android.view.SettingsViewTest.*;
import static net.lanlatra.android.view.ThermostatViewTest.findText;
import static net.lanlatra.android.view.ThermostatViewTest.follow;
import static org.junit.Assert.*;

import com.google.gson.JsonObject;

import java.util.concurrent.ThreadPoolExecutor;

import net.lanlatra.android.StandInTest;

import org.junit.Before;
import org.junit.Test;

import standin.ThermostatStandIn;

public class RenameAndAwayTargetTest extends StandInTest {

    @Before
    public void noDevice() {
        app.getPreferences().setDiscoveryAddress("127.0.0.2"); // see SettingsViewTest
    }

    /**
     * Returns the HEAT or COOL entry under schedulePerDay in the cloud's JSON for a thermostat;
     * tests edit it before sign-in (94.0 here is shown as 94°) and poll its awayTemp after a save.
     */
    JsonObject away(String id, String mode) {
        return cloud.getThermostat(id).getAsJsonObject("schedulePerDay").getAsJsonObject(mode);
    }

    /**
     * True if any logged request, not only the last one, was a POST to this gateway whose body
     * contains the key in quotes; it is a substring test on the raw body.
     */
    boolean postedKey(String id, String key) {
        return cloud.getRequests().stream().anyMatch(r -> r.method.equals("POST") && r.path.equals("/rest/gateways/" + id) && r.body.contains("\"" + key + "\""));
    }

    @Test
    public void renamePostsToCloudAndDevice() throws Exception {
        // Builds a device from the cloud's Living Room JSON so the rename has a thermostat on the
        // network to reach; the finally block stops it and discovery even when an assertion fails.
        ThermostatStandIn device = ThermostatStandIn.fromCloud(cloud.getThermostat(LIVING)).start();
        try {
            AddDeviceTest.discovery();
            app.getPreferences().setDiscoveryAddress("127.0.0.1");
            storeSession();
            LocationView list = signedIn();
            SettingsView s = gear(list, "Living Room");
            // The IP row can only be filled once the app has found the device and its refreshes
            // are done, so the test waits for both and then redraws the screen.
            waitFor(() -> app.getAppState().getThermostat(LIVING).getIpAddress() != null && refreshesDone(app));
            s.refreshView();
            assertEquals(device.getAddress(), s.ipAddressText.getText().toString());
            s.renameRow.performClick();
            RenameView r = follow(s, RenameView.class);
            assertEquals("Living Room", r.nameField.getText().toString());
            r.nameField.setText("Den");
            r.saveButton.performClick();
            // Save closes the rename screen at once while the posts finish later, hence the
            // waitFor on both the device's name and the cloud JSON.
            assertTrue(r.isFinishing());
            waitFor(() -> "Den".equals(device.getName()) && "Den".equals(cloud.getThermostat(LIVING).get("name").getAsString()));
            list.refreshView();
            // The list row is found by its new label after a redraw.
            findText(list.locationList, "Den");
        } finally {
            ThermostatStandIn.stopDiscovery();
            device.stop();
        }
    }

    @Test
    public void awayHeatStaysInRangeAndSaves() {
        // Fahrenheit steps are one degree (85 to 86 and 62 to 61 in the Cabin test), so from 94
        // one tap gives 95 and the second tap is held at 95.
        away(LIVING, "HEAT").addProperty("awayTemp", 94.0);
        storeSession();
        SettingsView s = gear(signedIn(), "Living Room");
        assertEquals("94°", s.awayHeatingTemp.getText().toString());
        s.awayHeatingRow.performClick();
        AdjustAwayTargetView v = follow(s, AdjustAwayTargetView.class);
        assertEquals("Away Heat", v.titleView.getText().toString());
        // Living Room is not in an away location, so the button reads Save rather than Start.
        assertEquals("Save", v.startButton.getText().toString());
        v.upArrowButton.performClick();
        v.upArrowButton.performClick();
        assertEquals("95", v.targetTempView.temp.getText().toString());
        v.startButton.performClick();
        waitFor(() -> away(LIVING, "HEAT").get("awayTemp").getAsDouble() == 95.0);
        // The whole body is compared, so the post carries only the HEAT awayTemp, written as 95
        // without a fraction, and no other field.
        assertEquals("{\"schedule\":{\"schedules\":{\"HEAT\":{\"awayTemp\":95}}}}", cloud.lastRequest("POST", "/rest/gateways/" + LIVING).body);
        assertFalse(postedKey(LIVING, "t_heat"));
        // The save task refreshes after posting; waiting until the executor has no active task
        // keeps refreshView from reading the old 94. The cast relies on app.executor being a
        // ThreadPoolExecutor.
        waitFor(() -> ((ThreadPoolExecutor) app.executor).getActiveCount() == 0); // the task's refresh
        s.refreshView();
        assertEquals("95°", s.awayHeatingTemp.getText().toString());
    }

    @Test
    public void awayLocationAppliesTargetOfActiveMode() {
        storeSession();
        // Cabin is in an away location and in heat mode, so its heat editor reads Start and
        // applies the new away value as the live heat target too.
        SettingsView s = gear(signedIn(), "Cabin");
        s.awayHeatingRow.performClick();
        AdjustAwayTargetView heat = follow(s, AdjustAwayTargetView.class);
        assertTrue(heat.infoView.getText().toString().contains("heat target: 62° or lower"));
        assertEquals("Start", heat.startButton.getText().toString());
        heat.downArrowButton.performClick();
        heat.startButton.performClick();
        // One tap down from 62 gives 61, which must arrive both as the HEAT awayTemp and as
        // t_heat.
        waitFor(() -> away(CABIN, "HEAT").get("awayTemp").getAsDouble() == 61.0 && cloud.getThermostat(CABIN).get("t_heat").getAsDouble() == 61.0);
        s.awayCoolingRow.performClick();
        AdjustAwayTargetView cool = follow(s, AdjustAwayTargetView.class);
        // Cool is not the active mode, so this editor reads Save; one tap up ends at 86, and no
        // t_cool is posted.
        assertEquals("Save", cool.startButton.getText().toString());
        cool.upArrowButton.performClick();
        cool.startButton.performClick();
        waitFor(() -> away(CABIN, "COOL").get("awayTemp").getAsDouble() == 86.0);
        assertFalse(postedKey(CABIN, "t_cool"));
    }

    @Test
    public void celsiusStepsHalfDegreesAndPostsFahrenheit() {
        // Switching the cloud's unit preference to C before sign-in makes the app show Celsius, so
        // Living Room's 62° heat away value appears as 16.5°.
        cloud.getPrefs().addProperty("PREF_TEMPERATURE_UNIT", "C");
        storeSession();
        SettingsView s = gear(signedIn(), "Living Room");
        assertEquals("16.5°", s.awayHeatingTemp.getText().toString());
        s.awayHeatingRow.performClick();
        AdjustAwayTargetView v = follow(s, AdjustAwayTargetView.class);
        v.upArrowButton.performClick();
        // Whole and decimal parts sit in separate views, so they are joined; one tap moves 16.5 to
        // 17.0, a half-degree step.
        assertEquals("17.0", v.targetTempView.temp.getText().toString() + v.targetTempView.decimal.getText());
        v.startButton.performClick();
        // The save is posted in Fahrenheit, with 17.0 going out as 62.5, not as 17.
        waitFor(() -> away(LIVING, "HEAT").get("awayTemp").getAsDouble() == 62.5);
    }
}
