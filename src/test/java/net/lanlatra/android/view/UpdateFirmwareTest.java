/*
 * Tests the firmware update of the LIVING thermostat. deviceFound seeds the cloud's target
 * firmware as 1.04.90, starts a ThermostatStandIn from the cloud's record, signs in and waits
 * until the app knows the device's address. update then goes from SettingsView to
 * UpdateFirmwareView, presses Update and polls until the step text starts with "Update", which the
 * success and failure messages share.
 */
package net.lanlatra.android.view;

import static org.junit.Assert.*;

import android.content.Intent;

import net.lanlatra.android.StandInTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import standin.ThermostatStandIn;

public class UpdateFirmwareTest extends StandInTest {
    static final String LIVING = "5cdad4000101";
    ThermostatStandIn device;

    @Before
    public void deviceFound() throws Exception {
        // Set before the device and the app start, so the update screen offers 1.04.90.
        cloud.state().getAsJsonObject("targetFirmware").addProperty("flash_version", "1.04.90");
        device = ThermostatStandIn.fromCloud(cloud.getThermostat(LIVING)).start();
        AddDeviceTest.discovery();
        storeSession();
        AddDeviceTest.next(Robolectric.buildActivity(Authentication.class).setup().get(), LocationView.class);
        AddDeviceTest.waitLong(() -> app.getAppState().getThermostat(LIVING) != null && app.getAppState().getThermostat(LIVING).getIpAddress() != null, 30);
    }

    @After
    public void stopDevice() {
        ThermostatStandIn.stopDiscovery();
        device.stop();
    }

    /** From the thermostat's settings row: shows both versions, then presses Update; runs duringUpdate while it waits. */
    UpdateFirmwareView update(Runnable duringUpdate) {
        SettingsView settings = Robolectric.buildActivity(SettingsView.class, new Intent().putExtra("uuid", LIVING)).setup().get();
        settings.updateFirmwareRow.performClick();
        UpdateFirmwareView v = AddDeviceTest.next(settings, UpdateFirmwareView.class);
        AddDeviceTest.waitLong(() -> v.updateVersionText.getText().toString().equals("1.04.90"), 30);
        assertEquals("1.04.84", v.currentVersionText.getText().toString());
        v.updateButton.performClick();
        // duringUpdate runs on every poll, which lets a test change the cloud while the update is
        // in progress.
        AddDeviceTest.waitLong(() -> {
            duringUpdate.run();
            return v.currentStepText.getText().toString().startsWith("Update");
        }, 120);
        return v;
    }

    @Test
    public void updateUploadsRebootsAndReportsSuccess() {
        UpdateFirmwareView v = update(() -> {});
        assertEquals("Updated successfully.", v.currentStepText.getText().toString());
        assertEquals("1.04.90", v.currentVersionText.getText().toString());
        assertEquals("1.04.90", device.sys().get("fw_version").getAsString());
        assertEquals(1, device.getReboots());
    }

    @Test
    public void deviceThatStaysOldFailsAfterTwoAttempts() {
        // The device keeps its old firmware, so the app reboots it twice before it reports
        // failure.
        device.setAcceptFirmware(false);
        UpdateFirmwareView v = update(() -> {});
        assertEquals("Update failed.", v.currentStepText.getText().toString());
        assertEquals(2, device.getReboots());
    }

    @Test
    public void downloadThatFailsOnceIsRetried() {
        // the first download meets a server error; the retry 5 s later gets the files
        cloud.forceStatus("GET", "/firmware/.*", 500);
        UpdateFirmwareView v = update(() -> {
            // Clears the forced error once a firmware download has been seen, so only that first
            // try fails.
            if (cloud.lastRequest("GET", "/firmware/.*") != null) cloud.clearForced();
        });
        assertEquals("Updated successfully.", v.currentStepText.getText().toString());
        assertEquals("1.04.90", device.sys().get("fw_version").getAsString());
    }
}
