/*
 * Runs the location widget end to end against the test cloud: configuring it, drawing the
 * location, toggling away and showing access errors. It borrows configure, view, text and pump
 * from ThermostatWidgetTest and registers the same Jobs shadow, so each waitFor condition first
 * drains the app's started services and queued work and then reads the widget view. Timed
 * refreshes are forced by advancing the main looper's clock past the refresh interval.
 */
package net.lanlatra.android.appwidget;

import static net.lanlatra.android.appwidget.ThermostatWidgetTest.configure;
import static net.lanlatra.android.appwidget.ThermostatWidgetTest.pump;
import static net.lanlatra.android.appwidget.ThermostatWidgetTest.text;
import static net.lanlatra.android.appwidget.ThermostatWidgetTest.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import RadioThermostat.com.R;

import java.time.Duration;

import app.widget.LocationWidgetPrefs;

import net.lanlatra.android.StandInTest;

import org.junit.Test;
import org.robolectric.annotation.Config;

@Config(shadows = ThermostatWidgetTest.Jobs.class)
public class LocationWidgetTest extends StandInTest {
    /**
     * Reads the away flag from the cloud's own copy of location 1001, so the checks prove the
     * request reached the server, not just the widget.
     */
    private boolean away() {
        return cloud.getLocation("1001").getAsJsonObject("settings").get("away").getAsBoolean();
    }

    @Test
    public void configureAndToggleAway() {
        storeSession();
        int id = configure(LocationWidgetConfigure.class, LocationWidgetProvider.class, R.layout.location_widget,
                "Home", "10 minutes");
        assertEquals("1001", new LocationWidgetPrefs(app, id).getLocationId());
        // The "10 minutes" row is stored as 10 × 60 × 1000 = 600000 ms.
        assertEquals(600000, app.getPreferences().getWidgetRefreshInterval(0));

        View v = view(id);
        waitFor(() -> pump() && text(v, R.id.location_name).equals("Home"));
        // The location fetch must carry X-Mercury-Widget set to true.
        assertEquals("true", cloud.lastRequest("GET", "/rest/locations").header("X-Mercury-Widget"));
        assertEquals(View.VISIBLE, v.findViewById(R.id.set_away_btn).getVisibility());

        v.findViewById(R.id.set_away_btn).performClick();
        waitFor(() -> pump() && away());
        assertEquals(View.VISIBLE, v.findViewById(R.id.end_away_btn).getVisibility());
        assertEquals(View.INVISIBLE, v.findViewById(R.id.set_away_btn).getVisibility());

        v.findViewById(R.id.end_away_btn).performClick();
        waitFor(() -> pump() && !away());
        assertEquals(View.VISIBLE, v.findViewById(R.id.set_away_btn).getVisibility());

        // A forced 403 makes the away POST fail: the widget shows the access error and the
        // server's flag stays false.
        cloud.forceStatus("POST", "/rest/locations/1001", 403);
        v.findViewById(R.id.set_away_btn).performClick();
        waitFor(() -> pump() && v.findViewById(R.id.error_message).getVisibility() == View.VISIBLE);
        assertEquals("Can't access this location.", text(v, R.id.error_message));
        assertFalse(away());

        cloud.clearForced();
        // Advancing the clock by the 10-minute interval lets the scheduled refresh run, which
        // clears the error.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
        waitFor(() -> pump() && v.findViewById(R.id.error_message).getVisibility() == View.GONE);
        cloud.forceStatus("POST", "/rest/locations/1001", 401);
        v.findViewById(R.id.set_away_btn).performClick();
        waitFor(() -> pump() && text(v, R.id.error_message).equals("Please sign in to app."));
        // A 401 also drops the stored token; this wait does not pump, it only waits for that to
        // happen.
        waitFor(() -> app.getPreferences().getMtoken() == null);
    }

    @Test
    public void failedToggleRollsBackAndMissingLocationShowsError() {
        storeSession();
        // A one-minute interval lets each idleFor of 60 s below trigger a refresh.
        app.getPreferences().setWidgetRefreshInterval(60000);
        View v = ThermostatWidgetTest.unlockWith(LocationWidgetProvider.class, R.layout.location_widget,
                id -> new LocationWidgetPrefs(app, id).setLocationId("1002"));
        waitFor(() -> pump() && text(v, R.id.location_name).equals("Lake Cabin"));
        assertEquals(View.VISIBLE, v.findViewById(R.id.end_away_btn).getVisibility());

        cloud.forceStatus("POST", "/rest/locations/1002", 500);
        v.findViewById(R.id.end_away_btn).performClick();
        // The UI ends where it started, so the wait is on the POST being recorded; the buttons
        // then show the toggle undone.
        waitFor(() -> pump() && cloud.lastRequest("POST", "/rest/locations/1002") != null);
        assertEquals(View.VISIBLE, v.findViewById(R.id.end_away_btn).getVisibility());
        assertEquals(View.INVISIBLE, v.findViewById(R.id.set_away_btn).getVisibility());

        // a location sent without its settings is skipped; this widget's location still updates
        cloud.getLocation("1001").remove("settings");
        cloud.setLocationSetting("1002", "away", false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        waitFor(() -> pump() && v.findViewById(R.id.set_away_btn).getVisibility() == View.VISIBLE);

        // Once location 1002 is gone from the cloud's list, the next refresh shows the access
        // error.
        cloud.getLocations().remove(cloud.getLocation("1002"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        waitFor(() -> pump() && text(v, R.id.error_message).equals("Can't access this location."));
    }
}
