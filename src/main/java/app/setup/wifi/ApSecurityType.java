/*
 * Maps the numeric security keys reported by the HTTP setup interface to the app's
 * WifiSecurityType, and gives the code sent back when configuring a network. Key and code are
 * equal except for UNKNOWN, whose key is 6 and code is 0. WEP and WPA carry no WifiSecurityType,
 * so HttpWifiScanner drops scanned networks that use them.
 */
package app.setup.wifi;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import net.lanlatra.android.model.WifiSecurityType;

public enum ApSecurityType {
  NONE(1, WifiSecurityType.NONE),
  WEP(2),
  WPA(3),
  WPA2(4, WifiSecurityType.WPA2),
  MIXED(5, WifiSecurityType.MIXED),
  UNKNOWN(6, WifiSecurityType.UNKNOWN, 0);

  /**
   * Built once from values(); fromKey returns null for any key not listed, e.g. 0 or 7.
   */
  public static final Map<Integer, ApSecurityType> BY_KEY;
  static {
    Map<Integer, ApSecurityType> byKey = new HashMap<>();
    for (ApSecurityType type : values()) {
      byKey.put(type.getKey(), type);
    }
    BY_KEY = Collections.unmodifiableMap(byKey);
  }

  public int key;
  public int code;
  public WifiSecurityType securityType;

  ApSecurityType(int code) {
    this(code, null, code);
  }

  ApSecurityType(int key, WifiSecurityType securityType) {
    this(key, securityType, key);
  }

  ApSecurityType(int key, WifiSecurityType securityType, int code) {
    this.key = key;
    this.securityType = securityType;
    this.code = code;
  }

  public static ApSecurityType fromKey(int key) {
    return BY_KEY.get(key);
  }

  /**
   * Only WPA2, MIXED, UNKNOWN and NONE map back; any other type yields null, which
   * connectToNetwork treats as unsupported.
   */
  public static ApSecurityType fromSecurityType(WifiSecurityType securityType) {
    switch (securityType) {
      case WPA2 : return WPA2;
      case MIXED : return MIXED;
      case UNKNOWN : return UNKNOWN;
      case NONE : return NONE;
      default : return null;
    }
  }

  public int getCode() {
    return code;
  }

  public int getKey() {
    return key;
  }

  public WifiSecurityType getSecurityType() {
    return securityType;
  }
}
