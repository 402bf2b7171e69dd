/*
 * Drives the radius settings screens of location 1001 end to end under Robolectric. Before each
 * test the user signs in through the real form, a one-mile region is registered, and the settings
 * open from the Home row's radius button. Each test then acts on the settings rows and their
 * sub-screens. It checks that three places agree: the geofences the geofencing client holds, the
 * regions GeofenceManager stores, and the requests the cloud received. Screens are reached with
 * follow, which takes the intent the previous activity started, so each click that opens a screen
 * must come before its follow.
 */
package net.lanlatra.android.view.radius;

import static net.lanlatra.android.view.radius.RadiusSetupTest.follow;
import static net.lanlatra.android.view.radius.RadiusSetupTest.radiusButton;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import RadioThermostat.com.R;

import app.geofence.GeofenceManager;

import com.google.android.gms.location.GeofencingClient;
import com.google.gson.JsonObject;

import java.util.Collections;

import net.lanlatra.android.StandInTest;
import net.lanlatra.android.view.LocationView;
import net.lanlatra.android.view.radius.device.DeviceRow;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Installs the Geocoder shadow, so address lookups return the preset answer list instead of
 * running a real lookup.
 */
@Config(shadows = RadiusSetupTest.GeocoderAnswer.class)
public class RadiusSettingsTest extends StandInTest {
    LocationView list;

    @Before
    public void radiusSetUp() {
        RadiusSetupTest.prepare(cloud, app);
        list = RadiusSetupTest.signIn();
        // 1609.34 metres is one mile, so the toggle and slider checks below start from a one-mile
        // fence.
        RadiusSetupTest.setUpRadius(app, 1609.34);
    }

    RadiusSettingsView openSettings() {
        // Rebuilds the rows first so the radius button reflects the current region state. follow
        // consumes the started intent, so each call opens a fresh settings screen.
        list.refreshView();
        radiusButton(list, "Home").performClick();
        return follow(list, RadiusSettingsView.class);
    }

    @Test
    public void toggleOffAndOn() {
        RadiusSettingsView settings = openSettings();
        assertTrue(settings.radiusToggle.isChecked());
        // Read before turning off, because the DELETE request below is addressed to this device
        // id.
        String device = app.getAppState().getLocation("1001").getGeofenceDeviceId();

        // Turning off removes the fence and the stored region, marks the location disabled and
        // deletes this phone's device in the cloud. Each of these is awaited rather than asserted
        // at once.
        settings.radiusToggle.performClick();
        waitFor(() -> GeofenceManager.hasDisabledRegion(app, "1001"));
        assertFalse(GeofencingClient.getGeofences().containsKey("1001"));
        assertFalse(GeofenceManager.hasStoredRegion(app, "1001"));
        waitFor(() -> cloud.lastRequest("DELETE", "/rest/locations/1001/geofence/" + device) != null);

        settings = openSettings();
        // A new screen reads the stored state, so its toggle now shows off.
        assertFalse(settings.radiusToggle.isChecked());
        settings.radiusToggle.performClick();
        // settings is reassigned above, so the lambda below needs this effectively final copy.
        RadiusSettingsView on = settings;
        // Also waits for the toggle to be enabled again before counting requests. The fence comes
        // back with the one-mile radius.
        waitFor(() -> GeofenceManager.hasStoredRegion(app, "1001") && on.radiusToggle.isEnabled());
        assertEquals(1609.34, GeofencingClient.getGeofences().get("1001").getRadius(), 0.01);
        assertFalse(GeofenceManager.hasDisabledRegion(app, "1001"));
        // Two POSTs: one from setUpRadius and one from turning the radius on again.
        assertEquals(2, cloud.getRequests().stream().filter(r -> r.method.equals("POST")
                && r.path.equals("/rest/locations/1001/geofence")).count());

        // the region went meanwhile (turned off elsewhere): turning off still ends with the toggle usable
        RadiusSettingsView gone = openSettings();
        // Empties the stored regions behind the open screen, so the toggle press acts on a
        // location that no longer has a region.
        GeofenceManager.writeRegions(app, Collections.emptyMap());
        gone.radiusToggle.performClick();
        waitFor(gone.radiusToggle::isEnabled);
        assertFalse(GeofencingClient.getGeofences().containsKey("1001"));
    }

    @Test
    public void locationRadiusAndHelpRows() {
        RadiusSettingsView settings = openSettings();
        // Moves the preset geocoder answer, so the lookup made by the address screen yields
        // latitude 39.80.
        RadiusSetupTest.GeocoderAnswer.answer.get(0).setLatitude(39.80);
        settings.locationLayout.performClick();
        LocationSetupView where = follow(settings, LocationSetupView.class);
        assertEquals("Adjust Address", where.titleView.getText().toString());
        waitFor(() -> where.useLocationButton.isEnabled());
        where.useLocationButton.performClick();
        // Using the location updates both the stored region and the fence. It then finishes this
        // screen rather than going on to the distance step.
        waitFor(() -> GeofenceManager.getRegion(app, "1001").getLatitude() == 39.80);
        assertEquals(39.80, GeofencingClient.getGeofences().get("1001").getLatitude(), 1e-9);
        assertTrue(where.isFinishing());

        settings.radiusLayout.performClick();
        DistanceSetupView distance = follow(settings, DistanceSetupView.class);
        assertEquals(7, distance.radiusSlider.getProgress()); // 1.0 mile
        distance.radiusSlider.setProgress(13); // 5 miles
        distance.useDistanceButton.performClick();
        // 5 miles is 5 × 1609.34 = 8046.7 metres, checked in both the stored region and the fence.
        waitFor(() -> Math.abs(GeofenceManager.getRegion(app, "1001").getRadius() - 8046.7) < 0.01);
        assertEquals(8046.7, GeofencingClient.getGeofences().get("1001").getRadius(), 0.01);
        // Changing the radius keeps the latitude set just before.
        assertEquals(39.80, GeofenceManager.getRegion(app, "1001").getLatitude(), 1e-9);

        settings.helpLayout.performClick();
        HelpView help = follow(settings, HelpView.class);
        assertTrue(((TextView) help.findViewById(R.id.radius_help_how)).getText().toString().contains("in miles."));
        // The help wording follows the unit setting when the screen opens, so switching to
        // kilometres and reopening shows the other text.
        app.getAppState().useMiles = false;
        settings.helpLayout.performClick();
        help = follow(settings, HelpView.class);
        assertTrue(((TextView) help.findViewById(R.id.radius_help_how)).getText().toString().contains("in kilometers."));
    }

    @Test
    public void devicesListOverrideAndDelete() {
        // Adds a second device of the location, marked HOME, in the cloud and pulls it in with a
        // full settings fetch, so the list has a row besides this phone's.
        JsonObject other = new JsonObject();
        other.addProperty("deviceName", "Pat's phone");
        other.addProperty("lastUpdate", 1700000000000L);
        other.addProperty("state", "HOME");
        cloud.getLocation("1001").getAsJsonObject("settings").getAsJsonObject("geofenceDevices").add("gfpat", other);
        app.fetchAllSettings(true, true);
        waitFor(() -> app.getAppState().getLocation("1001").getGeofenceDevices().containsKey("gfpat"));

        RadiusSettingsView settings = openSettings();
        assertTrue(settings.devicesLayout.isEnabled());
        settings.devicesLayout.performClick();
        DevicesView devices = follow(settings, DevicesView.class);
        // The phone's own row shows its manufacturer and model.
        assertEquals(android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL, devices.deviceRow.deviceNameView.getText().toString());
        assertEquals(2, devices.deviceList.getChildCount()); // Pat's row and its divider
        DeviceRow pat = (DeviceRow) devices.deviceList.getChildAt(0);
        assertEquals("Pat's phone", pat.deviceNameView.getText().toString());
        assertEquals("Home", pat.statusView.getText().toString());

        // Tapping the status and confirming posts AWAY for that device's proximity and relabels
        // the row.
        pat.statusView.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> cloud.lastRequest("POST", "/rest/locations/1001/proximity/gfpat") != null);
        assertEquals("AWAY", cloud.lastRequest("POST", "/rest/locations/1001/proximity/gfpat").json().get("state").getAsString());
        assertEquals("Away", pat.statusView.getText().toString());

        // The long press makes this row the context-menu target that the delete item then acts on.
        // The row hides at once, while the cloud DELETE and the local removal are awaited.
        pat.performLongClick();
        assertSame(pat, devices.selectedView);
        devices.onContextItemSelected(new RoboMenuItem(R.id.delete));
        assertEquals(View.GONE, pat.getVisibility());
        waitFor(() -> cloud.lastRequest("DELETE", "/rest/locations/1001/geofence/gfpat") != null);
        waitFor(() -> !app.getAppState().getLocation("1001").getGeofenceDevices().containsKey("gfpat"));
    }
}
