/*
 * Describes a Wi-Fi network by SSID and security type, both fixed at construction; the password is
 * added later through setPassword and stays null until then.
 */
package net.lanlatra.android.model;

public class WifiNetwork {

    private String ssid;
    private String password;
    private WifiSecurityType securityType;

    public WifiNetwork(String ssid, WifiSecurityType securityType) {
        this.ssid = ssid;
        this.securityType = securityType;
    }

    public String getPassword() {
        return password;
    }

    public String getSSID() {
        return ssid;
    }

    public WifiSecurityType getSecurityType() {
        return securityType;
    }

    public void setPassword(String password) {
        this.password = password;
    }

}
