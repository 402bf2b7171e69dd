/*
 * Checks what a geofence transition does for location 1001 once RadiusSetupTest has prepared the
 * cloud, signed in and set up a 1609.34 m radius. transition delivers the event through
 * GeofencingClient, lets the receiver run, and then handles the started
 * BackgroundTransitionHandler synchronously, so every assertion after it sees the finished work:
 * the proximity POST, the stored region state, the location's away flag and the notification.
 * Other cases cover retries for a removed device, a region no longer stored, and provider and boot
 * broadcasts.
 */
package net.lanlatra.android.geofence;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import RadioThermostat.com.R;

import app.geofence.GeofenceManager;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.gson.JsonObject;

import java.util.Collections;

import net.lanlatra.android.StandInTest;
import net.lanlatra.android.view.radius.RadiusSetupTest;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

public class TransitionTest extends StandInTest {

    @Before
    public void radiusSetUp() {
        RadiusSetupTest.prepare(cloud, app);
        RadiusSetupTest.signIn();
        RadiusSetupTest.setUpRadius(app, 1609.34);
    }

    /** Sends the transition as Play services would and runs the service the receiver starts. */
    void transition(int type) {
        assertTrue(GeofencingClient.sendTransition(app, "1001", type, new Location("fused")));
        // An always-true condition just idles the main looper once, so the receiver has run and
        // started its service.
        waitFor(() -> true);
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(BackgroundTransitionHandler.class.getName(), service.getComponent().getClassName());
        // onHandleIntent is called directly, so the transition's requests finish before this
        // returns.
        Robolectric.buildIntentService(BackgroundTransitionHandler.class, service).create().get().onHandleIntent(service);
    }

    String notificationText() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification id 12121 is the one the handler posts; its text tells which away message
        // was chosen.
        Notification n = shadowOf(nm).getNotification(12121);
        return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void exitPostsAwayAndEnterPostsHome() {
        transition(Geofence.GEOFENCE_TRANSITION_EXIT);
        assertEquals("AWAY", cloud.lastRequest("POST", "/rest/locations/1001/proximity").json().get("state").getAsString());
        assertEquals("AWAY", GeofenceManager.getRegion(app, "1001").getState());
        assertTrue(cloud.getLocation("1001").getAsJsonObject("settings").get("away").getAsBoolean());
        assertEquals(app.getString(R.string.radius_start_away_message), notificationText());
        // An exit also stamps the last exit time for this location in the stored stats.
        assertNotNull(app.getPreferences().getLocationStats().getLastExit().get("1001"));

        transition(Geofence.GEOFENCE_TRANSITION_ENTER);
        assertEquals("HOME", cloud.lastRequest("POST", "/rest/locations/1001/proximity").json().get("state").getAsString());
        assertEquals("HOME", GeofenceManager.getRegion(app, "1001").getState());
        assertFalse(cloud.getLocation("1001").getAsJsonObject("settings").get("away").getAsBoolean());
        assertEquals(app.getString(R.string.radius_end_away_message), notificationText());
    }

    @Test
    public void stillHomeRemovedDeviceAndGoneRegion() {
        JsonObject devices = cloud.getLocation("1001").getAsJsonObject("settings").getAsJsonObject("geofenceDevices");
        JsonObject other = new JsonObject();
        other.addProperty("deviceName", "Pat's phone");
        other.addProperty("state", "HOME");
        // Another device still HOME at the location means an exit leaves the location's away flag
        // false.
        devices.add("gfpat", other);
        transition(Geofence.GEOFENCE_TRANSITION_EXIT);
        assertEquals(app.getString(R.string.radius_away_still_home_message), notificationText());
        assertFalse(cloud.getLocation("1001").getAsJsonObject("settings").get("away").getAsBoolean());

        // this phone's device was removed on the server: three attempts, the state stays AWAY
        devices.remove(app.getAppState().getLocation("1001").getGeofenceDeviceId());
        cloud.clearRequests();
        transition(Geofence.GEOFENCE_TRANSITION_ENTER);
        // The proximity POST is tried three times for a device the server no longer has, and the
        // stored state keeps its AWAY value.
        assertEquals(3, cloud.getRequests().stream().filter(r -> r.path.equals("/rest/locations/1001/proximity")).count());
        assertEquals("AWAY", GeofenceManager.getRegion(app, "1001").getState());

        // With no stored regions, an incoming transition removes the geofence instead of posting a
        // state.
        GeofenceManager.writeRegions(app, Collections.emptyMap());
        cloud.clearRequests();
        transition(Geofence.GEOFENCE_TRANSITION_ENTER);
        waitFor(() -> !GeofencingClient.getGeofences().containsKey("1001"));
        assertNull(cloud.lastRequest("POST", "/rest/locations/1001/proximity"));
    }

    @Test
    public void providersOffDisableRegionsAndBootReAdds() {
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Turning GPS off and broadcasting the provider change moves region 1001 from the stored
        // regions to the disabled ones and removes every geofence.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        app.sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        waitFor(() -> GeofenceManager.hasDisabledRegion(app, "1001"));
        assertFalse(GeofenceManager.hasStoredRegion(app, "1001"));
        assertTrue(GeofencingClient.getGeofences().isEmpty());

        // Putting the disabled region back into storage lets the boot broadcast register it again
        // with its saved radius.
        GeofenceManager.putRegion(app, GeofenceManager.getDisabledRegions(app).get("1001"));
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        waitFor(() -> GeofencingClient.getGeofences().containsKey("1001"));
        assertEquals(1609.34, GeofencingClient.getGeofences().get("1001").getRadius(), 0.01);
    }
}
