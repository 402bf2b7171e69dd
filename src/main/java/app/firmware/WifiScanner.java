package app.firmware;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.ArrayList;
import java.util.List;

import net.lanlatra.android.model.WifiNetwork;

import app.support.DebugLog;

/**
 * Provides an abstraction to Android's WifiManager. It notifies listeners of available wifi
 * networks, connect, and disconnect events.
 */
public abstract class WifiScanner {

  /**
   * Listener calls run on the caller's thread, in the order listeners were added.
   */
  public interface WifiListener {
    void onNetworksFound(List<WifiNetwork> networks);

    void onDisconnected();

    void onConnected(String ssid);
  }

  /**
   * There is no removal, and the list is not synchronized.
   */
  public List<WifiListener> listeners;

  public WifiScanner() {
    listeners = new ArrayList<WifiListener>();
  }

  public static String getBssid(Context context) {
    WifiInfo wifiInfo = getWifiInfo(context);
    if ((wifiInfo != null) && (wifiInfo.getBSSID() != null) && !"".equals(wifiInfo.getBSSID())) {
      // Android wraps a UTF-8 SSID in double quotes. Every quote character is removed, not only
      // the outer pair.
      return wifiInfo.getBSSID().replaceAll("\"", "");
    } else {
      return null;
    }
  }

  /**
   * @param context The caller's context.
   * @return The current WifiInfo structure or null if it's not available.
   */
  public static WifiInfo getWifiInfo(Context context) {

    // The application context avoids holding an Activity through the system service.
    context = context.getApplicationContext();
    WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    WifiInfo info = null;
    if (wifiManager != null) {
      info = wifiManager.getConnectionInfo();
    }

    return info;
  }

  public static String getSsid(Context context) {
    WifiInfo wifiInfo = getWifiInfo(context);
    // An empty SSID is reported as null, the same as no connection info.
    if ((wifiInfo != null) && (wifiInfo.getSSID() != null) && !"".equals(wifiInfo.getSSID())) {
      return wifiInfo.getSSID().replaceAll("\"", "");
    } else {
      return null;
    }
  }

  public void addListener(WifiListener listener) {
    listeners.add(listener);
  }

  public void notifyNetworksFound(List<WifiNetwork> networks) {
    for (WifiListener l : listeners) {
      l.onNetworksFound(networks);
    }
  }

  public void deliverError(String message) {
    // The listeners have no error call; an empty list ends their wait for a scan.
    DebugLog.error("WifiScanner", message);
    notifyNetworksFound(new ArrayList<WifiNetwork>());
  }

  public void notifyConnected(String ssid) {
    for (WifiListener l : listeners) {
      l.onConnected(ssid);
    }
  }

  public void notifyDisconnected() {
    for (WifiListener l : listeners) {
      l.onDisconnected();
    }
  }

  public abstract void startScanning();

  public abstract void stopScanning();
}
