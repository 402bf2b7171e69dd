package app.setup.cloud;

import android.content.Intent;

import app.firmware.WifiScanner;
import c.a.a.n.setup.ResourceReference;
import c.a.a.n.setup.SetupSession;
import c.a.a.n.setup.SetupTask;

import net.lanlatra.android.MercuryApplication;
import net.lanlatra.android.view.AddDeviceConnectView;

/**
 * Flow that only does firmware and cloud setup. The Wi-Fi related methods return null or false,
 * and callers must treat them as unsupported.
 */
public class FirmwareSetupFlow extends ResourceReference {
    public FirmwareSetupFlow(MercuryApplication app) {
        super(app);
    }

    @Override
    public SetupTask createFirmwareTask(AddDeviceConnectView view, boolean isKono) {
        // isKono is forwarded, but FirmwareUpdateTask does not use it.
        return new FirmwareUpdateTask(view, isKono);
    }

    @Override
    public SetupSession createSession(AddDeviceConnectView view, MercuryApplication app, MercuryApplication.AppState appState, String deviceName, String ssid) {
        // The ssid argument is not used.
        return new CloudSetupFlow(view, app, appState, deviceName);
    }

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
    public String getSsid() {
        return null;
    }

    @Override
    public WifiScanner createScanStep() {
        return null;
    }

    @Override
    public boolean isThermostatNetwork() {
        return false;
    }
}
