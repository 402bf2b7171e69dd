/*
 * Finds thermostats on the local network with a UDP discovery broadcast, then reads and changes
 * them over plain HTTP. discoverThermostatIps collects host strings from the broadcast replies;
 * findThermostatsByUuid probes each one with GET /sys, and findThermostatsByName then asks each
 * thermostat it found for its name. The GET helpers build a URL from the host and go through
 * fetchJson, which returns parsed JSON or null and turns transport failures into
 * ThermostatException. The POST helpers go either through postJson, which needs a success marker
 * in the reply, or through executeRequest, which checks only the status. All operations are
 * static, and the caller supplies the OkHttpClient, so nothing is shared between calls except TAG.
 */
package app.firmware;

import android.content.Context;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import app.support.DebugLog;
import app.support.PrefsStore;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ThermostatClient {
  public static final String TAG = ThermostatClient.class.getSimpleName();

  /**
   * Timeouts in fetchJson and executeRequest carry the message "TIMEOUT_ERROR", and every other
   * failure has no message, so callers can tell a timeout from other errors by the message.
   */
  public static class ThermostatException extends Exception {
    public ThermostatException() {
      super();
    }

    public ThermostatException(String message) {
      super(message);
    }
  }

  /**
   * Immutable result of GET /sys or GET /sys/info; both fields come from required JSON keys, so
   * neither is null when built by this class.
   */
  public static class SystemInfo {
    public final String uuid;
    public final String fwVersion;

    public SystemInfo(String uuid, String fwVersion) {
      this.uuid = uuid;
      this.fwVersion = fwVersion;
    }

    public String getFwVersion() {
      return fwVersion;
    }

    public String getUuid() {
      return uuid;
    }
  }

  /**
   * Built by fetchCloudInfo: url and authkey are empty strings when the keys are missing, because
   * optString returns "" in that case, while interval and status are null when their keys are
   * absent.
   */
  public static class CloudInfo {
    public final String url;
    public final String authkey;
    public final Integer interval;
    public final Integer status;

    public CloudInfo(String url, String authkey, Integer interval, Integer status, Integer enabled) {
      this.url = url;
      this.authkey = authkey;
      this.interval = interval;
      this.status = status;
    }

    public String getAuthKey() {
      return authkey;
    }

    public Integer getInterval() {
      return interval;
    }

    public Integer getStatus() {
      return status;
    }

    public String getUrl() {
      return url;
    }
  }

  /**
   * Blocks for at least the five-second discovery timeout, plus one GET /sys per responder. Hosts
   * that fail the probe are logged and skipped. If two hosts report the same uuid, the later one
   * overwrites the earlier, and the map is empty when nothing answers.
   */
  public static Map<String, String> findThermostatsByUuid(OkHttpClient client, Context context) {
    Map<String, String> uuidToIp = new HashMap<String, String>();

    // Get a list of ip addresses
    List<String> ipAddresses = discoverThermostatIps(context);

    for (String ip : ipAddresses) {
      try {
        // For each address, check /sys to see if this is a thermostat.
        String uuid = fetchSystemInfo(ip, client).getUuid();
        DebugLog.debug(TAG, "found thermostat " + uuid + " at ip: " + ip);

        uuidToIp.put(uuid, ip);
      } catch (ThermostatException exception) {
        DebugLog.debug(TAG, "connection exception, retrieving uuid for ip: " + ip);
      }
    }

    return uuidToIp;
  }

  /**
   * Makes two network passes: discovery with uuid probing, then GET /sys/name for each host.
   * Thermostats whose name lookup fails are dropped. Equal names collapse to one entry, and
   * because HashMap iteration order is unspecified, which address survives is not fixed.
   */
  public static Map<String, String> findThermostatsByName(OkHttpClient client, Context context) {
    Map<String, String> uuidToIp = findThermostatsByUuid(client, context);

    Map<String, String> nameToIp = new HashMap<String, String>();

    for (String uuid : uuidToIp.keySet()) {
      String ip = uuidToIp.get(uuid);
      try {
        String thermostatName = fetchThermostatName(ip, client);
        DebugLog.debug(TAG, "found thermostat " + thermostatName + " at ip: " + ip);
        nameToIp.put(thermostatName, ip);

      } catch (ThermostatException exception) {
        DebugLog.debug(TAG, "connection exception, retrieving name for ip: " + ip);
      }

    }

    return nameToIp;
  }


  /**
   * @return the ip addresses of the devices that answered the discovery broadcast
   */
  public static List<String> discoverThermostatIps(Context context) {

    // Find the server using UDP broadcast
    DatagramSocket socket = null;
    // Returned as it stands on every path, so callers get whatever replies arrived before a
    // timeout or error, possibly none.
    List<String> ipAddresses = new ArrayList<String>();
    try {
      //Open a random port to send the package
      InetAddress broadcastAddress = InetAddress.getByName(new PrefsStore(context).getDiscoveryAddress());
      if (broadcastAddress == null) {
        DebugLog.debug(TAG, "Broadcast Address is null");
        return ipAddresses;
      }
      // The socket binds to an ephemeral local port, and broadcast must be enabled before sending
      // to a broadcast address.
      socket = new DatagramSocket();
      socket.setBroadcast(true);

      String discover =
              "TYPE: WM-DISCOVER\r\nVERSION: 1.0\r\n\r\nSERVICES: com.rtcoa.tstat*\r\n\r\n";
      // The message is ASCII, so its character count equals the byte count given for the packet
      // length.
      DatagramPacket sendPacket = new DatagramPacket(
              discover.getBytes(), discover.length(), broadcastAddress, 1900);

      socket.send(sendPacket);

      // Set timeout to be 5 seconds, since the default is infinit
      socket.setSoTimeout(5000);

      // The loop has no normal exit: it ends only when a receive times out or some other exception
      // escapes.
      while (true) {
        // A fresh buffer each pass; a datagram longer than 1024 bytes is cut off at that length.
        byte[] recbuf = new byte[1024];
        DatagramPacket receivePacket = new DatagramPacket(recbuf, recbuf.length);
        socket.receive(receivePacket);

        // We have a response
        String message = new String(receivePacket.getData(), 0, receivePacket.getLength());

        int index = message.indexOf("LOCATION:");
        if (index >= 0) {

          int colon = index + "LOCATION: ".length();
          String url = message.substring(colon);

          // Break at newline, if there is one
          index = url.indexOf("\r\n");
          if (index != -1) {
            url = url.substring(0, index);
          }

          // Trim off the tail
          String tail = "/tstat/";
          // The tail is compared lowercased but removed by length, so "/TSTAT/" is trimmed too,
          // while "/tstat" without a trailing slash is kept. A value shorter than seven characters
          // makes substring throw, which falls to the generic catch and ends discovery.
          if (url.toLowerCase().substring(url.length() - tail.length()).equals(tail)) {
            url = url.substring(0, url.length() - tail.length());
          }

          // Trim off the head
          url = url.substring("http://".length());

          DebugLog.info(TAG, "Device found " + url);
          ipAddresses.add(url);
        }
      }
    } catch (InterruptedIOException e) {
      // The receive timed out, no more responses
      DebugLog.info(TAG, e.toString());

    } catch (IOException e) {
      DebugLog.info(TAG, "IO Exception while broadcasting: " + e.getLocalizedMessage());

    } catch (Exception e) {
      DebugLog.info(TAG, "Exception while broadcasting: " + e.getLocalizedMessage());

    } finally {
      // The early return for a null address happens before the socket is created, so the null
      // check covers that path.
      if (socket != null)
        socket.close();
    }
    return ipAddresses;
  }


  /**
   * Returns parsed JSON only for status 200 with a body; any other status, a missing body or
   * unparseable JSON gives null. I/O failures throw. When retry is true, a socket timeout is tried
   * once more with retry false, so there are at most two attempts.
   */
  public static org.json.JSONObject fetchJson(OkHttpClient client, Request request, boolean retry)
          throws ThermostatException {

    Response response = null;
    ResponseBody body = null;

    try {
      DebugLog.debug(TAG, "Executing: " + request);

      response = client.newCall(request).execute();
      body = response.body();
      int status = response.code();
      DebugLog.debug(TAG, "Response: " + response + ", status: " + status);

      // body.string() reads the whole response, and the finally block still closes the body
      // afterwards.
      if ((body != null) && (status == 200)) {
        return new org.json.JSONObject(body.string());

      } else {
        return null;
      }
    } catch (java.net.SocketTimeoutException e) {
      if (!retry) {
        DebugLog.error(TAG, "getObject: " + request + ", " + e);
        throw new ThermostatException("TIMEOUT_ERROR");
      } else {
        DebugLog.error(TAG, "getObject: " + request + ", " + e + ", retrying request");
        // Runs inside the try, so if the first body was already obtained, it is closed only after
        // this second attempt returns.
        return fetchJson(client, request, false);
      }
    } catch (java.io.IOException e) {
      DebugLog.error(TAG, "getObject: " + request + ", " + e);
      throw new ThermostatException();
    } catch (org.json.JSONException e) {
      DebugLog.debug(TAG, "getObject: " + request + ", " + e + ", unable to parse incoming JSON.");
      return null;
    } finally {
      if (body != null) {
        body.close();
      }
    }

  }


  /**
   * Like the other plain GET readers below, this passes a null from fetchJson straight to the
   * caller instead of throwing, and retries once on timeout.
   */
  public static JSONObject fetchSettings(String thermostatAddress, OkHttpClient client)
          throws ThermostatException {

    // Fetch the thermostat settings
    DebugLog.debug(TAG, "Getting settings for local thermostat " + thermostatAddress);

    String url = "http://" + thermostatAddress + "/tstat";

    Request.Builder requestBuilder = new Request.Builder();
    requestBuilder.url(url);
    requestBuilder.get();
    Request request = requestBuilder.build();

    JSONObject object = fetchJson(client, request, true);
    DebugLog.debug(TAG, "local thermostat: " + object);
    return object;
  }

  public static JSONObject fetchHvacSettings(String thermostatAddress, OkHttpClient client)
          throws ThermostatException {

    DebugLog.debug(TAG, "Getting hvac settings for local thermostat " + thermostatAddress);

    String url = "http://" + thermostatAddress + "/tstat/hvac_settings";
    Request.Builder requestBuilder = new Request.Builder();
    requestBuilder.url(url);
    requestBuilder.get();
    Request request = requestBuilder.build();

    JSONObject object = fetchJson(client, request, true);
    DebugLog.debug(TAG, "Hvac settings: " + object);
    return object;
  }

  /**
   * DiagLogTask calls this and fetchDiagLive in turn and skips logging for a null result.
   */
  public static JSONObject fetchDiagHistory(String thermostatAddress, OkHttpClient client)
          throws ThermostatException {

    DebugLog.debug(TAG, "Getting diag history for local thermostat " + thermostatAddress);

    String url = "http://" + thermostatAddress + "/sys/diag/stats/history";

    Request.Builder requestBuilder = new Request.Builder();
    requestBuilder.url(url);
    requestBuilder.get();
    Request request = requestBuilder.build();

    JSONObject object = fetchJson(client, request, true);
    DebugLog.debug(TAG, "Diag history: " + object);
    return object;
  }

  public static JSONObject fetchDiagLive(String thermostatAddress, OkHttpClient client)
          throws ThermostatException {

    DebugLog.debug(TAG, "Getting diag live for local thermostat " + thermostatAddress);

    String url = "http://" + thermostatAddress + "/sys/diag/stats/live";

    Request.Builder requestBuilder = new Request.Builder();
    requestBuilder.url(url);
    requestBuilder.get();
    Request request = requestBuilder.build();

    JSONObject object = fetchJson(client, request, true);
    DebugLog.debug(TAG, "Diag live: " + object);
    return object;
  }

  /**
   * Unlike the readers above, this uses no retry, and both a null reply and a missing "name" key
   * become ThermostatException, so a String is returned only on success.
   */
  public static String fetchThermostatName(String thermostatAddress, OkHttpClient client)
          throws ThermostatException {

    // Get the expected thermostat name for this thermostat
    String url = "http://" + thermostatAddress + "/sys/name";

    Request.Builder requestBuilder = new Request.Builder();
    requestBuilder.url(url);
    requestBuilder.get();
    Request request = requestBuilder.build();

    JSONObject object = fetchJson(client, request, false);
    if (object == null) {
      DebugLog.error(TAG, "Unable to retrieve name from thermostat at ip " + thermostatAddress);
      throw new ThermostatException();
    }

    try {
      return object.getString("name");

    } catch (JSONException e) {
      DebugLog.error(TAG, "Unable to retrieve name from thermostat at ip " + thermostatAddress);
      throw new ThermostatException();
    }
  }

  /**
   * Serves as the thermostat probe during discovery: any host whose /sys reply lacks "uuid" or
   * "fw_version" is treated as a failure.
   */
  public static SystemInfo fetchSystemInfo(String thermostatAddress, OkHttpClient client)
          throws ThermostatException {

    String url = "http://" + thermostatAddress + "/sys";

    Request.Builder requestBuilder = new Request.Builder();
    requestBuilder.url(url);
    requestBuilder.get();
    Request request = requestBuilder.build();

    JSONObject object = fetchJson(client, request, false);
    if (object == null) {
      DebugLog.error(TAG, "Unable to GET /sys from thermostat at ip " + thermostatAddress);
      throw new ThermostatException();
    }

    try {
      String uuid = object.getString("uuid");
      String fwVersion = object.getString("fw_version");

      return new SystemInfo(uuid, fwVersion);

    } catch (JSONException e) {
      DebugLog.error(TAG, "Unable to GET /sys from thermostat at ip " + thermostatAddress);
      throw new ThermostatException();
    }
  }

  /**
   * Reads the same two keys as fetchSystemInfo, from /sys/info instead of /sys, with the same
   * no-retry and throw-on-null rules.
   */
  public static SystemInfo fetchSystemInfoExtended(String thermostatAddress, OkHttpClient client) throws ThermostatException {

    String url = "http://" + thermostatAddress + "/sys/info";

    Request.Builder requestBuilder = new Request.Builder();
    requestBuilder.url(url);
    requestBuilder.get();
    Request request = requestBuilder.build();

    JSONObject object = fetchJson(client, request, false);
    if (object == null) {
      DebugLog.error(TAG, "Unable to GET /sys/info from thermostat at ip " + thermostatAddress);
      throw new ThermostatException();
    }

    try {
      String uuid = object.getString("uuid");
      String fwVersion = object.getString("fw_version");

      return new SystemInfo(uuid, fwVersion);

    } catch (JSONException e) {
      DebugLog.error(TAG, "Unable to GET /sys/info from thermostat at ip " + thermostatAddress);
      throw new ThermostatException();
    }
  }


  /**
   * Retries once on timeout. A null reply throws, and an "interval", "status" or "enabled" value
   * that is present but not numeric makes getInt throw, which is rethrown as ThermostatException.
   */
  public static CloudInfo fetchCloudInfo(String thermostatAddress, OkHttpClient client)
          throws ThermostatException {

    String url = "http://" + thermostatAddress + "/cloud";

    Request.Builder requestBuilder = new Request.Builder();
    requestBuilder.url(url);
    requestBuilder.get();
    Request request = requestBuilder.build();

    JSONObject object = fetchJson(client, request, true);
    if (object == null) {
      DebugLog.error(TAG, "Unable to retrieve cloud info from thermostat");
      throw new ThermostatException();
    }

    try {
      String cloudUrl = object.optString("url");
      String authkey = object.optString("authkey");
      Integer interval = (object.has("interval"))? object.getInt("interval") : null;
      Integer status = (object.has("status"))? object.getInt("status") : null;
      Integer enabled = (object.has("enabled"))? object.getInt("enabled") : null;

      return new CloudInfo(cloudUrl, authkey, interval, status, enabled);

    } catch (JSONException e) {
      DebugLog.error(TAG, "Unable to GET /sys from thermostat at ip " + thermostatAddress);
      throw new ThermostatException();
    }
  }

  /**
   * Fire-and-check: the body is never read or parsed and there is no retry. Success means the call
   * completed and no non-200 status with a body came back.
   */
  public static void executeRequest(OkHttpClient client, Request request)
          throws ThermostatException {

    Response response = null;
    ResponseBody body = null;

    try {
      DebugLog.debug(TAG, "Executing: " + request);

      response = client.newCall(request).execute();
      body = response.body();
      int status = response.code();
      DebugLog.debug(TAG, "Response: " + response + ", status: " + status);

      if ((body != null) && (status != 200)) {
        throw new ThermostatException();

      }
    } catch (java.net.SocketTimeoutException e) {
      DebugLog.error(TAG, "getObject: " + request + ", " + e);
      throw new ThermostatException("TIMEOUT_ERROR");
    } catch (java.io.IOException e) {
      DebugLog.error(TAG, "getObject: " + request + ", " + e);
      throw new ThermostatException();
    } finally {
      if (body != null) {
        body.close();
      }
    }

  }

  /**
   * Sends the raw bytes as an octet stream; only the HTTP status decides success, through
   * executeRequest.
   */
  public static void uploadFilesystem(String thermostatAddress, byte[] content, OkHttpClient client) throws ThermostatException {
    // URL is /sys/filesystem
    String url = "http://" + thermostatAddress + "/sys/filesystem";

    RequestBody body = RequestBody.create(HttpClients.OCTET_STREAM_MEDIA_TYPE, content);

    Request.Builder requestBuilder = new Request.Builder();
    requestBuilder.url(url);
    requestBuilder.post(body);
    Request request = requestBuilder.build();

    executeRequest(client, request);
  }

  /**
   * Same as uploadFilesystem but to the update-fs path, which keeps its trailing slash.
   */
  public static void uploadUpdateFilesystem(String thermostatAddress, byte[] content, OkHttpClient client) throws ThermostatException {
    String url = "http://" + thermostatAddress + "/sys/update-fs/";

    RequestBody body = RequestBody.create(HttpClients.OCTET_STREAM_MEDIA_TYPE, content);

    Request.Builder requestBuilder = new Request.Builder();
    requestBuilder.url(url);
    requestBuilder.post(body);
    Request request = requestBuilder.build();

    executeRequest(client, request);
  }

  /**
   * Posts the raw firmware bytes; any non-200 reply or I/O failure throws, and there is no retry.
   */
  public static void uploadFirmware(String thermostatAddress, byte[] content, OkHttpClient client) throws ThermostatException {
    String url = "http://" + thermostatAddress + "/sys/firmware";

    RequestBody body = RequestBody.create(HttpClients.OCTET_STREAM_MEDIA_TYPE, content);

    Request.Builder requestBuilder = new Request.Builder();
    requestBuilder.url(url);
    requestBuilder.post(body);
    Request request = requestBuilder.build();

    executeRequest(client, request);
  }

  /**
   * Same as uploadFirmware but to the update-fw path, which keeps its trailing slash.
   */
  public static void uploadUpdateFirmware(String thermostatAddress, byte[] content, OkHttpClient client) throws ThermostatException {
    String url = "http://" + thermostatAddress + "/sys/update-fw/";

    RequestBody body = RequestBody.create(HttpClients.OCTET_STREAM_MEDIA_TYPE, content);

    Request.Builder requestBuilder = new Request.Builder();
    requestBuilder.url(url);
    requestBuilder.post(body);
    Request request = requestBuilder.build();

    executeRequest(client, request);
  }

  /**
   * Posts {"command": "reboot"} as JSON without a retry, so the device must answer with a success
   * marker that postJson accepts, or this throws.
   */
  public static void rebootDevice(String thermostatAddress, OkHttpClient client) throws ThermostatException {
    // URL is /sys/command
    // {"command": "reboot"}
    String url = "http://" + thermostatAddress + "/sys/command";

    try {
      JSONObject json = new JSONObject();
      json.put("command", "reboot");
      postJson(url, json, client, false);

    } catch (JSONException e) {
      DebugLog.error(TAG, "Failed to post reboot command " + e);
      throw new ThermostatException();
    }
  }

  /**
   * The same reboot request sent as a plain-text body to /sys/cmd/; only the status is checked,
   * through executeRequest.
   */
  public static void rebootDeviceForm(String thermostatAddress, OkHttpClient client) throws
          ThermostatException {
    // URL is /sys/cmd/
    // command=reboot
    String url = "http://" + thermostatAddress + "/sys/cmd/";

    String content = "command=reboot";
    RequestBody body = RequestBody.create(HttpClients.TEXT_MEDIA_TYPE, content);

    Request.Builder requestBuilder = new Request.Builder();
    requestBuilder.url(url);
    requestBuilder.post(body);
    Request request = requestBuilder.build();

    executeRequest(client, request);
  }

  /**
   * Always allows one retry on timeout; use postSettingWithRetry to turn that off.
   */
  public static void postSetting(String key, Object value, String thermostatAddress, String path, OkHttpClient client) throws ThermostatException {
    postSettingWithRetry(key, value, thermostatAddress, path, client, true);
  }

  public static void postSettingWithRetry(String key, Object value, String thermostatAddress, String path, OkHttpClient client, boolean retry) throws ThermostatException {

    DebugLog.debug(TAG, "Posting settings for local thermostat " + thermostatAddress + ", name = " + key + ", value = " + value);

    JSONObject json = new JSONObject();
    try {
      json.put(key, value);

      String url = "http://" + thermostatAddress + "/" + path;
      postJson(url, json, client, retry);

    } catch (JSONException e) {
      DebugLog.error(TAG, "Failed to post thermostat setting " + e);
      throw new ThermostatException();
    }
  }

  /**
   * Fails with ThermostatException unless fetchJson returns JSON and that reply signals success.
   * Because this goes through fetchJson, a non-200 status or unparseable body also ends up as a
   * failure here, as null.
   */
  public static void postJson(String url, JSONObject json, OkHttpClient client, boolean retry)
          throws ThermostatException {

    RequestBody body = RequestBody.create(HttpClients.JSON_MEDIA_TYPE, json.toString());

    Request.Builder requestBuilder = new Request.Builder();
    requestBuilder.url(url);
    requestBuilder.post(body);
    Request request = requestBuilder.build();

    JSONObject object = fetchJson(client, request, retry);
    DebugLog.debug(TAG, "POST response: " + object);

    // Success means return_msg equals "Operation Successful", or a "success" key exists with any
    // value. For example, {"success":0} passes, but {"return_msg":"Failed"} and a null reply both
    // throw.
    if ((object == null) || (("Operation Successful".equals(object.opt("return_msg")) == false) && !object.has("success"))) {
      throw new ThermostatException();
    }
  }


  /**
   * Sends every entry in one POST, with one retry on timeout. An empty map posts {}, and the map's
   * iteration order sets the key order in the body.
   */
  public static void postSettings(Map<String, Object> map, String thermostatAddress, String path, OkHttpClient client)
          throws ThermostatException {

    DebugLog.debug(TAG, "Posting settings for local thermostat " + thermostatAddress + ": " + map);

    JSONObject json = new JSONObject();

    try {
      for (Map.Entry<String, Object> entry : map.entrySet()) {
        json.put(entry.getKey(), entry.getValue());
      }

      String url = "http://" + thermostatAddress + "/" + path;
      postJson(url, json, client, true);

    } catch (JSONException e) {
      DebugLog.error(TAG, "Failed to post thermostat settings " + e);
      throw new ThermostatException();
    }

  }

}
