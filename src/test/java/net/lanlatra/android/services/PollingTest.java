/*
 * Tests the app's background refreshing. Widget refresh tasks share one interval and are cancelled
 * when the last widget is deleted. A polling task exists only while a polling screen is in the
 * foreground. A forced refresh with no session must not crash a thread. Scheduled periodic tasks
 * are read back from GcmNetworkManager, and time is moved on by idling the main Looper.
 */
package net.lanlatra.android.services;

import static net.lanlatra.android.appwidget.ThermostatWidgetTest.configure;
import static net.lanlatra.android.appwidget.ThermostatWidgetTest.pump;
import static net.lanlatra.android.appwidget.ThermostatWidgetTest.text;
import static net.lanlatra.android.appwidget.ThermostatWidgetTest.view;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import RadioThermostat.com.R;

import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.PeriodicTask;
import com.google.android.gms.gcm.Task;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.TreeMap;

import net.lanlatra.android.StandInTest;
import net.lanlatra.android.appwidget.LocationWidgetConfigure;
import net.lanlatra.android.appwidget.LocationWidgetProvider;
import net.lanlatra.android.appwidget.ThermostatWidgetConfigure;
import net.lanlatra.android.appwidget.ThermostatWidgetProvider;
import net.lanlatra.android.appwidget.ThermostatWidgetTest;
import net.lanlatra.android.view.Authentication;
import net.lanlatra.android.view.LocationView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@Config(shadows = ThermostatWidgetTest.Jobs.class)
public class PollingTest extends StandInTest {
    /** Scheduled periodic tasks: service simple name -> period in seconds. */
    private Map<String, Long> periodic() {
        // A TreeMap keeps keys sorted, so the map's toString is stable for string comparisons.
        Map<String, Long> out = new TreeMap<>();
        for (Task t : GcmNetworkManager.getInstance(app).getScheduledTasks()) {
            // The greedy ".*\\." strips everything up to the last dot, leaving the simple class
            // name.
            if (t instanceof PeriodicTask) out.put(t.getServiceName().replaceAll(".*\\.", ""), ((PeriodicTask) t).getPeriod());
        }
        return out;
    }

    private static void advance(int seconds) {
        // This runs delayed main-thread work due within the given simulated time; no real time
        // passes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private void delete(int id) {
        // This sends the deletion broadcast straight to the widget's own provider, as the system
        // would when a widget is removed.
        shadowOf(AppWidgetManager.getInstance(app)).getAppWidgetProviderFor(id).onReceive(app,
                new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
    }

    @Test
    public void intervalReschedulesBothWidgetTasksAndLastDeleteCancels() {
        storeSession();
        int t = configure(ThermostatWidgetConfigure.class, ThermostatWidgetProvider.class, R.layout.thermostat_widget,
                "Upstairs", "1 minute");
        int l = configure(LocationWidgetConfigure.class, LocationWidgetProvider.class, R.layout.location_widget,
                "Home", "30 seconds");
        // The location widget's 30 seconds was chosen last and also replaced the thermostat
        // widget's 1 minute: both tasks run every 30 s.
        assertEquals("{LocationUpdateTaskService=30, ThermostatUpdateTaskService=30}", periodic().toString());

        View v = view(t);
        waitFor(() -> pump() && text(v, R.id.thermostat_name).equals("Upstairs"));
        assertEquals(View.VISIBLE, v.findViewById(R.id.cool_icon).getVisibility());
        cloud.setConnected("5cdad4000102", false);
        advance(30);
        waitFor(() -> pump() && v.findViewById(R.id.offline).getVisibility() == View.VISIBLE);

        // Deleting one widget cancels only its own task; deleting the last widget leaves nothing
        // scheduled.
        delete(t);
        assertEquals("{LocationUpdateTaskService=30}", periodic().toString());
        delete(l);
        assertEquals("{}", periodic().toString());
    }

    @Test
    public void pollsEveryMinuteWhileAPollingScreenIsVisible() {
        storeSession();
        // With pushed offers off, sign-in goes straight to LocationView rather than the offer
        // screen.
        cloud.getPrefs().addProperty("ENABLE_PUSHED_PROGRAM_OFFERS", false);
        Authentication a = Robolectric.buildActivity(Authentication.class).setup().get();
        waitFor(a::isFinishing);
        ActivityController<LocationView> screen = Robolectric.buildActivity(LocationView.class,
                shadowOf(a).getNextStartedActivity()).setup();
        // While LocationView is resumed, one PollingService task runs every 60 s.
        assertEquals("{PollingService=60}", periodic().toString());
        waitFor(() -> refreshesDone(app)); // else the poll is dropped as a repeat

        cloud.clearRequests();
        advance(60);
        // Clearing the recorded requests first makes sure a thermostats GET seen here came from
        // the 60 s poll.
        waitFor(() -> pump() && cloud.lastRequest("GET", "/rest/thermostats") != null);

        screen.pause();
        advance(60);
        // After a pause, the next cycle must drop the polling task.
        waitFor(() -> pump() && periodic().isEmpty());

        screen.resume();
        waitFor(() -> pump() && periodic().containsKey("PollingService"));
    }

    @Test
    public void forcedRefreshWithoutSessionEndsQuietly() throws Exception {
        // a refresh that fails is thrown again on a thread of its own, which on a phone ends the app
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Throwable[] crash = new Throwable[1];
        // The handler records any uncaught throwable instead of ending the test JVM's thread
        // silently.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crash[0] = e);
        try {
            app.session = null; // nobody signed in
            // The second argument forces the refresh; with no session it must fail without an
            // uncaught exception.
            app.fetchAllSettings(false, true);
            for (Future<?> refresh : app.pendingCommands) refresh.get();
            // Waiting for the futures does not cover a failure thrown again on another thread, so
            // the test sleeps briefly to let one surface.
            Thread.sleep(500);
            assertNull(crash[0]);
        } finally {
            // The earlier handler is restored even on failure, so later tests are not affected.
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }
}
