/*
 * Tests the schedule editors of thermostat LIVING: the four editor kinds reached through the setup
 * wizard, the editor opened from a thermostat's schedule button, and the copy-schedule screen.
 * Helpers reach into each editor kind for its first day and home check box, drag a time handle
 * with synthetic touch events, and step the morning temperature through the drawer. After each
 * save the tests check the schedule held by the app session and, where a request goes out, what
 * the cloud received.
 */
package net.lanlatra.android.view.schedule;

import static net.lanlatra.android.view.schedule.ScheduleWizardTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.CheckBox;

import RadioThermostat.com.R;

import java.time.Duration;
import java.util.Arrays;

import net.lanlatra.android.MercuryApplication;
import net.lanlatra.android.StandInTest;
import net.lanlatra.android.model.Day;
import net.lanlatra.android.model.Period;
import net.lanlatra.android.model.Schedule;
import net.lanlatra.android.model.ScheduleSettings;
import net.lanlatra.android.model.ThermostatMode;
import net.lanlatra.android.view.ThermostatView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class ScheduleEditorTest extends StandInTest {

    /** Through the wizard as the user goes: type row, the standard comfort level, the editor in setup mode. */
    AbstractSchedule wizardEditor(int typeRow) throws Exception {
        ScheduleTypeView types = start(ScheduleTypeView.class, LIVING);
        clickRow(types, typeRow);
        Activity a = next(types);
        // Only some schedule types show the comfort level screen; the others lead straight to the
        // editor.
        if (a instanceof ComfortLevelView) {
            clickRow(a, 2);
            a = next(a);
        }
        return (AbstractSchedule) a;
    }

    static DaySchedule firstDay(AbstractSchedule e) {
        // Advanced editors are read through Monday's schedule, the others through their first day
        // group.
        return e instanceof SevenDaySchedule ? ((SevenDaySchedule) e).daySchedule
                : e instanceof WeekdayWeekendSchedule ? ((WeekdayWeekendSchedule) e).weekdaySchedule
                : e instanceof WeekdaySatSunSchedule ? ((WeekdaySatSunSchedule) e).weekdaySchedule
                : ((AdvancedSchedule) e).mondaySchedule;
    }

    static CheckBox firstHome(AbstractSchedule e) {
        // Advanced editors have no such check box, so they get null and callers skip the click.
        return e instanceof SevenDaySchedule ? ((SevenDaySchedule) e).homeCheckBox
                : e instanceof WeekdayWeekendSchedule ? ((WeekdayWeekendSchedule) e).weekdayHome
                : e instanceof WeekdaySatSunSchedule ? ((WeekdaySatSunSchedule) e).weekdayHome : null;
    }

    static void drag(Button handle, float dy) {
        // All three events share one time stamp. DOWN is at y 0, then MOVE and UP are at dy, so
        // the handle moves dy pixels in a single move.
        long t = SystemClock.uptimeMillis();
        for (int[] ev : new int[][] {{MotionEvent.ACTION_DOWN, 0}, {MotionEvent.ACTION_MOVE, 1}, {MotionEvent.ACTION_UP, 1}}) {
            handle.dispatchTouchEvent(MotionEvent.obtain(t, t, ev[0], 0, ev[1] * dy, 0));
        }
    }

    /** Drags the sleep handle to the bottom edge of the day. */
    static void dragToEndOfDay(DaySchedule d) {
        // 96 quarter-hour steps make 24 hours, so capHeight plus 96 steps is the day's bottom
        // edge. Subtracting the handle's current centre gives the distance to drag.
        drag(d.sleepButton, DaySchedule.capHeight + 96 * d.pixelsPerStep - d.getButtonCenterY(d.sleepButton));
    }

    static String clock(int minutes) {
        // Turns minutes since midnight into 12-hour time. For 405 the hour is (6+11)%12+1 = 6,
        // giving "6:45"; 0 gives "12:00" and 780 gives "1:00".
        return String.format("%d:%02d", (minutes / 60 + 11) % 12 + 1, minutes % 60);
    }

    /** Opens the drawer of the morning period and presses its arrows. */
    static void stepMorning(AbstractSchedule e, int ups, int downs) {
        // Advanced editors open the drawer from the day's own morning button, the others from the
        // shared axis.
        if (e instanceof AdvancedSchedule) firstDay(e).morningButton.performClick();
        else e.axis.morningButton.performClick();
        for (int i = 0; i < ups; i++) e.axis.drawer.upButton.performClick();
        for (int i = 0; i < downs; i++) e.axis.drawer.downButton.performClick();
        e.axis.drawer.closeButton.performClick();
        // Closing clears the axis's drawer field, so every call opens a new drawer.
        assertNull(e.axis.drawer);
    }

    @Test
    public void eachEditorRunsItsTutorialThenDragsTicksHomeAndStepsTemperatures() throws Exception {
        storeSession();
        MercuryApplication.AppState s = session(app);
        int[] tutorialSteps = {8, 11, 5, 4};  // weekend days start as home days: no leave/return steps
        for (int row = 0; row < 4; row++) {
            AbstractSchedule e = wizardEditor(row);
            assertTrue(e.isSetup && e.isTutorial);
            int steps = 0;
            // The cap of 20 presses turns a tutorial that never ends into a wrong count instead of
            // a hung test.
            while (e.isTutorial && steps < 20) {
                assertEquals("Next", e.nextButton.getText().toString());
                e.nextButton.performClick();
                steps++;
            }
            assertEquals(e.getClass().getSimpleName(), tutorialSteps[row], steps);
            assertEquals("Done", e.nextButton.getText().toString());
            assertNull(shadowOf(e).peekNextStartedActivity());

            DaySchedule d = firstDay(e);
            drag(d.wakeupButton, 3.4f * d.pixelsPerStep);  // 3.4 steps down: snaps to 3 quarter hours
            assertEquals(360 + 45, (int) d.getTimes().get(0));
            assertEquals(clock(405), d.wakeupButton.getText().toString());
            drag(d.wakeupButton, 40 * d.pixelsPerStep);   // past the next handle: not taken
            assertEquals(405, (int) d.getTimes().get(0));
            dragToEndOfDay(d);
            // The sleep handle stops at 1439 minutes, one minute before midnight.
            assertEquals(23 * 60 + 59, (int) d.getTimes().get(3));
            assertEquals("11:59", d.sleepButton.getText().toString());
            // Marking the first group as home moves its day and evening times to 1439, as checked
            // below.
            if (firstHome(e) != null) firstHome(e).performClick();

            stepMorning(e, 40, 0);
            assertEquals(95.0, e.axis.getMorningTemp(), 0);   // the heat range ends at 95
            // 80 presses down stop at 40, the low end of the range. The two presses up that follow
            // leave 42.
            stepMorning(e, 0, 80);
            assertEquals(40.0, e.axis.getMorningTemp(), 0);
            stepMorning(e, 2, 0);

            e.nextButton.performClick();
            ScheduleSettings heat = s.schedule.getScheduleSettings(ThermostatMode.HEAT);
            // The advanced editor only changed Monday; the other editors' first group covers
            // Friday too.
            for (Day day : row == 3 ? new Day[] {Day.MONDAY} : new Day[] {Day.MONDAY, Day.FRIDAY}) {
                boolean home = row != 3;
                // Home days end with day and evening at 1439 after the sleep drag, while the
                // advanced Monday keeps 480 and 1080.
                assertEquals(Arrays.asList(405, home ? 1439 : 480, home ? 1439 : 1080, 1439),
                        Arrays.asList(heat.getTime(day, Period.MORNING), heat.getTime(day, Period.DAY), heat.getTime(day, Period.EVENING), heat.getTime(day, Period.NIGHT)));
                assertEquals(home, heat.isHome(day));
                assertEquals(42.0, heat.getTemp(day, Period.MORNING), 0);
            }
            if (row == 3) {
                // The advanced editor asks with a dialog. Confirming puts its times into the cool
                // schedule too, as Monday's 405 there shows.
                ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
                waitFor(() -> true);
                assertEquals(405, s.schedule.getScheduleSettings(ThermostatMode.COOL).getTime(Day.MONDAY, Period.MORNING));
            }
            Intent then = shadowOf(e).getNextStartedActivity();
            // After the heat editor, the wizard goes on to the cool one.
            assertEquals("COOL", then.getStringExtra("mode"));
        }
    }

    @Test
    public void deadbandModelEndsTheDayAt2345AndPushesTheOtherMode() throws Exception {
        cloud.setThermostatField(LIVING, "platformVersion", "CARRIER_COMFORT_CHOICE");
        cloud.setThermostatField(LIVING, "deadband", 3.0);
        storeSession();
        MercuryApplication.AppState s = session(app);
        AbstractSchedule e = wizardEditor(2);
        while (e.isTutorial) e.nextButton.performClick();
        // With a 3-degree deadband the axis's last label reads 11:45, and the sleep handle stops
        // there instead of 11:59.
        assertEquals("11:45", ((android.widget.TextView) e.axis.findViewById(R.id.eleven)).getText().toString());
        DaySchedule d = firstDay(e);
        dragToEndOfDay(d);
        assertEquals("11:45", d.sleepButton.getText().toString());
        stepMorning(e, 40, 0);
        e.nextButton.performClick();
        ScheduleSettings cool = s.schedule.getScheduleSettings(ThermostatMode.COOL);
        assertEquals(23 * 60 + 45, s.schedule.getScheduleSettings(ThermostatMode.HEAT).getTime(Day.SUNDAY, Period.NIGHT));
        assertEquals(23 * 60 + 45, cool.getTime(Day.SUNDAY, Period.NIGHT));  // times kept in step
        assertEquals(98.0, cool.getTemp(Day.SUNDAY, Period.MORNING), 0);     // 95 + deadband
        assertEquals(85.0, cool.getTemp(Day.SUNDAY, Period.DAY), 0);
    }

    @Test
    public void scheduleButtonOpensTheEditorOnTheThermostatsScheduleAndSaves() throws Exception {
        storeSession();
        MercuryApplication.AppState s = session(app);
        ThermostatView tv = start(ThermostatView.class, LIVING);
        // The thermostat arrives later, so the button is pressed only once it is set.
        waitFor(() -> tv.thermostat != null);
        tv.findViewById(R.id.schedule_btn).performClick();
        WeekdayWeekendSchedule e = next(tv);
        // The editor works on the same Schedule object the session holds, so the edits show
        // through s.schedule.
        assertSame(tv.thermostat.getSchedule(), s.schedule);
        assertFalse(e.isSetup);
        assertEquals("Heat Schedule", e.titleView.getText().toString());
        assertEquals(android.view.View.VISIBLE, e.switchButton.getVisibility());
        assertEquals("Save", e.nextButton.getText().toString());
        e.switchButton.performClick();
        // Runs delayed main-looper work for 1200 ms, so the switch to cool is complete before the
        // title is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
        assertEquals("Cool Schedule", e.titleView.getText().toString());
        assertEquals(82.0, e.axis.getNightTemp(), 0);
        e.axis.nightButton.performClick();
        // One press raises night from 82 to 83, checked below on Wednesday.
        e.axis.drawer.upButton.performClick();
        Schedule edited = s.schedule;
        e.nextButton.performClick();
        assertTrue(e.isFinishing());
        waitFor(() -> cloud.lastRequest("POST", "/rest/gateways/" + LIVING) != null);
        // A plain save sends no scheduleWizzed field, while the copy test expects it true.
        assertFalse(cloud.lastRequest("POST", "/rest/gateways/" + LIVING).json().has("scheduleWizzed"));
        assertEquals(83.0, edited.getScheduleSettings(ThermostatMode.COOL).getTemp(Day.WEDNESDAY, Period.NIGHT), 0);
        assertCloudHas(cloud, LIVING, edited);
    }

    static void pick(android.widget.ListView list, String name) {
        // Finds the row by its text and clicks it with its own position and id, as a tap would.
        int i = shadowOf(list).findIndexOfItemContainingText(name);
        list.performItemClick(shadowOf(list).findItemContainingText(name), i, list.getItemIdAtPosition(i));
    }

    @Test
    public void copyPostsTheChosenCompatibleThermostatsSchedule() throws Exception {
        com.google.gson.JsonObject upstairs = cloud.getThermostat(UPSTAIRS).getAsJsonObject("schedulePerDay");
        // Gives Upstairs' heat schedule type 2 and a morning time of 315 in day array "3", which
        // the check below reads as Thursday.
        upstairs.getAsJsonObject("HEAT").addProperty("type", 2);
        upstairs.getAsJsonObject("HEAT").getAsJsonObject("schedule").getAsJsonArray("3").set(0, new com.google.gson.JsonPrimitive(315));
        storeSession();
        MercuryApplication.AppState s = session(app);
        CopyScheduleView v = (CopyScheduleView) org.robolectric.Robolectric.buildActivity(CopyScheduleView.class,
                new Intent(app, CopyScheduleView.class).putExtra("uuid", LIVING)
                        .putStringArrayListExtra("compatibleUuids", new java.util.ArrayList<>(Arrays.asList(UPSTAIRS)))).setup().get();
        android.widget.ListView list = v.thermostatList;
        // Builds the list's rows so they can be found by their text.
        shadowOf(list).populateItems();
        assertFalse(v.copyButton.isEnabled());
        pick(list, "Cabin");       // incompatible: nothing picked
        assertNull(v.adapter.getSelectedUuid());
        assertFalse(v.copyButton.isEnabled());
        // Upstairs is in compatibleUuids, so picking it selects it and enables copy.
        pick(list, "Upstairs");
        assertTrue(v.copyButton.isEnabled());
        v.copyButton.performClick();
        assertEquals(8235, shadowOf(v).getResultCode());
        waitFor(() -> cloud.lastRequest("POST", "/rest/gateways/" + LIVING) != null);
        assertTrue(cloud.lastRequest("POST", "/rest/gateways/" + LIVING).json().get("scheduleWizzed").getAsBoolean());
        Schedule source = s.getThermostat(UPSTAIRS).getSchedule();
        assertEquals(315, source.getScheduleSettings(ThermostatMode.HEAT).getTime(Day.THURSDAY, Period.MORNING));
        // The cloud's LIVING thermostat ends up with Upstairs' schedule, including the 315 change.
        assertCloudHas(cloud, LIVING, source);
    }
}
