/*
 * Operations a Wi-Fi connector offers the setup flow: join a network, cancel work, report the
 * device MAC address and scan networks.
 */
package app.setup.wifi;

import java.util.List;

import net.lanlatra.android.model.WifiNetwork;
import net.lanlatra.android.model.WifiSecurityType;

public interface WifiConnector {
    boolean connectToNetwork(String ssid, WifiSecurityType securityType, String identity, String password);

    void cancel();

    String getMacAddress();

    List<WifiNetwork> scanNetworks();
}
