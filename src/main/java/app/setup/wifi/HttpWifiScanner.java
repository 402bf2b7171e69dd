/*
 * Talks to a thermostat over HTTP at the current Wi-Fi network's gateway address: it reads the MAC
 * from /sys, lists nearby networks from /sys/scan, and posts station settings to /sys/network,
 * after which it asks the device to leave AP mode. The gateway address is resolved from DHCP once
 * and cached in gatewayIp; exitApMode clears it so the next call resolves it again. Every request
 * goes through a new client from createHttpClient, and failures are logged and reported as null,
 * an empty list or false rather than thrown.
 */
package app.setup.wifi;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

import app.firmware.HttpClients;
import app.firmware.ThermostatClient;
import app.firmware.WifiScanner;
import app.support.DebugLog;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.lanlatra.android.model.WifiNetwork;
import net.lanlatra.android.model.WifiSecurityType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Configures the thermostat's Wi-Fi over HTTP through the network gateway.
 */
public class HttpWifiScanner implements WifiConnector {
  public static final String TAG = HttpWifiScanner.class.getSimpleName();

  public final Context context;

  /**
   * Cached gateway address; null means getGatewayIp will look it up again from DHCP.
   */
  public String gatewayIp;

  public HttpWifiScanner(Context context) {
    this.context = context;
  }

  @Override
  public String getMacAddress() {
    String mac = null;
    String url = "http://" + getGatewayIp() + "/sys";
    Request.Builder requestBuilder = new Request.Builder()
        .url(url)
        .get();
    Request request = requestBuilder.build();
    try {
      JSONObject sysInfo = ThermostatClient.fetchJson(createHttpClient(), request, false);
      // A reply without a mac field, or no reply at all, falls back to the BSSID the phone
      // reports; a thrown error leaves mac null with no fallback.
      if (sysInfo != null && sysInfo.has("mac")) {
        mac = sysInfo.optString("mac");
      } else {
        // Fall back to the BSSID reported by Android
        mac = WifiScanner.getBssid(context);
      }
    } catch (ThermostatClient.ThermostatException e) {
      DebugLog.errorWithThrowable(TAG, "Unable to GET: /sys", e);
    }
    // Normalizes to lowercase hex with colons removed, e.g. AA:BB:CC:00:11:22 becomes
    // aabbcc001122.
    return mac != null ? mac.replaceAll(":", "").toLowerCase() : null;
  }

  @Override
  public List<WifiNetwork> scanNetworks() {
    String url = "http://" + getGatewayIp() + "/sys/scan";
    Request.Builder requestBuilder = new Request.Builder()
        .url(url)
        .get();
    Request request = requestBuilder.build();
    try {
      JSONObject sysInfo = ThermostatClient.fetchJson(createHttpClient(), request, false);
      // A null body is logged and falls through to the empty list, the same result as a request or
      // parse error.
      if (sysInfo != null) {
        return parseNetworks(sysInfo);
      } else {
        DebugLog.debug(TAG, "No response from: /sys/scan");
      }
    } catch (ThermostatClient.ThermostatException e) {
      DebugLog.errorWithThrowable(TAG, "Unable to GET: /sys/scan", e);
    } catch (JSONException e) {
      DebugLog.errorWithThrowable(TAG, "Unable to read network list", e);
    }
    return Collections.emptyList();
  }

  @Override
  public boolean connectToNetwork(String ssid, WifiSecurityType securityType, String username, String password) {
    ApSecurityType security = ApSecurityType.fromSecurityType(securityType);
    // Security types with no ApSecurityType mapping, such as WEP or WPA, are rejected before any
    // request is made.
    if (security == null) {
      return false;
    }

    String url = "http://" + getGatewayIp() + "/sys/network";
    JSONObject requestDto;
    try {
      // The sta object carries the target network; security uses ApSecurityType's code, so UNKNOWN
      // is sent as 0, and an empty or null password is sent as JSON null instead of an empty
      // string.
      requestDto = new JSONObject()
          .put("wmode", 1)
          .put("sta", new JSONObject()
              .put("ssid", ssid)
              .put("security", security.getCode())
              .put("passphrase", StringUtils.isEmpty(password) ? JSONObject.NULL : password)
              .put("dhcp", 1));
      RequestBody body = RequestBody.create(HttpClients.JSON_MEDIA_TYPE, requestDto.toString());
      Request.Builder requestBuilder = new Request.Builder()
          .url(url)
          .post(body);
      Request request = requestBuilder.build();
      JSONObject responseDto = ThermostatClient.fetchJson(createHttpClient(), request, false);
      DebugLog.debug(TAG, "POST response: " + responseDto);

      if (responseDto != null) {
        int success = responseDto.optInt("success", -1);
        int error = responseDto.optInt("error", 0);
        // Success needs success equal to 0 and error not equal to -1; a missing success field
        // defaults to -1 and fails, while a missing error field defaults to 0 and passes.
        if (success == 0 && error != -1) {
          // AP mode is exited only after the device has accepted the settings.
          exitApMode();
          return true;
        }
      }
    } catch (ThermostatClient.ThermostatException e) {
      DebugLog.errorWithThrowable(TAG, "Unable to POST: /sys/network", e);
    } catch (JSONException e) {
      DebugLog.errorWithThrowable(TAG, "Unable to configure AP", e);
    }

    return false;
  }

  @Override
  public void cancel() {

  }

  public final void exitApMode() {
    String url = "http://" + getGatewayIp() + "/uart/ioctl";
    try {
      ThermostatClient.postJson(url, new JSONObject().put("apMode", "exit"),
          createHttpClient(), false);
    } catch (ThermostatClient.ThermostatException | JSONException e) {
      DebugLog.errorWithThrowable(TAG, "Unable to exit AP mode", e);
    }
    // Cleared whether or not the exit request worked, so the next call re-reads the gateway from
    // DHCP.
    gatewayIp = null;
  }

  public final OkHttpClient createHttpClient() {
    return HttpClients.createClient(10*1000);
  }

  public final String getGatewayIp() {
    if (gatewayIp == null) {
      try {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext()
            .getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
        // DhcpInfo.gateway holds the IPv4 address in little-endian order, so the bytes are
        // reversed into network order; e.g. 0x0101A8C0 gives bytes 01 01 A8 C0, reversed to C0 A8
        // 01 01, which is 192.168.1.1.
        byte[] bytes = BigInteger.valueOf(dhcpInfo.gateway).toByteArray();
        ArrayUtils.reverse(bytes);
        InetAddress address = InetAddress.getByAddress(bytes);
        gatewayIp = address.getHostAddress();
      } catch (UnknownHostException e) {
        // gatewayIp stays null here, so the lookup is tried again on the next call.
        DebugLog.errorWithThrowable(TAG, "Unable to determine gateway IP", e);
      }
    }
    return gatewayIp;
  }

  /**
   * Each entry in networks is an array read by position: index 0 is the SSID and index 2 the
   * ApSecurityType key.
   */
  public final List<WifiNetwork> parseNetworks(JSONObject responseDto) throws JSONException {
    List<WifiNetwork> networks = new ArrayList<>();
    JSONArray networkArray = responseDto.getJSONArray("networks");
    Set<String> networkNames = new HashSet<>();
    for (int i = 0, len = networkArray.length(); i < len; i++) {
      JSONArray network = networkArray.optJSONArray(i);
      // Entries that are not arrays are skipped without logging.
      if (network == null) {
        continue;
      }

      String ssid = network.optString(0);
      ApSecurityType securityType = ApSecurityType.fromKey(network.optInt(2));
      // Checks run in this order: an empty SSID, then a key that is unknown or maps to no
      // WifiSecurityType (WEP, WPA), then a name already kept; the first occurrence of a name
      // wins.
      if (StringUtils.isEmpty(ssid)) {
        DebugLog.debug(TAG, "Ignoring empty SSID");
      } else if (securityType == null || securityType.getSecurityType() == null) {
        DebugLog.debug(TAG, "Unsupported security type for network: " + ssid);
      } else if (networkNames.contains(ssid)) {
        DebugLog.debug(TAG, "Ignoring duplicate SSID: " + ssid);
      } else {
        networkNames.add(ssid);
        networks.add(new ScannedWifiNetwork(ssid, securityType));
      }
    }
    return networks;
  }
}
