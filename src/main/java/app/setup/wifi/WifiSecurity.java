/*
 * Converts between the single security byte of the socket setup protocol and the app's
 * WifiSecurityType. fromCode looks the byte up in BY_CODE and returns null for anything outside
 * the four listed codes; fromSecurityType maps app types onto what the socket protocol is sent,
 * folding WPA2 into WPA and turning every other type except WEP into NONE.
 */
package app.setup.wifi;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import net.lanlatra.android.model.WifiSecurityType;

/** Security codes used by the socket setup protocol:
 * open 0x00
 * WEP  0x01
 * WPA  0x02
 * WPA2 0x03
 */
public enum WifiSecurity {
  NONE(0x00, WifiSecurityType.NONE),
  WEP(0x01, WifiSecurityType.WEP),
  WPA(0x02, WifiSecurityType.WPA),
  WPA2(0x03, WifiSecurityType.WPA2);

  /**
   * Keyed by the security byte SocketWifiScanner reads from each scan entry.
   */
  public static final Map<Integer, WifiSecurity> BY_CODE;

  static {
    Map<Integer, WifiSecurity> byCode = new HashMap<>();
    for (WifiSecurity security : values()) {
      byCode.put(security.getCode(), security);
    }
    BY_CODE = Collections.unmodifiableMap(byCode);

    Map<WifiSecurityType, WifiSecurity> byType = new HashMap<>();
    for (WifiSecurity security : values()) {
      byType.put(security.getSecurityType(), security);
    }
    Collections.unmodifiableMap(byType);
  }

  public int code;
  public WifiSecurityType securityType;

  WifiSecurity(int code, WifiSecurityType securityType) {
    this.code = code;
    this.securityType = securityType;
  }

  public static WifiSecurity fromCode(int code) {
    return BY_CODE.get(code);
  }

  public static WifiSecurity fromSecurityType(WifiSecurityType securityType) {
    // E.g. MIXED or UNKNOWN fall to the default and become NONE, sent as code 0x00.
    switch (securityType) {
      case WEP:
        return WEP;
      case WPA2:
      case WPA:
        return WPA;
      default:
        return NONE;
    }
  }

  public int getCode() {
    return code;
  }

  public WifiSecurityType getSecurityType() {
    return securityType;
  }
}
