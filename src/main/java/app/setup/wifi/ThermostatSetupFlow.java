/*
 * Drives Wi-Fi provisioning of a thermostat by model: setModel picks the connector that scans and
 * joins networks. The model also decides the SSID pattern shown and which screen follows network
 * selection. startConnectTask joins the chosen network in the background and reports to a
 * callback, and createWifiScanner hands this flow to a NetworkScanStep, which stores the device
 * MAC as uuid. Sessions are AddDeviceConnectTask objects keyed by thermostat id and location id.
 */
package app.setup.wifi;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;

import net.lanlatra.android.MercuryApplication;
import net.lanlatra.android.lux.AddLuxDeviceActivity;
import net.lanlatra.android.lux.ConfirmAPActivity;
import net.lanlatra.android.lux.LuxJoinNetworkActivity;
import net.lanlatra.android.model.WifiNetwork;
import net.lanlatra.android.view.AddDeviceConnectView;
import net.lanlatra.android.view.provisioning.SelectWifiActivity;

import app.firmware.NetworkBinder;
import app.firmware.WifiScanner;
import c.a.a.n.setup.ResourceReference;
import c.a.a.n.setup.SetupSession;
import c.a.a.n.setup.SetupTask;

public class ThermostatSetupFlow extends ResourceReference {
    /**
     * Model chosen through setModel; GEO takes the default branch wherever the code switches on
     * the model.
     */
    public static enum ThermostatModel {
        GEO,
        KONO,
        CS1;

        private ThermostatModel() {
        }
    }

    public class ConnectWifiTask extends AsyncTask<Void, Void, Boolean> {
        public final Context context;
        public final SetupFlowCallback callback;

        public ConnectWifiTask(SetupFlowCallback callback, Context context) {
            this.callback = callback;
            this.context = context;
        }

        @Override
        public Boolean doInBackground(Void... params) {
            WifiNetwork wifiNetwork = ThermostatSetupFlow.this.getNetwork();
            // Returns false without a connector; otherwise it passes the network's stored SSID,
            // security type and password, with no identity.
            return Boolean.valueOf(ThermostatSetupFlow.this.getConnector() != null && ThermostatSetupFlow.this.getConnector().connectToNetwork(wifiNetwork.getSSID(), wifiNetwork.getSecurityType(), null, wifiNetwork.getPassword()));
        }

        @Override
        public void onPostExecute(Boolean result) {
            // On Lollipop and later, NetworkBinder.unbindProcess runs before the callback,
            // whatever the result.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                NetworkBinder.unbindProcess(this.context);
            }
            if (result.booleanValue()) {
                this.callback.onSuccess();
            } else {
                this.callback.onFailure();
            }
        }
    }

    /**
     * Set only by setModel, so it stays null until a model is chosen.
     */
    public WifiConnector connector;
    public ThermostatModel model;
    /**
     * MAC address stored by NetworkScanStep before scanning, and returned by getUuid.
     */
    public String uuid;

    public ThermostatSetupFlow(MercuryApplication app) {
        super(app);
    }

    /**
     * The ip argument is unused; the session is identified by the thermostat id and this flow's
     * location id.
     */
    @Override
    public SetupSession createSession(AddDeviceConnectView view, MercuryApplication app, MercuryApplication.AppState appState, String ip, String thermostatId) {
        AddDeviceConnectTask task = new AddDeviceConnectTask(view, app, appState);
        task.setThermostatId(thermostatId);
        task.setLocationId(getLocationId());
        return task;
    }

    @Override
    public void startConnectTask(SetupFlowCallback callback) {
        new ConnectWifiTask(callback, this.application).execute(new Void[0]);
    }

    @Override
    public String getSsidPrefix() {
        // KONO and CS1 have their own patterns, and GEO takes the default TSTAT one.
        switch (this.model) {
            case KONO:
                return "LUXKONO-XX-XX";
            case CS1:
                return "LUX-CS1-XX-YY";
            default:
                return "TSTAT-XX-XX";
        }
    }

    @Override
    public Intent getAddDeviceIntent() {
        Intent intent = new Intent(this.application, AddLuxDeviceActivity.class);
        intent.putExtra("title", "Add Thermostat");
        return intent;
    }

    @Override
    public Intent getJoinNetworkIntent() {
        Intent intent = new Intent(this.application, LuxJoinNetworkActivity.class);
        intent.putExtra("ssid_name", getNetwork().getSSID());
        return intent;
    }

    @Override
    public Intent getSelectWifiIntent() {
        // KONO and CS1 go to the Wi-Fi selection screen; any other model, including none set, goes
        // to the intent from getConfirmApIntent.
        if (this.model == ThermostatModel.KONO || this.model == ThermostatModel.CS1) {
            Intent i = new Intent(this.application, SelectWifiActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            return i;
        }
        return getConfirmApIntent();
    }

    @Override
    public Intent getConfirmApIntent() {
        Intent intent = new Intent(this.application, ConfirmAPActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return intent;
    }

    @Override
    public String getUuid() {
        return this.uuid;
    }

    @Override
    public WifiScanner createWifiScanner() {
        return new NetworkScanStep(this);
    }

    @Override
    public boolean isThermostatNetwork() {
        String ssid = WifiScanner.getSsid(this.application);
        // An emulator always counts; otherwise the current SSID must start with a known prefix,
        // and these cover spaced, underscored and hyphenated KONO names as well as GEO, TSTAT and
        // CS1.
        if (isEmulator() || (ssid != null && (ssid.startsWith("LUXGEO-") || ssid.startsWith("TSTAT-") || ssid.startsWith("LUX KONO-") || ssid.startsWith("LUXKONO-") || ssid.startsWith("LUX_KONO-") || ssid.startsWith("LUX-CS1-")))) {
            return true;
        }
        return false;
    }

    public WifiConnector getConnector() {
        return this.connector;
    }

    public ThermostatModel getModel() {
        return this.model;
    }

    public void setModel(ThermostatModel newModel) {
        // Each call replaces the connector with a new one for that model: KONO uses the HTTP
        // scanner, CS1 the AP-mode scanner, and GEO or null the socket scanner built from the app
        // preferences.
        this.model = newModel;
        if (newModel == ThermostatModel.KONO) {
            this.connector = new HttpWifiScanner(this.application);
        } else if (newModel == ThermostatModel.CS1) {
            this.connector = new ApModeWifiScanner(this.application);
        } else {
            this.connector = new SocketWifiScanner(this.application.getPreferences());
        }
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    @Override
    public SetupTask createFirmwareTask(AddDeviceConnectView view, boolean fromThermostatView) {
        return null;
    }
}
