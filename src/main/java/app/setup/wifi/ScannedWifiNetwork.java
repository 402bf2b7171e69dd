/*
 * Builds a WifiNetwork from an SSID and either security enum, passing on the security type each
 * maps to.
 */
package app.setup.wifi;

import net.lanlatra.android.model.WifiNetwork;

public class ScannedWifiNetwork extends WifiNetwork {
    public ScannedWifiNetwork(String ssid, ApSecurityType type) {
        super(ssid, type.getSecurityType());
    }

    public ScannedWifiNetwork(String ssid, WifiSecurity mode) {
        super(ssid, mode.getSecurityType());
    }
}
