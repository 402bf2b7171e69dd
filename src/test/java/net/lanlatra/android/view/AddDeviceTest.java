package net.lanlatra.android.view;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.ListView;

import RadioThermostat.com.R;

import java.util.function.BooleanSupplier;

import app.setup.wifi.AddDeviceConnectTask;
import app.setup.wifi.ThermostatSetupFlow;
import app.sync.ServiceDiscoveryTask;

import net.lanlatra.android.StandInTest;
import net.lanlatra.android.model.WifiNetwork;
import net.lanlatra.android.model.WifiSecurityType;
import net.lanlatra.android.view.provisioning.CheckWifiConnectionActivity;
import net.lanlatra.android.view.provisioning.ProvisioningTest;
import net.lanlatra.android.view.schedule.ScheduleIntroView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import standin.ThermostatStandIn;

public class AddDeviceTest extends StandInTest {
    /**
     * These are created only by the tests that need them, so either may be null at teardown.
     */
    ThermostatStandIn hall, den;

    @Before
    public void devicesOnWifi() throws Exception {
        storeSession();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Discovery runs only on an active, connected Wi-Fi network, so one is set on the shadowed
        // ConnectivityManager.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(cm).setActiveNetworkInfo(wifi);
        discovery();
    }

    /**
     * Waits until no discovery of an earlier test runs (the app drops a discovery while one runs), then answers on
     * port 1900, which is shared with other test runs on this machine: waits until it is free.
     */
    static void discovery() throws Exception {
        waitFor(() -> !ServiceDiscoveryTask.discoveryLock.isLocked());
        for (int i = 0; ; i++) {
            try {
                ThermostatStandIn.startDiscovery(1900);
                return;
            } catch (java.net.BindException e) {
                // A bind failure is retried once a second; past 300 retries, about five minutes,
                // the last BindException is thrown.
                if (i > 300) throw e;
                Thread.sleep(1000);
            }
        }
    }

    @After
    public void stopDevices() {
        ThermostatStandIn.stopDiscovery();
        if (hall != null) hall.stop();
        if (den != null) den.stop();
    }

    public static void waitLong(BooleanSupplier c, int seconds) {
        // Long arithmetic keeps seconds * 1000 from overflowing int.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (true) {
            try {
                // Each waitFor has a shorter limit of its own; its AssertionError is caught and
                // the wait repeated until the deadline passes.
                waitFor(c);
                return;
            } catch (AssertionError e) {
                if (System.currentTimeMillis() > end) throw e;
            }
        }
    }

    public static <T extends Activity> T next(Activity from, Class<T> cls) {
        // A one-slot array lets the lambda hand out the intent it found.
        Intent[] i = new Intent[1];
        // getNextStartedActivity removes each intent it returns, so started activities of other
        // classes are skipped and lost.
        waitLong(() -> (i[0] = shadowOf(from).getNextStartedActivity()) != null && i[0].getComponent().getClassName().equals(cls.getName()), 60);
        assertEquals(cls.getName(), i[0].getComponent().getClassName());
        return Robolectric.buildActivity(cls, i[0]).setup().get();
    }

    /** Profile's "add from network": confirms the search and returns the screen it opens. */
    AddDeviceListView searchFromProfile() {
        app.ensureAppState();
        ProfileView p = Robolectric.buildActivity(ProfileView.class).setup().get();
        assertEquals(View.GONE, p.addThermostatRow.getVisibility()); // this theme's flow has no add-device screen
        p.addFromNetworkRow.performClick();
        // The search is confirmed with the dialog's positive button.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return next(p, AddDeviceListView.class);
    }

    static Activity pick(AddDeviceListView list, String name) {
        ListView lv = list.listView;
        // Row 0 is a header, so the search starts at 1.
        for (int i = 1; i < lv.getAdapter().getCount(); i++) {
            if (name.equals(lv.getAdapter().getItem(i))) {
                // A click needs the row's view, so one is built from the adapter.
                lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
                return next(list, AddDeviceConnectView.class);
            }
        }
        throw new AssertionError(name + " not listed");
    }

    @Test
    public void addFromNetworkEndsOnResult() throws Exception {
        hall = new ThermostatStandIn("5cdad4000301", "Hallway");
        hall.cloud().addProperty("interval", 30); // shorter than the set-up's 60: left as it is
        hall.start();
        den = new ThermostatStandIn("5cdad4000302", "Den").start();
        AddDeviceListView list = searchFromProfile();
        // The header row is not enabled, so it cannot be picked.
        assertFalse(list.listView.getAdapter().isEnabled(0)); // the header row can't be picked
        assertEquals("Den", list.listView.getAdapter().getItem(1));
        assertEquals("Hallway", list.listView.getAdapter().getItem(2));
        Activity connect = pick(list, "Hallway");
        AddDeviceResultView result = next(connect, AddDeviceResultView.class);
        assertEquals("Hallway", result.thermostatNameView.getText().toString());
        // After setup the device's cloud status is 1, the cloud knows the thermostat, and the app
        // asked for its cloud URL.
        assertEquals(1, hall.cloud().get("status").getAsInt());
        assertNotNull(cloud.getThermostat("5cdad4000301"));
        assertNotNull(cloud.lastRequest("GET", "/rest/gateways/5cdad4000301/cloudUrl"));
    }

    @Test
    public void cloudNeverConnectsOrNothingFound() throws Exception {
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        app.ensureAppState();
        ProfileView p = Robolectric.buildActivity(ProfileView.class).setup().get();
        p.addFromNetworkRow.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitLong(() -> shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
                .equals(p.getString(R.string.add_device_searching_no_thermostats_dialog_message)), 30);
        assertNull(shadowOf(p).getNextStartedActivity());

        hall = new ThermostatStandIn("5cdad4000301", "Hallway").start();
        hall.setCloudReachable(false);
        AddDeviceResultFailureView failed = next(pick(searchFromProfile(), "Hallway"), AddDeviceResultFailureView.class);
        // A device that cannot reach the cloud fails as Inactive and is not registered.
        assertTrue(failed.resultView.getText().toString().contains("connection status is Inactive"));
        assertNull(cloud.getThermostat("5cdad4000301"));
    }

    @Test
    public void reconnectFromThermostatView() throws Exception {
        hall = ThermostatStandIn.fromCloud(cloud.getThermostat("5cdad4000101")).start();
        cloud.setConnected("5cdad4000101", false);
        Authentication a = Robolectric.buildActivity(Authentication.class).setup().get();
        LocationView list = next(a, LocationView.class);
        waitFor(() -> app.getAppState().getThermostat("5cdad4000101") != null);
        Intent open = new Intent(list, ThermostatView.class).putExtra("uuid", "5cdad4000101");
        ThermostatView tv = Robolectric.buildActivity(ThermostatView.class, open).setup().get();
        // The view is refreshed on each try until the offline thermostat shows its reconnect view.
        waitLong(() -> { tv.refreshView(); return tv.reconnectView.getVisibility() == android.view.View.VISIBLE; }, 30);
        // The port is kept so the device can restart where the app expects to reach it.
        int port = hall.getPort();
        hall.stop(); // the thermostat does not answer
        tv.reconnectButton.performClick();
        AddDeviceResultFailureView failed = next(next(tv, AddDeviceConnectView.class), AddDeviceResultFailureView.class);
        // The failure screen's secondary button returns to the open thermostat view.
        failed.secondaryButton.performClick();
        backToOpenThermostat(failed);

        hall.start(port);
        tv.reconnectButton.performClick();
        AddDeviceResultView result = next(next(tv, AddDeviceConnectView.class), AddDeviceResultView.class);
        assertEquals(p(R.string.add_device_reconnect_success_message), result.resultView.getText().toString());
        // A reconnect that works records lastConnected for the thermostat.
        assertTrue(cloud.getThermostat("5cdad4000101").has("lastConnected"));
        result.primaryButton.performClick();
        backToOpenThermostat(result);
    }

    /** Done goes back to the ThermostatView that is open, with its thermostat, not to a new one without it. */
    static void backToOpenThermostat(Activity from) {
        Intent back = shadowOf(from).getNextStartedActivity();
        assertEquals(ThermostatView.class.getName(), back.getComponent().getClassName());
        // Both flags must be set so the existing ThermostatView is brought back rather than a new
        // one stacked.
        int reuse = Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP;
        assertEquals(reuse, back.getFlags() & reuse);
    }

    /** After the access-point step (model, device id from the scan, network, location): the phone is home again. */
    Activity registerAfterJoin() {
        app.ensureAppState();
        // The setup flow holds the state the access-point step would have left: model, uuid,
        // location and network.
        ThermostatSetupFlow flow = (ThermostatSetupFlow) app.getThemeAttributes().getResourceReference();
        flow.setModel(ThermostatSetupFlow.ThermostatModel.GEO);
        flow.setUuid("5cdad4000301");
        flow.setLocationId("1001");
        flow.setNetwork(new WifiNetwork("HomeNet", WifiSecurityType.WPA2));
        ProvisioningTest.joinWifi(app, "HomeNet");
        Intent i = new Intent(app, CheckWifiConnectionActivity.class).putExtra("ssid_name", "HomeNet");
        // The Wi-Fi check for the home network leads to the connect screen, which registers the
        // device.
        return next(Robolectric.buildActivity(CheckWifiConnectionActivity.class, i).setup().get(), AddDeviceConnectView.class);
    }

    @Test
    public void registerAddsThermostatThenNameAndSchedule() throws Exception {
        ProvisioningTest.useTxuTheme(app);
        hall = ProvisioningTest.newDevice(cloud.getBaseUrl()).start();
        // Provisioning is refused with a forced 403.
        cloud.forceStatus("POST", "/rest/provision/.*", 403);
        AddDeviceResultFailureView refused = next(registerAfterJoin(), AddDeviceResultFailureView.class);
        // A refused registration shows the register step's error message, and no thermostat is
        // added.
        assertEquals(new AddDeviceConnectTask.RegisterStep().getRegisterErrorMessage(), refused.resultView.getText().toString());
        assertNull(cloud.getThermostat("5cdad4000301"));

        cloud.clearForced();
        AddDeviceResultView result = next(registerAfterJoin(), AddDeviceResultView.class);
        assertEquals("1001", cloud.getThermostat("5cdad4000301").get("locationId").getAsString());
        // After a successful registration the primary button is hidden; the secondary button opens
        // RenameView.
        assertEquals(android.view.View.GONE, result.primaryButton.getVisibility());
        result.secondaryButton.performClick();
        Intent rename = shadowOf(result).getNextStartedActivity();
        assertEquals(RenameView.class.getName(), rename.getComponent().getClassName());
        // An OK result from renaming moves on to schedule setup.
        shadowOf(result).receiveResult(rename, Activity.RESULT_OK, null);
        assertEquals(ScheduleIntroView.class.getName(), shadowOf(result).getNextStartedActivity().getComponent().getClassName());
    }

    String p(int id) {
        return app.getString(id);
    }
}
