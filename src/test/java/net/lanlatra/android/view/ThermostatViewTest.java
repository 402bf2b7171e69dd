/*
 * Robolectric tests that drive the thermostat detail screen end to end. Each test signs in with a
 * stored session, follows the started activities from Authentication through LocationView to
 * ThermostatView, and presses controls. It then checks the requests recorded by the inherited
 * cloud and, where one was started, by a ThermostatStandIn device. Background work is awaited by
 * polling with waitFor, while UI work posted to the main looper runs only when a helper idles the
 * looper, so the helpers alternate the two. Devices kept in devices are stopped after each test,
 * together with discovery.
 */
package net.lanlatra.android.view;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import RadioThermostat.com.R;

import app.sync.ServiceDiscoveryTask;

import com.google.gson.JsonObject;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.Supplier;

import net.lanlatra.android.StandInTest;
import net.lanlatra.android.model.ThermostatMode;
import net.lanlatra.android.widget.TemperatureView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import standin.CloudStandIn.Req;
import standin.ThermostatStandIn;

public class ThermostatViewTest extends StandInTest {
    /**
     * IDs of two thermostats seeded in the cloud; the tests open them by the list names "Living
     * Room" and "Upstairs".
     */
    static final String LIVING = "5cdad4000101", UPSTAIRS = "5cdad4000102";
    /**
     * Every device started through device() is added here, so stopDevices can stop it even when a
     * test fails midway.
     */
    final List<ThermostatStandIn> devices = new ArrayList<>();
    /**
     * Set by open() and by awayFromListAndThermostat; unauthorizedGoesToSignIn later hands
     * ThermostatView's result back to this list.
     */
    LocationView list;
    /**
     * The intent the list used to start ThermostatView, peeked before follow() consumes it, so a
     * result can later be delivered against it.
     */
    Intent opened;

    /**
     * After stopping the devices and discovery, waits for ServiceDiscoveryTask.discoveryLock to be
     * released, so a discovery pass still holding it has ended before the next test starts.
     */
    @After
    public void stopDevices() {
        for (ThermostatStandIn d : devices) d.stop();
        ThermostatStandIn.stopDiscovery();
        waitFor(() -> !ServiceDiscoveryTask.discoveryLock.isLocked());
    }

    /** A device stand-in for a seeded thermostat, answering discovery. */
    ThermostatStandIn device(String id) throws Exception {
        // Built from the cloud's own record of the thermostat, so the device and the cloud start
        // from the same settings.
        ThermostatStandIn d = ThermostatStandIn.fromCloud(cloud.getThermostat(id)).start();
        devices.add(d);
        AddDeviceTest.discovery();
        return d;
    }

    /**
     * Polls until the app's state holds an IP address for the thermostat; tests call it before
     * they check requests on the device.
     */
    void waitForAddress(String id) {
        waitFor(() -> app.getAppState().getThermostat(id).getIpAddress() != null);
    }

    /**
     * Advances the main looper's clock by ms and runs every task due by then; idle(0) runs only
     * what is already due, such as work a click just posted.
     */
    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Calls the supplier once more after it turns non-null and returns that second result, so with
     * lastRequest a newer match that arrives between the two calls is the one returned.
     */
    static <T> T waitForValue(Supplier<T> s) {
        waitFor(() -> s.get() != null);
        return s.get();
    }

    /**
     * Scans from the newest request backwards, so a device that got several POSTs to /tstat yields
     * the latest; returns null when nothing matches, and waitForValue keeps polling on that.
     */
    static Req lastDevice(ThermostatStandIn d, String method, String path) {
        List<Req> all = d.getRequests();
        for (int i = all.size() - 1; i >= 0; i--) if (all.get(i).method.equals(method) && all.get(i).path.equals(path)) return all.get(i);
        return null;
    }

    JsonObject cloudT(String id) {
        return cloud.getThermostat(id);
    }

    /**
     * Clicks refresh and blocks until that refresh and any others have finished and their view
     * updates have run.
     */
    void refresh(ThermostatView v) {
        v.refreshButton.performClick();
        refreshed();
    }

    void refreshed() {
        // an older refresh finishing first clears updating too
        waitFor(() -> !app.getAppState().updating && refreshesDone(app));
        // Runs what the finished refresh left posted on the main looper before the tests read the
        // views.
        idle(0);
    }

    /**
     * Clicks the whole child of parent whose visible texts include text exactly, such as an option
     * row in a popup.
     */
    static void tap(ViewGroup parent, String text) {
        findText(parent, text).performClick();
    }

    /**
     * button is one of the DialogInterface.BUTTON_ constants; idle(0) then runs what the click
     * posted.
     */
    static void press(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        idle(0);
    }

    /** Signs in with the stored session and returns the list the app opens. */
    LocationView list() {
        // With a stored session, Authentication starts another activity by itself; the test waits
        // for that start and then follows it to LocationView.
        storeSession();
        Authentication a = Robolectric.buildActivity(Authentication.class).setup().get();
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        LocationView l = follow(a, LocationView.class);
        // the sign-in's refresh waits for its discovery; a command sent meanwhile cancels it mid-way
        waitFor(() -> refreshesDone(app));
        return l;
    }

    /** Opens a thermostat by tapping its row in the list. */
    ThermostatView open(String name) {
        // Kept in the field so tests can later tap other rows of the list or deliver results to
        // it.
        list = list();
        findText(list.locationList, name).performClick();
        // Peeked, not taken, so follow() below still finds this intent in the queue.
        opened = shadowOf(list).peekNextStartedActivity();
        ThermostatView v = follow(list, ThermostatView.class);
        // Waits until the screen has loaded its thermostat before handing it to the test.
        waitFor(() -> v.thermostat != null);
        return v;
    }

    static <T extends Activity> T follow(Activity from, Class<T> cls) {
        // Takes started intents off the queue of from one by one, skipping any for other classes,
        // until one targets cls; the match is built with its intent, so the new screen receives
        // its extras.
        Intent next = shadowOf(from).getNextStartedActivity();
        while (next != null && !cls.getName().equals(next.getComponent().getClassName())) next = shadowOf(from).getNextStartedActivity();
        // Fails with the simple name of the wanted class when the queue runs out.
        assertNotNull("no " + cls.getSimpleName() + " started", next);
        return Robolectric.buildActivity(cls, next).setup().get();
    }

    /** The row (child of the list) holding a TextView with this text. */
    static View findText(ViewGroup parent, String text) {
        // Matching the pipe-wrapped text keeps a search for "ON" from hitting "ONLINE" and a
        // search for "68" from hitting "168".
        for (int i = 0; i < parent.getChildCount(); i++) {
            if (texts(parent.getChildAt(i)).contains("|" + text + "|")) return parent.getChildAt(i);
        }
        // The message lists every visible text under parent, to show what was there instead.
        throw new AssertionError(text + " not in " + texts(parent));
    }

    static String texts(View v) {
        // Invisible and gone views count as empty, together with their children, so hidden rows
        // can be neither found nor tapped.
        if (v.getVisibility() != View.VISIBLE) return "";
        // Each TextView, Buttons included, adds its text between pipes, depth first; a row showing
        // "Living Room" and then "72" gives "|Living Room||72|".
        StringBuilder sb = new StringBuilder(v instanceof TextView ? "|" + ((TextView) v).getText() + "|" : "");
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(texts(((ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }

    static String temp(TemperatureView t) {
        // Appends the decimal part only when it is not empty, so Fahrenheit readings come out as
        // "72" and Celsius ones as values like "23.5".
        return t.temp.getText().toString() + (t.decimal.getText().length() > 0 ? t.decimal.getText() : "");
    }

    @Test
    public void opensThermostatFromList() {
        ThermostatView v = open("Living Room");
        waitFor(() -> v.thermostat != null && v.location.getCurrentWeatherTemp() != null);
        v.refreshView();
        // Collects every visible text in the window, so the humidity and "54" checks don't depend
        // on which view shows them.
        String shown = texts(v.getWindow().getDecorView());
        assertEquals("Living Room", v.nameText.getText().toString());
        assertEquals("72", temp(v.indoorTemp));
        assertEquals("68", temp(v.targetTemp));
        assertEquals("HEAT", v.modeLabel.getText().toString());
        assertEquals("AUTO", v.fanLabel.getText().toString());
        assertEquals("OFF", v.holdLabel.getText().toString());
        assertTrue(shown, shown.contains("Humidity: 45%"));
        assertTrue(shown, shown.contains("54"));
    }

    @Test
    public void arrowsSendTargetToDeviceAndCloud() throws Exception {
        ThermostatStandIn d = device(UPSTAIRS);
        ThermostatView v = open("Upstairs");
        waitForAddress(UPSTAIRS);
        v.downArrow.performClick();
        v.downArrow.performClick();
        // The shown target changes at once from the two presses alone.
        assertEquals("72", temp(v.targetTemp));
        // Runs the delayed send, after which the device and the cloud each receive 72 in t_cool.
        idle(2000);
        assertEquals(72.0, waitForValue(() -> lastDevice(d, "POST", "/tstat")).json().get("t_cool").getAsDouble(), 0);
        Req c = waitForValue(() -> cloud.lastRequest("POST", "/rest/gateways/" + UPSTAIRS));
        assertEquals(72.0, c.json().get("t_cool").getAsDouble(), 0);
        // Waits until the last queued command has finished and then runs its posted UI work; the
        // target must still read 72 after the reply.
        waitFor(() -> !app.pendingCommands.isEmpty() && app.pendingCommands.get(app.pendingCommands.size() - 1).isDone());
        idle(0);
        assertEquals("72", temp(v.targetTemp));
    }

    @Test
    public void adjustUntilSendsHoldUntil() {
        ThermostatView v = open("Living Room");
        // One up press raises the heating target from 68, shown for this thermostat on open, to
        // 69; the idle lets it send and brings up the timed hold bar.
        v.upArrow.performClick();
        idle(2000);
        assertEquals(View.VISIBLE, v.timedHoldView.getVisibility());
        v.timedHoldEditButton.performClick();
        idle(0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2); // "1 hour"
        Req c = waitForValue(() -> cloud.lastRequest("POST", "/rest/gateways/" + LIVING));
        assertEquals(69.0, c.json().get("t_heat").getAsDouble(), 0);
        // holdUntil is an epoch time in milliseconds and must lie within two minutes (120000 ms)
        // of an hour (3600000 ms) from now, so 3590000 ms left passes and 3400000 fails.
        long inAnHour = c.json().get("holdUntil").getAsLong() - System.currentTimeMillis();
        assertTrue("" + inAnHour, Math.abs(inAnHour - 3600000) < 120000);
    }

    @Test
    public void modeFanHoldPopupsReachDeviceAndCloud() throws Exception {
        // requiresServerAuto makes AUTO ask the cloud for a target mode; the indoor temperature of
        // 75.5 set here shows up in that query.
        cloud.setThermostatField(LIVING, "requiresServerAuto", true);
        cloud.setThermostatField(LIVING, "temp", 75.5);
        ThermostatStandIn d = device(LIVING);
        ThermostatView v = open("Living Room");
        waitForAddress(LIVING);
        v.fanButton.performClick();
        tap(v.activePopup, "ON");
        // Fan ON reaches the device as code 2 and the cloud as the name "ON".
        waitFor(() -> d.tstat().get("fmode").getAsInt() == 2 && "ON".equals(cloudT(LIVING).get("fmode").getAsString()));
        v.holdButton.performClick();
        tap(v.activePopup, "ON");
        // Hold ON is 1 on both sides.
        waitFor(() -> d.tstat().get("hold").getAsInt() == 1 && cloudT(LIVING).get("hold").getAsInt() == 1);
        v.modeButton.performClick();
        tap(v.activePopup, "AUTO");
        Req t = waitForValue(() -> cloud.lastRequest("GET", "/rest/gateways/" + LIVING + "/targetMode"));
        assertEquals("ambientTemperature=75.5", t.query);
        // the server's choice (COOL) goes to the device as its code, AUTO to the cloud by name
        waitFor(() -> d.tstat().get("tmode").getAsInt() == 2 && "AUTO".equals(cloudT(LIVING).get("tmode").getAsString()));
    }

    @Test
    public void awayFromListAndThermostat() {
        // Puts Upstairs in AUTO; once away is set with Heat chosen, the cloud must show it as
        // HEAT.
        cloud.setThermostatField(UPSTAIRS, "tmode", "AUTO");
        list = list();
        // The away button sits inside the Lake Cabin row; pressing it sends away false for
        // location 1002.
        findText(list.locationList, "Lake Cabin").findViewById(R.id.away_btn).performClick();
        Req end = waitForValue(() -> cloud.lastRequest("POST", "/rest/locations/1002"));
        assertFalse(end.json().get("away").getAsBoolean());
        findText(list.locationList, "Living Room").performClick();
        ThermostatView v = follow(list, ThermostatView.class);
        waitFor(() -> v.thermostat != null);
        // Living Room's location is not away, so the button offers "Set Away".
        assertEquals("Set Away", v.awayButton.getText().toString());
        v.awayButton.performClick();
        idle(0);
        // Setting away here first shows the auto_away_message dialog; its positive button is Heat,
        // and the body then sent for location 1001 carries awayAutoToTmode HEAT.
        assertEquals(getString(R.string.auto_away_message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        press(DialogInterface.BUTTON_POSITIVE); // Heat
        Req set = waitForValue(() -> cloud.lastRequest("POST", "/rest/locations/1001"));
        assertEquals("{\"away\":true,\"awayAutoToTmode\":\"HEAT\"}", set.body);
        waitFor(() -> v.confirmationMessage.getVisibility() == View.VISIBLE);
        assertEquals("Home is now set to Away.", v.confirmationMessage.getText().toString());
        assertEquals("HEAT", cloudT(UPSTAIRS).get("tmode").getAsString());
    }

    @Test
    public void awayFailureShowsNoSuccessMessage() {
        // Every away POST for location 1001 now fails with status 500.
        cloud.forceStatus("POST", "/rest/locations/1001", 500);
        ThermostatView v = open("Living Room");
        v.awayButton.performClick();
        // The failure starts an activity from the app context; the test waits for it and then
        // idles, so any success handling would have run by then.
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        idle(100);
        assertNotEquals(View.VISIBLE, v.confirmationMessage.getVisibility());
        assertFalse(app.getAppState().getLocation("1001").isAway());
    }

    @Test
    public void optOutOfDemandResponse() {
        JsonObject dr = new JsonObject();
        dr.addProperty("eventId", 42);
        dr.addProperty("allowsOptOut", true);
        dr.addProperty("level", "OptOut");
        dr.addProperty("startTime", System.currentTimeMillis() - 600000);
        dr.addProperty("endTime", System.currentTimeMillis() + 3600000);
        cloud.setThermostatField(LIVING, "activeDr", dr);
        ThermostatView v = open("Living Room");
        assertEquals(View.VISIBLE, v.drView.getVisibility());
        v.optOutButton.performClick();
        idle(0);
        press(DialogInterface.BUTTON_POSITIVE);
        // The cloud path carries the event id in the form 42.0.
        waitForValue(() -> cloud.lastRequest("POST", "/rest/gateways/" + LIVING + "/dr/42.0"));
        assertTrue(cloudT(LIVING).getAsJsonObject("activeDr").get("optedOut").getAsBoolean());
        // After a refresh the cloud reports the event as opted out, and the button is hidden.
        refresh(v);
        assertEquals(View.GONE, v.optOutButton.getVisibility());
    }

    @Test
    public void efficiencyPromptYesRewritesScheduleNoLeavesIt() {
        // Gives every media source empty MediaInfo, so the sound can be prepared under
        // Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo()); // the "ching" sound
        ThermostatView v = open("Living Room");
        // Lowers the heating target from 68 to 67, the value the prompt offers to keep.
        v.downArrow.performClick();
        // Two idles, 2 s and then 4 s, pass both the send delay and the wait before the efficiency
        // prompt.
        idle(2000);
        idle(4000);
        waitFor(() -> v.efficientScheduleChange.getVisibility() == View.VISIBLE);
        assertTrue(v.efficientScheduleMessage.getText().toString().startsWith("Keep 67° as your"));
        // Declining leaves the schedule alone: a POST for the target arrives, but no request ever
        // carries schedulePerDay.
        v.efficiencyNoButton.performClick();
        waitForValue(() -> cloud.lastRequest("POST", "/rest/gateways/" + LIVING));
        // Waits for the executor to go idle, so the command and its refresh don't overlap the next
        // press.
        waitFor(() -> ((ThreadPoolExecutor) app.executor).getActiveCount() == 0); // the command and its refresh
        v.downArrow.performClick();
        idle(2000);
        idle(4000);
        waitFor(() -> v.efficientScheduleChange.getVisibility() == View.VISIBLE);
        assertFalse(cloud.getRequests().toString().contains("schedulePerDay"));
        // Pulls the degrees out of the message, so "Keep 66° as your ..." gives "66".
        String kept = v.efficientScheduleMessage.getText().toString().replaceAll("(?s)^Keep (\\d+)°.*", "$1");
        waitFor(() -> ((ThreadPoolExecutor) app.executor).getActiveCount() == 0);
        v.efficiencyYesButton.performClick();
        // Polls until the latest POST for the thermostat carries a schedule.
        Req s = waitForValue(() -> { Req r = cloud.lastRequest("POST", "/rest/gateways/" + LIVING); return r != null && r.body.contains("schedulePerDay") ? r : null; });
        // The kept value must be a whole array element, bounded by [ or , on one side and , or ]
        // on the other, with an optional .0: "[66.0," passes and "166," doesn't.
        assertTrue(kept + " " + s.body, s.body.matches("(?s).*[\\[,]" + kept + "(\\.0)?[,\\]].*"));
    }

    @Test
    public void offlineConnectRunsDiagnosticsAndOpensReconnect() throws Exception {
        // The cloud reports Upstairs as not connected, so the screen offers the reconnect view.
        cloud.setConnected(UPSTAIRS, false);
        ThermostatStandIn d = device(UPSTAIRS);
        ThermostatView v = open("Upstairs");
        waitForAddress(UPSTAIRS);
        v.refreshView();
        assertEquals(View.VISIBLE, v.reconnectView.getVisibility());
        // Reconnect first reads the device's live and history diagnostics, then opens
        // AddDeviceConnectView with the device's address as the "ip" extra.
        v.reconnectButton.performClick();
        waitForValue(() -> lastDevice(d, "GET", "/sys/diag/stats/live"));
        assertNotNull(lastDevice(d, "GET", "/sys/diag/stats/history"));
        Intent next = shadowOf(v).getNextStartedActivity();
        assertEquals(AddDeviceConnectView.class.getName(), next.getComponent().getClassName());
        assertEquals(d.getAddress(), next.getStringExtra("ip"));
    }

    @Test
    public void refreshSpinnerStartsAndStops() {
        ThermostatView v = open("Living Room");
        // Changed after opening, so only the refresh can bring 73 to the screen.
        cloud.setThermostatField(LIVING, "temp", 73.0);
        v.refreshButton.performClick();
        // The spinner shows at once on the click, before any background work is waited for.
        assertEquals(View.VISIBLE, v.refreshProgress.getVisibility());
        refreshed();
        assertEquals(View.VISIBLE, v.refreshButton.getVisibility());
        // Afterwards the spinner is INVISIBLE, keeping its space, and the button is back.
        assertEquals(View.INVISIBLE, v.refreshProgress.getVisibility());
        assertEquals("73", temp(v.indoorTemp));
    }

    @Test
    public void unauthorizedGoesToSignIn() {
        ThermostatView v = open("Living Room");
        // With the tokens revoked, the next command is refused, and that finishes the screen with
        // result code 591.
        cloud.revokeTokens();
        v.holdButton.performClick();
        tap(v.activePopup, "ON");
        waitFor(v::isFinishing);
        assertEquals(591, shadowOf(v).getResultCode());
        // Delivering that result to the list, as the framework would, makes the list start
        // Authentication, and the stored mtoken is cleared.
        shadowOf(list).receiveResult(opened, 591, shadowOf(v).getResultIntent());
        assertEquals(Authentication.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        assertNull(app.getPreferences().getMtoken());
    }

    @Test
    public void refreshErrorShowsConnectionErrorOnce() {
        ThermostatView v = open("Living Room");
        // Drains the started-activity queue, so the next start seen is the error from this
        // refresh.
        while (shadowOf(app).getNextStartedActivity() != null) { }
        cloud.forceStatus("GET", "/rest/locations", 500);
        v.refreshButton.performClick();
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent err = shadowOf(app).getNextStartedActivity();
        // Building the MercuryDialog shows the alert with the server error title.
        MercuryDialog dialog = Robolectric.buildActivity(MercuryDialog.class, err).setup().get();
        assertEquals(getString(R.string.INTERNAL_SERVER_ERROR_TITLE), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // a background refresh failing right after is not shown again
        app.fetchAllSettings(false, false);
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent again = shadowOf(app).getNextStartedActivity();
        MercuryDialog second = Robolectric.buildActivity(MercuryDialog.class, again).setup().get();
        // The repeat finishes itself at once without a dialogId, while the first dialog stays
        // open.
        assertTrue(second.isFinishing());
        assertNull(second.dialogId);
        assertFalse(dialog.isFinishing());
    }

    // ---- the rules the controls rest on ----

    @Test
    public void modeOrdinalsReachDevice() throws Exception {
        ThermostatStandIn d = device(LIVING);
        open("Living Room");
        waitForAddress(LIVING);
        // Each mode must reach the device as its index in ThermostatStandIn.TMODES and the cloud
        // by name; the list ends back on HEAT, the mode this thermostat shows on open.
        for (ThermostatMode m : new ThermostatMode[] {ThermostatMode.OFF, ThermostatMode.COOL, ThermostatMode.AUTO, ThermostatMode.EMERGENCY_HEAT, ThermostatMode.HEAT}) {
            app.setMode(LIVING, m);
            // On timeout, the error is rethrown with both request logs attached.
            try { waitFor(() -> d.tstat().get("tmode").getAsInt() == ThermostatStandIn.TMODES.indexOf(m.name()) && m.name().equals(cloudT(LIVING).get("tmode").getAsString())); } catch (AssertionError e) { throw new AssertionError(m + " " + d.getRequests() + " " + cloud.getRequests(), e); }
        }
    }

    @Test
    public void celsiusDisplayAndHalfDegreeStep() {
        // Switches the temperature unit preference to Celsius before sign-in loads it.
        cloud.getPrefs().addProperty("PREF_TEMPERATURE_UNIT", "C");
        ThermostatView v = open("Upstairs");
        assertEquals("25.0", temp(v.indoorTemp));
        assertEquals("23.5", temp(v.targetTemp));
        // One press moves the Celsius target by half a degree, from 23.5 to 24.0.
        v.upArrow.performClick();
        assertEquals("24.0", temp(v.targetTemp));
        idle(2000);
        Req c = waitForValue(() -> cloud.lastRequest("POST", "/rest/gateways/" + UPSTAIRS));
        // The cloud still receives Fahrenheit: 24 °C is 75.2 °F, and the request carries 75.0.
        assertEquals(75.0, c.json().get("t_cool").getAsDouble(), 0);
    }

    @Test
    public void targetStaysWithinRange() {
        cloud.setThermostatField(UPSTAIRS, "t_cool", 99.0);
        ThermostatView v = open("Upstairs");
        // At 99 an up press changes neither the shown target nor targetOffset; after a refresh
        // brings in 50, a down press likewise changes neither.
        v.upArrow.performClick();
        assertEquals("99", temp(v.targetTemp));
        assertEquals(0, v.targetOffset, 0);
        cloud.setThermostatField(UPSTAIRS, "t_cool", 50.0);
        refresh(v);
        v.downArrow.performClick();
        assertEquals("50", temp(v.targetTemp));
        assertEquals(0, v.targetOffset, 0);
    }

    @Test
    public void processingShownWhileCommandInFlight() {
        ThermostatView v = open("Upstairs");
        // Holding the settings write lock keeps the command from being sent while the processing
        // message is checked; the finally block releases the lock even when an assertion fails.
        app.settingsLock.writeLock().lock();
        try {
            v.downArrow.performClick();
            idle(2000);
            assertEquals(View.VISIBLE, v.processingMessage.getVisibility());
            assertEquals(getString(R.string.thermostat_view_processing_target_message), v.processingMessage.getText().toString());
            assertNull(cloud.lastRequest("POST", "/rest/gateways/" + UPSTAIRS));
        } finally {
            app.settingsLock.writeLock().unlock();
        }
        // Once the lock is released, the command goes out and the message is removed.
        waitFor(() -> v.processingMessage.getVisibility() == View.GONE);
        assertNotNull(cloud.lastRequest("POST", "/rest/gateways/" + UPSTAIRS));
    }

    /**
     * Resolves strings from the app's resources, so expected texts match what the screens show.
     */
    String getString(int id) {
        return app.getString(id);
    }
}
