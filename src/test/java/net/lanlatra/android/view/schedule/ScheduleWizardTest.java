/*
 * Drives the schedule wizard screens under Robolectric against the cloud object inherited from
 * StandInTest, always for the LIVING thermostat. Each test first calls storeSession() and then
 * session(), so a screen can find its thermostat once it starts. start() or next() opens a screen,
 * clicks stand in for the user, and the test checks three things: the Intent the screen starts
 * next, the Schedule kept in the shared AppState, or what the cloud received. AppState.schedule is
 * the state the screens pass along: choosing a type fills it, comfort levels change it, and
 * finishing clears it.
 */
package net.lanlatra.android.view.schedule;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import RadioThermostat.com.R;

import app.firmware.HttpClients;
import app.firmware.RestApi;
import app.support.FormatUtils;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Arrays;

import net.lanlatra.android.MercuryApplication;
import net.lanlatra.android.StandInTest;
import net.lanlatra.android.model.Day;
import net.lanlatra.android.model.Period;
import net.lanlatra.android.model.Schedule;
import net.lanlatra.android.model.ScheduleSettings;
import net.lanlatra.android.model.ScheduleType;
import net.lanlatra.android.model.ThermostatMode;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.CloudStandIn;

public class ScheduleWizardTest extends StandInTest {
    /**
     * Thermostat ids passed as the "uuid" extra. The intro test expects UPSTAIRS to be the only
     * thermostat compatible with LIVING.
     */
    static final String LIVING = "5cdad4000101", UPSTAIRS = "5cdad4000102";

    /** The session a sign-in leaves (locations and thermostats read from the cloud), for a stored token. */
    static MercuryApplication.AppState session(MercuryApplication app) throws Exception {
        // ensureAppState supplies the token and base URL for both reads. Each request builds its
        // own HTTP client carrying the app's user agent.
        MercuryApplication.AppState s = app.ensureAppState();
        s.setLocations(RestApi.getLocations(s.authToken, s.baseUrl, HttpClients.createClientWithUserAgent(app.getUserAgent())), app);
        s.setThermostats(RestApi.getThermostats(s.authToken, s.baseUrl, HttpClients.createClientWithUserAgent(app.getUserAgent())));
        return s;
    }

    static <T extends Activity> T start(Class<T> c, String uuid) {
        // setup() runs the activity through create, start and resume, so its views exist before
        // any findViewById. The "uuid" extra tells the screen which thermostat it is for.
        return Robolectric.buildActivity(c, new Intent(RuntimeEnvironment.getApplication(), c).putExtra("uuid", uuid)).setup().get();
    }

    /** Starts the activity that `from` started last. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T next(Activity from) throws Exception {
        // getNextStartedActivity removes the intent it returns from the shadow's queue, so each
        // call sees a later start. An empty queue fails the assertNotNull.
        Intent i = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started", i);
        // The class comes from the intent's component, so whatever screen was started gets built,
        // and the same intent carries its extras across. The cast to T is unchecked: a caller that
        // names the wrong type fails later with ClassCastException.
        T a = Robolectric.buildActivity((Class<T>) Class.forName(i.getComponent().getClassName()), i).setup().get();
        waitFor(() -> true);
        return a;
    }

    /**
     * Rows are the children of the layout with id parent, in order. A row index therefore picks
     * the option shown at that position.
     */
    static void clickRow(Activity a, int row) {
        ((LinearLayout) a.findViewById(R.id.parent)).getChildAt(row).performClick();
    }

    /** The posted schedule as the cloud now keeps it, compared day by day with the app's. */
    static void assertCloudHas(CloudStandIn cloud, String id, Schedule expected) throws Exception {
        // The cloud keeps one object per mode name under "schedulePerDay". Each holds a "schedule"
        // object keyed by day id, plus "type" and "awayTemp".
        JsonObject kept = cloud.getThermostat(id).getAsJsonObject("schedulePerDay");
        for (ThermostatMode m : new ThermostatMode[] {ThermostatMode.HEAT, ThermostatMode.COOL}) {
            ScheduleSettings want = expected.getScheduleSettings(m);
            JsonObject got = kept.getAsJsonObject(m.name());
            for (Day d : Day.values()) {
                // The app's day array comes from toJson as org.json, so it is turned into text and
                // parsed with Gson. That lets assertEquals compare two Gson trees by value.
                assertEquals(m + " " + d, JsonParser.parseString(want.toJson().getJSONObject("schedule").getJSONArray("" + d.getId()).toString()),
                        got.getAsJsonObject("schedule").get("" + d.getId()));
            }
            assertEquals(want.getType().getId(), got.get("type").getAsInt());
            // A delta of 0 demands the exact away setpoint.
            assertEquals(want.getAwaySetpoint(), got.get("awayTemp").getAsDouble(), 0);
        }
    }

    @Test
    public void introOpensTypeChoiceAndEnablesCopyOnceCompatibilityArrives() throws Exception {
        storeSession();
        session(app);
        ScheduleIntroView intro = start(ScheduleIntroView.class, LIVING);
        Button copy = intro.findViewById(R.id.secondary_btn);
        assertEquals("Copy Another Schedule", copy.getText().toString());
        // The copy button only turns on once the compatibility answer arrives, so the test waits
        // for it before reading compatibleUuids.
        waitFor(copy::isEnabled);
        assertEquals(Arrays.asList(UPSTAIRS), intro.compatibleUuids);
        intro.findViewById(R.id.primary_btn).performClick();
        // The primary button opens the type choice for the same thermostat.
        Intent next = shadowOf(intro).getNextStartedActivity();
        assertEquals(ScheduleTypeView.class.getName(), next.getComponent().getClassName());
        assertEquals(LIVING, next.getStringExtra("uuid"));
    }

    @Test
    public void typeChoiceOpensComfortLevelOrTheAdvancedTutorial() throws Exception {
        storeSession();
        MercuryApplication.AppState s = session(app);
        ScheduleTypeView types = start(ScheduleTypeView.class, LIVING);
        ScheduleType[] rows = ScheduleType.values();
        // Row index follows ScheduleType.values() order. Row 3 must open AdvancedSchedule as a
        // tutorial, and every other row opens ComfortLevelView without it. Both start in HEAT, and
        // the cool settings take the chosen type.
        for (int row = 0; row < rows.length; row++) {
            clickRow(types, row);
            Intent i = shadowOf(types).getNextStartedActivity();
            assertEquals(row == 3 ? AdvancedSchedule.class.getName() : ComfortLevelView.class.getName(), i.getComponent().getClassName());
            assertEquals(row == 3, i.getBooleanExtra("isTutorial", false));
            assertEquals("HEAT", i.getStringExtra("mode"));
            assertEquals(rows[row], s.schedule.getScheduleSettings(ThermostatMode.COOL).getType());
        }
        // the thermostat's own weekday/weekend schedule is kept for that type; other types start from defaults
        clickRow(types, 0);
        // The loop left the type at row 3, so clicking row 0 again must bring back the
        // thermostat's own values, not keep those from another type.
        assertEquals(82.0, s.schedule.getScheduleSettings(ThermostatMode.COOL).getTemp(Day.SUNDAY, Period.NIGHT), 0);
        assertEquals(1320, s.schedule.getScheduleSettings(ThermostatMode.HEAT).getTime(Day.SATURDAY, Period.DAY));
        clickRow(types, 2);
        assertEquals(480, s.schedule.getScheduleSettings(ThermostatMode.HEAT).getTime(Day.SATURDAY, Period.DAY));
    }

    @Test
    public void comfortLevelFillsTheModeAndAsksAboutHeatTimesForCool() throws Exception {
        storeSession();
        MercuryApplication.AppState s = session(app);
        ScheduleTypeView types = start(ScheduleTypeView.class, LIVING);
        clickRow(types, 0);
        // next() builds the comfort screen that row 0 started, which the previous test showed is
        // in HEAT mode.
        ComfortLevelView heat = next(types);
        clickRow(heat, 0);  // super efficiency: 66/58/66/58, away 60
        ScheduleSettings h = s.schedule.getScheduleSettings(ThermostatMode.HEAT);
        assertEquals(Arrays.asList(66.0, 58.0, 66.0, 58.0), Arrays.asList(h.getTemp(Day.MONDAY, Period.MORNING),
                h.getTemp(Day.MONDAY, Period.DAY), h.getTemp(Day.MONDAY, Period.EVENING), h.getTemp(Day.MONDAY, Period.NIGHT)));
        assertEquals(58.0, h.getTemp(Day.SATURDAY, Period.DAY), 0);  // a home day takes the night value
        assertEquals(60.0, h.getAwaySetpoint(), 0);
        // Heat goes straight to the editor without asking anything; only cool asks about heat
        // times.
        Intent editor = shadowOf(heat).getNextStartedActivity();
        assertEquals(WeekdayWeekendSchedule.class.getName(), editor.getComponent().getClassName());
        assertTrue(editor.getBooleanExtra("isTutorial", false));

        // A heat morning time different from the default lets the two answers be told apart: yes
        // copies 420, no keeps 360.
        h.setTime(420, Day.MONDAY, Period.MORNING);  // as the heat editor would
        for (int answer : new int[] {DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE}) {
            // The screen is built directly rather than through next() so it gets mode COOL. Each
            // pass uses a fresh screen on the same shared schedule.
            ComfortLevelView cool = Robolectric.buildActivity(ComfortLevelView.class, new Intent(app, ComfortLevelView.class)
                    .putExtra("uuid", LIVING).putExtra("mode", "COOL")).setup().get();
            clickRow(cool, 4);  // very low efficiency: 72/79/72/76, away 79
            AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(ask.isShowing());
            // While the question is open, nothing has been started; the move to the editor waits
            // for the answer.
            assertNull(shadowOf(cool).peekNextStartedActivity());
            ask.getButton(answer).performClick();
            waitFor(() -> true);
            ScheduleSettings c = s.schedule.getScheduleSettings(ThermostatMode.COOL);
            assertEquals(answer == DialogInterface.BUTTON_POSITIVE ? 420 : 360, c.getTime(Day.MONDAY, Period.MORNING));
            assertEquals(72.0, c.getTemp(Day.MONDAY, Period.MORNING), 0);
            assertEquals(79.0, c.getAwaySetpoint(), 0);
            // Answering no sends the user to a tutorial editor, while yes opens the editor without
            // the tutorial.
            assertEquals(answer == DialogInterface.BUTTON_NEGATIVE, shadowOf(cool).getNextStartedActivity().getBooleanExtra("isTutorial", false));
        }
    }

    @Test
    public void finishPostsTheScheduleAsWizzedAndClosesTheWizard() throws Exception {
        storeSession();
        MercuryApplication.AppState s = session(app);
        // Clearing the flag first means a true value afterwards can only come from the finish
        // POST.
        cloud.setThermostatField(LIVING, "scheduleWizzed", false);
        ScheduleTypeView types = start(ScheduleTypeView.class, LIVING);
        clickRow(types, 2);
        // The reference is kept because finishing sets s.schedule to null.
        Schedule made = s.schedule;
        made.setAwayHeatSetpoint(59.0);
        ScheduleAwayView away = Robolectric.buildActivity(ScheduleAwayView.class, new Intent(app, ScheduleAwayView.class)
                .putExtra("uuid", LIVING).putExtra("type", 2)).setup().get();
        assertEquals(FormatUtils.formatTemperature(59.0, true), ((TextView) away.findViewById(R.id.away_heating_temp)).getText().toString());
        // Cooling 85 comes from the schedule the type produced; the test sets only the heating
        // value.
        assertEquals(FormatUtils.formatTemperature(85.0, true), ((TextView) away.findViewById(R.id.away_cooling_temp)).getText().toString());
        away.findViewById(R.id.finish_btn).performClick();
        assertTrue(away.isFinishing());
        // Finishing returns result code 8235, the code the type screen reacts to below.
        assertEquals(8235, shadowOf(away).getResultCode());
        // The schedule is cleared when the screen finishes, even before the POST is seen.
        assertNull(s.schedule);
        // The POST can arrive after the click returns, so the test polls until the cloud records
        // it.
        waitFor(() -> cloud.lastRequest("POST", "/rest/gateways/" + LIVING) != null);
        assertTrue(cloud.lastRequest("POST", "/rest/gateways/" + LIVING).json().get("scheduleWizzed").getAsBoolean());
        assertTrue(cloud.getThermostat(LIVING).get("scheduleWizzed").getAsBoolean());
        assertCloudHas(cloud, LIVING, made);
        // a cancel further down closes each screen of the wizard with the same code
        types.onActivityResult(0, 8235, null);
        assertTrue(types.isFinishing());
    }
}
