/*
 * Tests the thermostat widget and holds the helpers the widget tests share. Jobs records every
 * JobIntentService work item the app enqueues, and pump runs those items and any started services
 * synchronously on the test thread, returning true so it can lead a waitFor condition joined with
 * &&. configure places a widget and drives its configure screen through pick, which answers the
 * list dialogs; unlockWith instead stores the widget's setup directly and triggers an update with
 * an unlock broadcast.
 */
package net.lanlatra.android.appwidget;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.app.JobIntentService;

import RadioThermostat.com.R;

import app.widget.ThermostatWidgetPrefs;

import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.PeriodicTask;
import com.google.android.gms.gcm.Task;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import net.lanlatra.android.StandInTest;
import net.lanlatra.android.view.Authentication;
import net.lanlatra.android.view.ThermostatView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowJobScheduler;

/**
 * Registers the Jobs shadow so enqueue calls in this class go through it.
 */
@Config(shadows = ThermostatWidgetTest.Jobs.class)
public class ThermostatWidgetTest extends StandInTest {
    /** The system's job scheduler: keeps the work JobIntentService enqueues so {@link #pump} can run it. */
    @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
    public static class Jobs extends ShadowJobScheduler.ShadowJobSchedulerImpl {
        static final List<Object[]> work = new ArrayList<>();

        @Implementation
        @Override
        public int enqueue(JobInfo job, JobWorkItem item) {
            synchronized (work) {
                // Each entry is the service class name and the work intent, the two things pump
                // needs to rebuild the service and replay the work.
                work.add(new Object[] {job.getService().getClassName(), item.getIntent()});
            }
            // Still handing the job to the base shadow keeps its own record of scheduled jobs
            // unchanged by this override.
            return super.enqueue(job, item);
        }

        @Resetter
        public static void reset() {
            work.clear();
        }
    }

    /** Starts the services the app started (GcmTaskService) and runs the queued JobIntentService work; true. */
    public static boolean pump() {
        try {
            android.app.Application app = RuntimeEnvironment.getApplication();
            Intent started;
            // Services come first: each intent the app started is built into its service and given
            // one start command with flags 0 and start id 1.
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                Class<? extends android.app.Service> c = Class.forName(started.getComponent().getClassName()).asSubclass(android.app.Service.class);
                Robolectric.buildService(c, started).create().startCommand(0, 1);
            }
            while (true) {
                Object[] w;
                synchronized (Jobs.work) {
                    // The queue is checked again after every item, so work enqueued while handling
                    // earlier work is also run before pump returns.
                    if (Jobs.work.isEmpty()) return true;
                    w = Jobs.work.remove(0);
                }
                JobIntentService s = (JobIntentService) Robolectric.buildService(
                        Class.forName((String) w[0]).asSubclass(JobIntentService.class)).create().get();
                // onHandleWork is protected, so it is called through reflection on the built
                // service.
                Method m = JobIntentService.class.getDeclaredMethod("onHandleWork", Intent.class);
                m.setAccessible(true);
                m.invoke(s, w[1]);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Picks the row with this label in the list dialog showing now. */
    static void pick(String label) {
        // The dialog may appear only after background work, so this polls until the latest dialog
        // is showing with a list.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && ShadowAlertDialog.getLatestAlertDialog().getListView() != null);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ListView list = d.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows are matched on their adapter item's toString, and the first match is clicked.
            if (label.equals(list.getAdapter().getItem(i).toString())) {
                shadowOf(d).clickOnItem(i);
                return;
            }
        }
        fail("no row " + label);
    }

    /** Places a widget and configures it through its configure screen: the row picked, the interval, Save. */
    public static int configure(Class<? extends Activity> screen, Class<? extends AppWidgetProvider> provider, int layout,
            String row, String interval) {
        int id = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication())).createWidget(provider, layout);
        Activity c = Robolectric.buildActivity(screen, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get();
        // The first pick needs no click, so the row dialog has to open by itself once the screen
        // is set up; the interval dialog opens from interval_row.
        pick(row);
        c.findViewById(R.id.interval_row).performClick();
        pick(interval);
        c.findViewById(R.id.save_btn).performClick();
        assertTrue(c.isFinishing());
        return id;
    }

    public static View view(int id) {
        return shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication())).getViewFor(id);
    }

    @Test
    public void configureUpdateAndTap() {
        storeSession();
        int id = configure(ThermostatWidgetConfigure.class, ThermostatWidgetProvider.class, R.layout.thermostat_widget,
                "Living Room", "1 minute");
        ThermostatWidgetPrefs prefs = new ThermostatWidgetPrefs(app, id);
        // The uuid and name come from the cloud's thermostat in the picked "Living Room" row.
        assertEquals("5cdad4000101", prefs.getUuid());
        assertEquals("Living Room", prefs.getThermostatName());
        List<Task> tasks = GcmNetworkManager.getInstance(app).getScheduledTasks();
        assertEquals(1, tasks.size());
        // "1 minute" schedules exactly one periodic task with a 60-second period.
        assertEquals(60, ((PeriodicTask) tasks.get(0)).getPeriod());

        View v = view(id);
        waitFor(() -> pump() && text(v, R.id.thermostat_name).equals("Living Room"));
        assertEquals("true", cloud.lastRequest("GET", "/rest/thermostats").header("X-Mercury-Widget"));
        assertEquals("72", text(v, R.id.ambient_temp_whole));
        assertEquals("68", text(v, R.id.target_temp_whole));
        assertEquals(View.VISIBLE, v.findViewById(R.id.heat_icon).getVisibility());
        assertEquals(View.GONE, v.findViewById(R.id.offline).getVisibility());

        // Set in the cloud's prefs before the tap opens the app.
        cloud.getPrefs().addProperty("ENABLE_PUSHED_PROGRAM_OFFERS", false);
        v.findViewById(R.id.widget).performClick();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(Authentication.class.getName(), open.getComponent().getClassName());
        // The Authentication screen is built from the very intent the tap started, so its extras
        // reach the thermostat screen.
        Authentication a = Robolectric.buildActivity(Authentication.class, open).setup().get();
        waitFor(a::isFinishing);
        Intent next;
        // Skips started activities until the thermostat screen; if none is found, next is null and
        // the next line fails.
        while ((next = shadowOf(a).getNextStartedActivity()) != null
                && !next.getComponent().getClassName().equals(ThermostatView.class.getName())) { }
        assertEquals("5cdad4000101", next.getStringExtra("uuid"));
    }

    /** A placed widget given its thermostat, updated when the user unlocks the phone. */
    static View unlockWith(Class<? extends AppWidgetProvider> provider, int layout, java.util.function.IntConsumer setUp) {
        // setUp gets the new id before the unlock broadcast, so the update it triggers reads the
        // stored thermostat.
        int id = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication())).createWidget(provider, layout);
        setUp.accept(id);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        return view(id);
    }

    @Test
    public void updateDrawsModeAndErrors() {
        storeSession();
        app.getPreferences().setWidgetRefreshInterval(60000);
        // With tmode OFF the widget draws the mode text and hides the target temperature.
        cloud.setThermostatField("5cdad4000102", "tmode", "OFF");
        View v = unlockWith(ThermostatWidgetProvider.class, R.layout.thermostat_widget,
                id -> new ThermostatWidgetPrefs(app, id).setUuid("5cdad4000102"));
        waitFor(() -> pump() && text(v, R.id.mode).equals("OFF"));
        assertEquals("Upstairs", text(v, R.id.thermostat_name));
        assertEquals(View.INVISIBLE, v.findViewById(R.id.target_temp).getVisibility());

        cloud.getThermostats().remove(cloud.getThermostat("5cdad4000102"));
        // The 60-second interval means each one-minute clock advance brings a refresh; the name
        // stays drawn from before.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        waitFor(() -> pump() && text(v, R.id.error_message).equals("Can't access this thermostat."));
        assertEquals("Upstairs", text(v, R.id.thermostat_name));

        // A forced 401 on the thermostat list shows the sign-in message and then clears the stored
        // token.
        cloud.forceStatus("GET", "/rest/thermostats", 401);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        waitFor(() -> pump() && text(v, R.id.error_message).equals("Please sign in to app."));
        waitFor(() -> app.getPreferences().getMtoken() == null);
    }
}
