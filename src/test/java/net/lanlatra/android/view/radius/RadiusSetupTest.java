/*
 * Exercises first-time radius setup of location 1001 and supplies the helpers the settings tests
 * reuse. prepare puts the cloud, permission, location providers, geocoder answer and geofences
 * into a known state. signIn, radiusButton and follow walk through the real activities, and
 * setUpRadius registers a region through the app's own request. GeocoderAnswer's fields are
 * static, so they are shared by every test in the process; prepare replaces the answer before each
 * test. The setup test moves through the screens in order (intro, map, distance, duplicate device,
 * complete) and checks what reached the cloud and the geofencing client.
 */
package net.lanlatra.android.view.radius;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationManager;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageButton;
import android.widget.TextView;

import RadioThermostat.com.R;

import app.geofence.GeofenceManager;
import app.sync.RegistrationTask;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.LocationServices;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import net.lanlatra.android.MercuryApplication;
import net.lanlatra.android.StandInTest;
import net.lanlatra.android.view.Authentication;
import net.lanlatra.android.view.LocationView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;

import standin.CloudStandIn;

@Config(shadows = RadiusSetupTest.GeocoderAnswer.class)
public class RadiusSetupTest extends StandInTest {

    /** The Geocoder answers with the address set here (the name asked is kept). */
    @Implements(Geocoder.class)
    public static class GeocoderAnswer {
        /**
         * prepare assigns a new list each time, so a test that edits the returned Address does not
         * carry the edit into the next test.
         */
        public static List<Address> answer = new ArrayList<>();
        /**
         * prepare does not reset this, so it keeps the previous lookup's name until a new lookup
         * runs.
         */
        public static String asked;

        @Implementation
        protected List<Address> getFromLocationName(String name, int max) {
            asked = name;
            return answer;
        }
    }

    @Before
    public void radiusLocation() {
        prepare(cloud, app);
    }

    /** Location 1001 offers radius, no program offer pops up, location is on and permitted, no geofences. */
    public static void prepare(CloudStandIn cloud, MercuryApplication app) {
        cloud.getLocation("1001").getAsJsonObject("fixed").getAsJsonArray("features").add("AWAYBOT");
        cloud.getAccount().remove("programOffer");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        setLocationOn(true);
        Address a = new Address(Locale.US);
        a.setLatitude(39.78);
        a.setLongitude(-89.65);
        GeocoderAnswer.answer = new ArrayList<>(Collections.singletonList(a));
        // The keys are copied first so the removal does not change the set being read. Fences held
        // by the client would otherwise carry over between tests. An empty list skips the call.
        List<String> ids = new ArrayList<>(GeofencingClient.getGeofences().keySet());
        if (!ids.isEmpty()) LocationServices.getGeofencingClient(app).removeGeofences(ids);
    }

    /** Radius set up for 1001 through the app's own request (as SetupCompleteView starts it), settings refreshed. */
    public static void setUpRadius(MercuryApplication app, double radius) {
        // The returned work runs only once started. The stored region is awaited before the
        // settings refresh so the refresh finds it.
        GeofenceManager.startGeofencing(app, "1001", 39.78, -89.65, radius).start();
        waitFor(() -> GeofenceManager.hasStoredRegion(app, "1001"));
        app.fetchAllSettings(true, true);
        // the refresh's last step writes the server's proximity state into the stored region
        waitFor(() -> !app.getAppState().getLocation("1001").getGeofenceDeviceId().isEmpty()
                && refreshesDone(app));
    }

    public static void setLocationOn(boolean on) {
        // The master switch and both providers are set together, so a check of any one of them
        // sees the same state.
        ShadowLocationManager lm = shadowOf((LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE));
        lm.setLocationEnabled(on);
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, on);
        lm.setProviderEnabled(LocationManager.NETWORK_PROVIDER, on);
    }

    /** Starts Home's radius set-up from the list and continues to its map screen, ready for use. */
    static LocationSetupView mapScreen(LocationView list) {
        radiusButton(list, "Home").performClick();
        SetupView setup = follow(list, SetupView.class);
        setup.continueButton.performClick();
        LocationSetupView where = follow(setup, LocationSetupView.class);
        // The button becomes usable once the address lookup is done, so callers can read
        // GeocoderAnswer.asked right after.
        waitFor(() -> where.useLocationButton.isEnabled());
        return where;
    }

    /** Signs in through the real form and returns the locations list. */
    public static LocationView signIn() {
        // setup() takes the activity through create, start and resume, so its fields are ready to
        // fill.
        Authentication a = Robolectric.buildActivity(Authentication.class).setup().get();
        a.emailField.setText(EMAIL);
        a.passwordField.setText(PASSWORD);
        a.signInButton.performClick();
        // The sign-in form finishing counts as sign-in done; the list screen it started is then
        // built.
        waitFor(a::isFinishing);
        return follow(a, LocationView.class);
    }

    /** Builds the activity that `from` started last (asserting its class). */
    public static <T extends Activity> T follow(Activity from, Class<T> cls) {
        // getNextStartedActivity removes the intent it returns, so the same start cannot be
        // followed twice. A later call sees the next recorded start, or null.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started", next);
        // Only the class name is compared. The whole intent, with its extras, is passed to the
        // built activity.
        assertEquals(cls.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(cls, next).setup().get();
    }

    /** The radius button of the location row named `name`. */
    public static ImageButton radiusButton(LocationView list, String name) {
        // Rows without a radius button are skipped. A row matches when its collected text contains
        // name as a substring, and the first match wins.
        for (int i = 0; i < list.locationList.getChildCount(); i++) {
            View row = list.locationList.getChildAt(i);
            ImageButton b = row.findViewById(R.id.radius_btn);
            if (b != null && texts(row).contains(name)) return b;
        }
        // Throwing AssertionError makes a missing row fail the test like any failed assertion.
        throw new AssertionError("no radius button for " + name);
    }

    /**
     * Collects every TextView's text depth first, each followed by '|'. For example, a row holding
     * "Home" then "72" gives "Home|72|". Views that are neither TextView nor ViewGroup add
     * nothing.
     */
    static String texts(View v) {
        StringBuilder sb = new StringBuilder();
        if (v instanceof TextView) sb.append(((TextView) v).getText()).append('|');
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(texts(((ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }

    /** Adds a device with this phone's name to the location in the cloud, as an earlier setup would have. */
    void registerOldPhone(String id) {
        JsonObject d = new JsonObject();
        // Uses the same description the app gives this phone, so setup treats the entry as a
        // duplicate of it.
        d.addProperty("deviceName", RegistrationTask.describeDevice());
        d.addProperty("registeredDate", 1700000000000L);
        d.addProperty("lastUpdate", 1700000000000L);
        cloud.getLocation("1001").getAsJsonObject("settings").getAsJsonObject("geofenceDevices").add(id, d);
    }

    @Test
    public void firstSetupFromLocationView() {
        // Registered before sign-in, so the location's device list already holds it when the user
        // reaches the distance step.
        registerOldPhone("gfold");
        LocationView list = signIn();
        LocationSetupView where = mapScreen(list);
        // The map screen's first lookup uses the location's stored address.
        assertEquals("12 Elm Street, Springfield, IL, 62704", GeocoderAnswer.asked);

        where.addressField.setText("14 Elm Street");
        where.zipField.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The search action starts a new lookup. The button becomes usable again once the lookup
        // is done.
        waitFor(() -> where.useLocationButton.isEnabled());
        assertEquals("14 Elm Street, Springfield, IL, 62704", GeocoderAnswer.asked);
        where.useLocationButton.performClick();
        // Using the location moves on to the distance screen and posts the edited street to the
        // location in the cloud.
        DistanceSetupView distance = follow(where, DistanceSetupView.class);
        waitFor(() -> cloud.lastRequest("POST", "/rest/locations/1001") != null);
        assertEquals("14 Elm Street", cloud.getLocation("1001").getAsJsonObject("settings")
                .getAsJsonObject("address").get("streetAddress").getAsString());

        assertEquals("Your distance: 1.0 miles", distance.distanceText.getText().toString());
        distance.radiusSlider.setProgress(9); // 2.0 miles
        assertEquals("Your distance: 2.0 miles", distance.distanceText.getText().toString());
        distance.useDistanceButton.performClick();
        // A device with this phone's name already exists, so the duplicate screen appears before
        // completion.
        DuplicateDeviceView duplicate = follow(distance, DuplicateDeviceView.class);
        assertTrue(duplicate.duplicateText.getText().toString().contains(RegistrationTask.describeDevice()));
        duplicate.leaveButton.performClick(); // then back, and Remove after all
        // Leaving passes no device to remove. Taking that intent here also means the follow below
        // gets the one started by Remove.
        assertFalse(shadowOf(duplicate).getNextStartedActivity().hasExtra("duplicateDeviceId"));
        duplicate.removeButton.performClick();
        SetupCompleteView complete = follow(duplicate, SetupCompleteView.class);
        waitFor(() -> complete.doneButton.isEnabled());

        assertEquals(complete.getString(R.string.radius_setup_complete_message), complete.messageView.getText().toString());
        // The old device is deleted and a new one is posted under this phone's name.
        assertNotNull(cloud.lastRequest("DELETE", "/rest/locations/1001/geofence/gfold"));
        assertEquals(RegistrationTask.describeDevice(), cloud.lastRequest("POST", "/rest/locations/1001/geofence").json().get("deviceName").getAsString());
        Geofence fence = GeofencingClient.getGeofences().get("1001");
        // 2.0 miles is 2 × 1609.34 = 3218.68 metres.
        assertEquals(3218.68, fence.getRadius(), 0.01);
        assertEquals(39.78, fence.getLatitude(), 1e-9);
        assertTrue(GeofenceManager.getRegion(app, "1001").isGeofencing());

        complete.doneButton.performClick();
        LocationView back = follow(complete, LocationView.class);
        // Waits until app state holds the new device id, then rebuilds the rows. Home's radius
        // button shows selected; the other location's does not.
        waitFor(() -> app.getAppState().getLocation("1001").getGeofenceDeviceId() != null
                && !app.getAppState().getLocation("1001").getGeofenceDeviceId().isEmpty());
        back.refreshView();
        assertTrue(radiusButton(back, "Home").isSelected());
        assertFalse(radiusButton(back, "Lake Cabin").isSelected());
    }

    @Test
    public void setupChecksShowTheirDialog() {
        LocationView list = signIn();
        // Location is switched off after sign-in, so the check happens on continue.
        setLocationOn(false);
        radiusButton(list, "Home").performClick();
        SetupView off = follow(list, SetupView.class);
        off.continueButton.performClick();
        // No screen starts; the not-found dialog is shown instead.
        assertNull(shadowOf(off).getNextStartedActivity());
        assertEquals(off.getString(R.string.ls_not_found_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

        setLocationOn(true);
        // With location back on but the permission denied, the permission result is delivered by
        // hand. The screen answers with the permission-required message.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        radiusButton(list, "Home").performClick();
        SetupView refused = follow(list, SetupView.class);
        refused.continueButton.performClick();
        refused.onRequestPermissionsResult(88880, new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(refused.getString(R.string.location_permission_required_message),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void refusedSessionOnMapScreenSignsOut() {
        LocationView list = signIn();
        LocationSetupView where = mapScreen(list);
        // Every POST to the location now answers 401. The map screen finishes with result code 591
        // instead of moving on.
        cloud.forceStatus("POST", "/rest/locations/1001", 401);
        where.zipField.setText("62705");
        where.useLocationButton.performClick();
        waitFor(where::isFinishing);
        assertEquals(591, shadowOf(where).getResultCode());
    }

    @Test
    public void radiusHintShownOnceWhenTheListIsRebuiltBeforeLayout() {
        LocationView list = signIn();
        // Removes the tooltip and clears the hinted flag so the next refresh may show the hint
        // again. commit writes synchronously, so that refresh reads false.
        list.hideRadiusTooltip();
        app.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit().putBoolean("awayBotHinted", false).commit();
        list.refreshView();
        list.refreshView(); // a data update right after: the first header row is gone before the layout pass
        // Each pass requests layout and runs a single main-looper task, so the callbacks from both
        // refreshes run one at a time.
        for (int i = 0; i < 20; i++) {
            list.listLayout.requestLayout();
            shadowOf(android.os.Looper.getMainLooper()).runOneTask(); // a few layout passes, one at a time
        }
        int bubbles = 0;
        for (int i = 0; i < list.listLayout.getChildCount(); i++) {
            if (list.listLayout.getChildAt(i) instanceof LocationView.RadiusTooltipView) bubbles++;
        }
        // Exactly one tooltip may be in the list layout after the two quick refreshes.
        assertEquals(1, bubbles);
    }
}
