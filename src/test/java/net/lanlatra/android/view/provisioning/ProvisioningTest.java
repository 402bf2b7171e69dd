/*
 * Tests the "txu" add-thermostat flow against a fresh ThermostatStandIn: from ProfileView through
 * choosing a model, the access-point prompt, picking or typing a network and choosing a location,
 * to joining. The setup switches the app to the Txu theme, loads settings until both locations
 * exist, grants fine location with location mode on, and builds the device without starting it, so
 * each test picks its transport. joinWifi fakes the phone's Wi-Fi through Robolectric shadows.
 * Tests call it with the thermostat's network name before confirming, then with "HomeNet" to bring
 * the phone home. Results are checked in the device's recorded requests and in the cloud's record.
 */
package net.lanlatra.android.view.provisioning;

import static net.lanlatra.android.view.AddDeviceTest.next;
import static net.lanlatra.android.view.AddDeviceTest.waitLong;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;

import RadioThermostat.com.R;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.time.Duration;

import net.lanlatra.android.MercuryApplication;
import net.lanlatra.android.StandInTest;
import net.lanlatra.android.lux.ConfirmAPActivity;
import net.lanlatra.android.lux.LuxJoinNetworkActivity;
import net.lanlatra.android.txu.AddTxuDeviceActivity;
import net.lanlatra.android.view.AddDeviceConnectView;
import net.lanlatra.android.view.AddDeviceResultView;
import net.lanlatra.android.view.ProfileView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import standin.CloudStandIn.Req;
import standin.ThermostatStandIn;

public class ProvisioningTest extends StandInTest {
    ThermostatStandIn device;

    /** Runs the app with the theme variant whose setup flow is "txu", read as the app reads its theme at start. */
    public static void useTxuTheme(MercuryApplication app) throws Exception {
        PackageInfo pi = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
        // The theme goes into the package info, which is reinstalled so the package manager
        // returns it; onCreate runs only after that, so the app picks up the new theme.
        pi.applicationInfo.theme = R.style.AppTheme_Txu;
        shadowOf(app.getPackageManager()).installPackage(pi);
        app.onCreate();
    }

    /** The phone's Wi-Fi as a user left it: joined to ssid, the access point's gateway at 127.0.0.1. */
    public static void joinWifi(Context app, String ssid) {
        WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        // Wrapped in quotes, as WifiInfo reports the SSIDs of UTF-8 networks.
        shadowOf(info).setSSID("\"" + ssid + "\"");
        shadowOf(wm).setConnectionInfo(info);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.gateway = 0x0100007F;
        shadowOf(wm).setDhcpInfo(dhcp);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Sets both the Wi-Fi entry and the active network, so checks by type and checks of the
        // active network both see a connected Wi-Fi.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(cm).setActiveNetworkInfo(wifi);
    }

    /** A new thermostat whose factory settings name the cloud; it calls in every second once on a network. */
    public static ThermostatStandIn newDevice(String cloudUrl) {
        // A fixed id, which the first test later looks up in the cloud.
        ThermostatStandIn d = new ThermostatStandIn("5cdad4000301", "Thermostat");
        // The device reaches the cloud under its base URL plus "/device".
        d.cloud().addProperty("url", cloudUrl + "/device");
        d.cloud().addProperty("interval", 1);
        return d;
    }

    @Before
    public void signedInWithTxu() throws Exception {
        useTxuTheme(app);
        storeSession();
        app.ensureAppState();
        app.fetchAllSettings(true, true);
        // Both locations must be loaded, since the tests pick location rows 0 and 1.
        waitFor(() -> app.getAppState().getLocations().size() == 2);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        // Only built here; each test sets the mode and starts the device.
        device = newDevice(cloud.getBaseUrl());
    }

    @After
    public void stopDevice() {
        device.stop();
    }

    static void click(ListView lv, int position) {
        // The row view comes from the adapter, and position is passed as both the position and the
        // id.
        lv.performItemClick(lv.getAdapter().getView(position, null, lv), position, position);
    }

    /** Profile's Add Thermostat, the model at that row, "yes, AP mode is on", the phone joined to the thermostat's network. */
    SelectWifiActivity startAndJoin(int model, String apSsid) {
        ProfileView p = Robolectric.buildActivity(ProfileView.class).setup().get();
        assertEquals(View.VISIBLE, p.addThermostatRow.getVisibility());
        p.addThermostatRow.performClick();
        AddTxuDeviceActivity types = next(p, AddTxuDeviceActivity.class);
        click(types.deviceTypeList, model);
        ConfirmAPActivity confirm = next(types, ConfirmAPActivity.class);
        // The phone joins the thermostat's network before the user confirms AP mode.
        joinWifi(app, apSsid);
        confirm.findViewById(R.id.ap_mode_yes).performClick();
        // Confirming passes through ConnectToThermostatWifiActivity before reaching
        // SelectWifiActivity.
        SelectWifiActivity select = next(next(confirm, ConnectToThermostatWifiActivity.class), SelectWifiActivity.class);
        // Waits, up to waitLong's limit of 30, until the networks the thermostat reports are
        // listed.
        waitLong(() -> select.networkAdapter.getCount() > 0, 30);
        return select;
    }

    /** Waits for the join, its screen recreated on the way (as turning the phone does); then the phone is home again. */
    Activity joinAndReturnHome(Activity from) {
        // A one-element array lets the lambda hand the intent it took back out.
        Intent[] i = new Intent[1];
        waitLong(() -> (i[0] = shadowOf(from).getNextStartedActivity()) != null, 60);
        assertEquals(LuxJoinNetworkActivity.class.getName(), i[0].getComponent().getClassName());
        // recreate() rebuilds the screen mid-join, as a rotation would.
        LuxJoinNetworkActivity join = Robolectric.buildActivity(LuxJoinNetworkActivity.class, i[0]).setup().recreate().get();
        // Waits until the device has switched to LAN mode or the join screen has already moved on.
        waitLong(() -> device.getMode() == ThermostatStandIn.Mode.LAN || shadowOf(join).getNextStartedActivity() != null, 30);
        joinWifi(app, "HomeNet");
        // Two seconds on the main looper let the join screen react to the phone being home.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(join.isFinishing()); // the screen showing went on, not the one it replaced
        return join;
    }

    @Test
    public void konoOverHttpJoinsChosenNetworkAndLocation() throws Exception {
        // The device answers over HTTP in AP mode and listens on port 80 once started.
        device.setMode(ThermostatStandIn.Mode.AP_HTTP);
        device.addNetwork("Modern", "WPA3", "modern-pass", -50, false); // a security the app doesn't know
        device.start(80);
        // Model row 1 with the network name "LUXKONO-03-01"; the other test uses row 0 with
        // "TSTAT-03-01".
        SelectWifiActivity select = startAndJoin(1, "LUXKONO-03-01");
        assertEquals(3, select.networkAdapter.getCount());
        int home = -1;
        // Finds HomeNet by name rather than trusting the order of the list.
        for (int i = 0; i < 3; i++) if (select.networkAdapter.getItem(i).getSSID().equals("HomeNet")) home = i;
        click(select.networkList, home);
        WifiNetworkConfigurationActivity config = next(select, WifiNetworkConfigurationActivity.class);
        config.passwordText.setText("home-pass-1");
        config.connectButton.performClick();
        SelectLocationActivity locations = next(config, SelectLocationActivity.class);
        // Location row 1, which the cloud later records as location 1002.
        click(locations.locationList, 1);
        AddDeviceResultView result = next(next(joinAndReturnHome(locations), AddDeviceConnectView.class), AddDeviceResultView.class);
        assertEquals("Name Thermostat", result.secondaryButton.getText().toString());
        Req sent = null;
        // Keeps the last /sys/network request; its sta object holds the credentials the app sent.
        for (Req r : device.getRequests()) if (r.path.equals("/sys/network")) sent = r;
        JsonObject sta = sent.json().getAsJsonObject("sta");
        assertEquals("HomeNet", sta.get("ssid").getAsString());
        assertEquals("home-pass-1", sta.get("passphrase").getAsString());
        // The device itself now reports HomeNet as its network.
        assertEquals("HomeNet", device.network().get("ssid").getAsString());
        assertEquals("1002", cloud.getThermostat("5cdad4000301").get("locationId").getAsString());
    }

    @Test
    public void geoOverTcpSendsHiddenNetworkAndFailureShowsError() throws Exception {
        device.addNetwork("Dachböden", "WPA2", "attic-pass", -60, true); // its name has more bytes than letters
        app.getPreferences().setApAddress("127.0.0.1:" + device.startGeo(0));
        device.start();
        SelectWifiActivity select = startAndJoin(0, "TSTAT-03-01");
        assertEquals(3, select.networkAdapter.getCount()); // the hidden one is not listed
        select.noNetworkButton.performClick();
        WifiNetworkNotFoundActivity notFound = next(select, WifiNetworkNotFoundActivity.class);
        notFound.addHiddenNetworkButton.performClick();
        WifiManualEntryActivity manual = next(notFound, WifiManualEntryActivity.class);
        manual.networkNameInput.setText("Dachböden");
        manual.securityTypeView.performClick();
        // Picks item 3 of the security dialog; the CONFIGURE body later carries it as "WPA".
        shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        // A wrong passphrase makes the device answer with ok false, which leads to the connection
        // error screen.
        manual.passwordText.setText("wrong-pass");
        manual.connectButton.performClick();
        SelectLocationActivity locations = next(manual, SelectLocationActivity.class);
        click(locations.locationList, 0);
        // Peeked before next() takes it, so the join's result can be delivered against it.
        Intent joinIntent = shadowOf(locations).peekNextStartedActivity();
        LuxJoinNetworkActivity join = next(locations, LuxJoinNetworkActivity.class);
        waitLong(() -> join.isFinishing(), 30);
        // Hands the finished join's result to the location screen, as the framework would; that
        // result makes it open ConnectionErrorActivity.
        shadowOf(locations).receiveResult(joinIntent, shadowOf(join).getResultCode(), shadowOf(join).getResultIntent());
        next(locations, ConnectionErrorActivity.class);
        JsonObject sent = null;
        // Keeps the last CONFIGURE request, parsed from its raw body.
        for (Req r : device.getRequests()) if (r.path.equals("CONFIGURE")) sent = JsonParser.parseString(r.body).getAsJsonObject();
        assertEquals("Dachböden", sent.get("ssid").getAsString());
        assertEquals("WPA", sent.get("security").getAsString()); // WifiSecurity sends WPA2 as WPA
        assertEquals("wrong-pass", sent.get("passphrase").getAsString());
        assertFalse(sent.get("ok").getAsBoolean());
    }

    @Test
    public void wifiCheckPollsOnceAndStopsWhenLeft() {
        Intent check = new Intent(app, CheckWifiConnectionActivity.class).putExtra("ssid_name", "HomeNet");
        // A first check screen is built and fully torn down, as when the user backs out; it must
        // not go on polling.
        Robolectric.buildActivity(CheckWifiConnectionActivity.class, check).setup().pause().stop().destroy(); // backed out
        ActivityController<CheckWifiConnectionActivity> waiting = Robolectric.buildActivity(CheckWifiConnectionActivity.class, check).setup();
        // The second screen goes through pause and resume, as after a visit to the Wi-Fi settings.
        waiting.pause().resume(); // back from the Wi-Fi settings
        joinWifi(app, "HomeNet");
        // Three seconds on the main looper give the check time to poll and see HomeNet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        int connects = 0;
        // Drains every start queued on the app and counts those for AddDeviceConnectView; exactly
        // one means neither the destroyed screen nor the resume added another.
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (i.getComponent().getClassName().equals(AddDeviceConnectView.class.getName())) connects++;
        }
        assertEquals(1, connects);
    }
}
