/*
 * Wires the cloud-only setup path into the setup framework: firmware work goes to a
 * FirmwareUpdateTask, and each session is a CloudSetupFlow aimed at the given IP. The Wi-Fi
 * provisioning hooks do nothing useful here: they return null or false, and startConnectTask is
 * empty.
 */
package app.setup.cloud;

import android.content.Intent;

import app.firmware.WifiScanner;
import c.a.a.n.setup.ResourceReference;
import c.a.a.n.setup.SetupSession;
import c.a.a.n.setup.SetupTask;

import net.lanlatra.android.MercuryApplication;
import net.lanlatra.android.view.AddDeviceConnectView;

public class FirmwareSetupFlow extends ResourceReference {
    public FirmwareSetupFlow(MercuryApplication app) {
        super(app);
    }

    @Override
    public SetupTask createFirmwareTask(AddDeviceConnectView view, boolean fromThermostatView) {
        // fromThermostatView is forwarded, but FirmwareUpdateTask does not use it.
        return new FirmwareUpdateTask(view, fromThermostatView);
    }

    @Override
    public SetupSession createSession(AddDeviceConnectView view, MercuryApplication app, MercuryApplication.AppState appState, String ip, String uuid) {
        // The uuid argument is not used.
        return new CloudSetupFlow(view, app, appState, ip);
    }

    /**
     * Empty, so the callback passed in is never notified.
     */
    @Override
    public void startConnectTask(SetupFlowCallback callback) {
    }

    @Override
    public String getSsidPrefix() {
        return null;
    }

    @Override
    public Intent getAddDeviceIntent() {
        return null;
    }

    @Override
    public Intent getConfirmApIntent() {
        return null;
    }

    @Override
    public String getUuid() {
        return null;
    }

    @Override
    public WifiScanner createWifiScanner() {
        return null;
    }

    /**
     * Always false, so no current network counts as a thermostat's here.
     */
    @Override
    public boolean isThermostatNetwork() {
        return false;
    }
}
