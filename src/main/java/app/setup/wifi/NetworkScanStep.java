/*
 * Scans for Wi-Fi networks in the background through the setup flow's connector. startScanning
 * reports a disconnect and runs the scan task, which stores the connector's MAC address as the
 * flow's uuid and runs the scan. The result comes back through onPostExecute as either the
 * networks found or an error. stopScanning cancels the connector's work.
 */
package app.setup.wifi;

import android.os.AsyncTask;

import java.util.List;

import net.lanlatra.android.model.WifiNetwork;

import app.firmware.WifiScanner;

public class NetworkScanStep extends WifiScanner {

    public class ScanWifiTask extends AsyncTask<String, Void, List<WifiNetwork>> {
        public ScanWifiTask() {
        }

        @Override
        public List<WifiNetwork> doInBackground(String... params) {
            // No connector, which is the case before setModel is called, yields null and therefore
            // an error.
            if (NetworkScanStep.this.flow.getConnector() == null) {
                return null;
            }
            String macAddress = NetworkScanStep.this.flow.getConnector().getMacAddress();
            if (macAddress == null) {
                return null;
            }
            // The device's MAC address is stored as its uuid before scanning, so getUuid reflects it
            // even if the scan then returns nothing.
            NetworkScanStep.this.flow.setUuid(macAddress);
            return NetworkScanStep.this.flow.getConnector().scanNetworks();
        }

        @Override
        public void onPostExecute(List<WifiNetwork> networks) {
            // A null result and an empty list are both reported as the same error.
            if (networks == null || networks.isEmpty()) {
                NetworkScanStep.this.deliverError("error!");
            } else {
                NetworkScanStep.this.notifyNetworksFound(networks);
            }
        }
    }

    public ThermostatSetupFlow flow;

    public NetworkScanStep(ThermostatSetupFlow flow) {
        this.flow = flow;
    }

    @Override
    public void stopScanning() {
        if (this.flow.getConnector() != null) {
            this.flow.getConnector().cancel();
        }
    }

    @Override
    public void startScanning() {
        notifyDisconnected();
        new ScanWifiTask().execute(new String[0]);
    }
}
