/*
 * Static helpers that call a thermostat and location REST service over a caller-supplied
 * OkHttpClient. Each public method builds a URL under baseUrl, adds an Accept: application/json
 * header and, usually, the X-Mobile-Auth token, then hands the request to executeForObject or
 * executeForArray. Those two run the call synchronously, map HTTP status to AuthException or
 * ApiException, and return parsed JSON or null. Most POST helpers funnel through postJson into
 * postJsonRequest. The class holds no state besides logTag, so the client and token must be passed
 * on every call, and each call blocks the calling thread until the response or an error arrives.
 */
package app.firmware;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import app.support.DebugLog;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.util.Map;

import javax.net.ssl.SSLPeerUnverifiedException;

import net.lanlatra.android.model.Preference;
import net.lanlatra.android.model.Schedule;
import net.lanlatra.android.model.ThermostatMode;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RestApi {
  /**
   * Tag passed to every DebugLog call in this class.
   */
  public static final String logTag = "b";

  /**
   * Thrown by the executors on HTTP 401. The message is taken from the server's "value" field,
   * then its "message" field, and stays null when neither is readable.
   */
  public static class AuthException extends Exception {
    public AuthException(String message) {
      super(message);
    }
  }

  /**
   * Raised for every other failure. When a message is set it is one of the codes
   * "FORBIDDEN_ERROR", "INTERNAL_SERVER_ERROR", "BAD_REQUEST_ERROR" or "TIMEOUT_ERROR", so callers
   * can branch on getMessage(). A null message means an unclassified error, such as a JSON build
   * failure or an unexpected status.
   */
  public static class ApiException extends Exception {

    public ApiException() {

    }

    public ApiException(String message) {
      super(message);
    }
  }

  /**
   * Thrown only by executeForArray, when the call is interrupted other than by a timeout. It
   * extends ApiException, so code that catches ApiException also receives it.
   */
  public static class InterruptedRequestException extends ApiException {

  }

  /**
   * Writes one preference to /rest/prefs, keyed by the enum constant's name(). A JSONException
   * while building the body becomes a bare ApiException with a null message.
   */
  public static void postLocationPreference(String location, String xMobileAuth,
      String baseUrl, OkHttpClient client) throws AuthException, ApiException {
    String url = baseUrl + "/rest/prefs";
    DebugLog.debug(logTag, "Posting location preference: " + location);
    JSONObject json = new JSONObject();
    try {
      json.put(Preference.PREF_LOCATION.name(), location);
      // The response body is parsed and dropped; only a non-200 status or a transport error
      // surfaces, as an exception.
      postJson(xMobileAuth, url, json, baseUrl, client);
    } catch (JSONException e) {
      DebugLog.error(logTag, "Failed to post location preference: " + e);
      throw new ApiException();
    }
  }

  /**
   * Marks the user as opted out of one event by posting {"optedOut": true} to the event's path
   * under the gateway.
   */
  public static void postOptOut(String thermostatId, double drEventId, String xMobileAuth,
      String baseUrl, OkHttpClient client) throws AuthException, ApiException {
    DebugLog.debug(logTag, "Opting out for thermostat " + thermostatId + ", event id: "
        + drEventId);
    JSONObject json = new JSONObject();
    try {
      json.put("optedOut", true);
      String url = baseUrl + "/rest/gateways/" + thermostatId + "/dr/" + drEventId;
      postJson(xMobileAuth, url, json, baseUrl, client);
    } catch (JSONException e) {
      DebugLog.error(logTag, "Failed to post opt out: " + e);
      throw new ApiException();
    }
  }

  /**
   * Uses the same /rest/prefs endpoint as the other preference posts; the boolean is sent as a
   * JSON boolean, not a string.
   */
  public static void postProgramOffersPreference(boolean enable, String xMobileAuth,
      String baseUrl, OkHttpClient client) throws AuthException, ApiException {
    String url = baseUrl + "/rest/prefs";
    DebugLog.debug(logTag, "Posting program offers preference: " + enable);
    JSONObject json = new JSONObject();
    try {
      json.put(Preference.ENABLE_PUSHED_PROGRAM_OFFERS.name(), enable);
      postJson(xMobileAuth, url, json, baseUrl, client);
    } catch (JSONException e) {
      DebugLog.error(logTag, "Failed to post program offers preference: " + e);
      throw new ApiException();
    }
  }

  /**
   * deviceId is optional. When it is present, it is appended as an extra path segment after
   * "/proximity".
   */
  public static String postProximityState(String state, String locationId, String deviceId,
      String xMobileAuth, String baseUrl, OkHttpClient client) throws AuthException,
      ApiException {
    DebugLog.debug(logTag, "post proximity state: " + state + " for location: " + locationId);
    JSONObject json = new JSONObject();
    try {
      json.put("state", state);
      String url = baseUrl + "/rest/locations/" + locationId + "/proximity";
      if (deviceId != null) {
        url += "/" + deviceId;
      }
      // Builds the request by hand rather than through postJson, because this method needs the
      // parsed response body.
      RequestBody body = RequestBody.create(HttpClients.JSON_MEDIA_TYPE, json.toString());
      Request.Builder builder = newJsonRequest(url);
      builder.post(body);
      builder.header("X-Mobile-Auth", xMobileAuth);
      // Outcomes: the server's "changeType", or "" when that field is absent. When the status is
      // 200 but the body is missing or unparsable, executeForObject returns null and control falls
      // through to the final return null.
      JSONObject returnedJson = executeForObject(client, builder.build());

      if (returnedJson != null) {
        return returnedJson.optString("changeType", "");
      }
    } catch (JSONException e) {
      DebugLog.error(logTag, "Failed to post proximity update: " + e);
      throw new ApiException();
    }
    return null;
  }

  /**
   * A null schedule is a silent no-op and sends no request. "scheduleWizzed" appears only when the
   * flag is true, so false omits the key rather than sending false.
   */
  public static void postSchedule(String thermostatId, Schedule schedule,
      boolean scheduleWizzed, String xMobileAuth, String baseUrl, OkHttpClient client)
      throws AuthException, ApiException {
    if (schedule == null) {
      return;
    }
    DebugLog.debug(logTag, "Posting schedule for thermostat " + thermostatId);
    JSONObject json = new JSONObject();
    try {
      if (scheduleWizzed) {
        json.put("scheduleWizzed", true);
      }
      json.put("schedulePerDay", schedule.toJson());
      String url = baseUrl + "/rest/gateways/" + thermostatId;
      postJson(xMobileAuth, url, json, baseUrl, client);
    } catch (JSONException e) {
      DebugLog.error(logTag, "Failed to post schedule: " + e);
      throw new ApiException();
    }
  }

  /**
   * Shortcut for postJsonRequest without the widget header.
   */
  public static void postJson(String xMobileAuth, String url, JSONObject json,
      String baseUrl, OkHttpClient client) throws AuthException, ApiException {

    postJsonRequest(xMobileAuth, url, json, baseUrl, client, false);
  }

  /**
   * A null xMobileAuth leaves out the auth header; requestPasswordReset and createAccount depend
   * on this. When isWidget is true, X-Mercury-Widget: true is added. The response is parsed and
   * discarded, so success means only that the status was 200.
   */
  public static void postJsonRequest(String xMobileAuth, String url, JSONObject json,
      String baseUrl, OkHttpClient client, boolean isWidget) throws AuthException,
      ApiException {

    Request.Builder builder = newJsonRequest(url);
    if (xMobileAuth != null) {
      builder.header("X-Mobile-Auth", xMobileAuth);
    }
    if (isWidget) {
      builder.header("X-Mercury-Widget", "true");
    }
    RequestBody body = RequestBody.create(HttpClients.JSON_MEDIA_TYPE, json.toString());
    builder.post(body);
    executeForObject(client, builder.build());
  }

  /**
   * Maps the flag to a one-letter unit: true sends "F", false sends "C".
   */
  public static void postTemperatureUnit(boolean isFahrenheit, String xMobileAuth,
      String baseUrl, OkHttpClient client) throws AuthException, ApiException {
    String url = baseUrl + "/rest/prefs";
    String unit = isFahrenheit ? "F" : "C";
    DebugLog.debug(logTag, "Posting temperature unit: " + unit);
    JSONObject json = new JSONObject();
    try {
      json.put(Preference.PREF_TEMPERATURE_UNIT.name(), unit);
      postJson(xMobileAuth, url, json, baseUrl, client);
    } catch (JSONException e) {
      DebugLog.error(logTag, "Failed to post temperature units: " + e);
      throw new ApiException();
    }
  }

  /**
   * The value goes to JSONObject.put unchanged, so it may be a String, Number, Boolean or nested
   * JSONObject. The body has one key and is posted to the gateway's own path.
   */
  public static void postThermostatSetting(String key, Object value, String thermostatId,
      String xMobileAuth, String baseUrl, OkHttpClient client) throws AuthException, ApiException {

    DebugLog.debug(logTag, "Posting settings for thermostat " + thermostatId + ", name = "
        + key + ", value = " + value);
    JSONObject json = new JSONObject();
    try {
      json.put(key, value);
      postJson(xMobileAuth, baseUrl + "/rest/gateways/" + thermostatId, json, baseUrl, client);
    } catch (JSONException e) {
      DebugLog.error(logTag, "Failed to post thermostat settings: " + e);
      throw new ApiException();
    }
  }

  /**
   * keyValuePairs must be non-null. Each entry becomes one top-level key, so an empty map posts
   * {}. postThermostatSetting sends to the same URL with a single pair.
   */
  public static void postThermostatSettings(Map<String, Object> keyValuePairs,
      String thermostatId, String xMobileAuth, String baseUrl, OkHttpClient client)
      throws AuthException, ApiException {

    DebugLog.debug(logTag, "Posting settings for thermostat " + thermostatId + ": "
        + keyValuePairs);
    JSONObject json = new JSONObject();
    try {
      for (Map.Entry<String, Object> keyValue : keyValuePairs.entrySet()) {
        json.put(keyValue.getKey(), keyValue.getValue());
      }
      postJson(xMobileAuth, baseUrl + "/rest/gateways/" + thermostatId, json, baseUrl, client);
    } catch (JSONException e) {
      DebugLog.error(logTag, "Failed to post thermostat settings: " + e);
      throw new ApiException();
    }
  }

  /**
   * Posts {"deviceName": ...} to the location's geofence collection; unregisterGeofenceDevice
   * later deletes a device by id under the same path.
   */
  public static void registerGeofenceDevice(String deviceName,
      String locationId, String xMobileAuth, String baseUrl, OkHttpClient client) throws AuthException, ApiException {
    String url;
    DebugLog.debug(logTag, "registering geofence device: " + deviceName + " on location: "
        + locationId);
    JSONObject json = new JSONObject();
    try {
      json.put("deviceName", deviceName);
      url = baseUrl + "/rest/locations/" + locationId + "/geofence";
      postJson(xMobileAuth, url, json, baseUrl, client);
    } catch (JSONException e) {
      DebugLog.error(logTag, "Failed to register geofence device: " + e);
      throw new ApiException();
    }
  }

  public static void registerLuxThermostat(String thermostatId, String xMobileAuth, String baseUrl,
        OkHttpClient client) throws AuthException, ApiException {
    DebugLog.debug(logTag, "Registering Lux thermostat with uuid: " + thermostatId);
    // Posts an empty JSON object {}. The thermostatId in the path identifies the device.
    postJson(xMobileAuth, baseUrl + "/rest/provision/" + thermostatId, new JSONObject(), baseUrl, client);
  }

  /**
   * Public endpoint, so a null token is passed and no X-Mobile-Auth header is sent.
   */
  public static void requestPasswordReset(String emailAddress, String baseUrl,
      OkHttpClient client) throws AuthException, ApiException {
    String url = baseUrl + "/rest/public/mobileReset";
    JSONObject json = new JSONObject();
    try {
      json.put("emailAddress", emailAddress);
      postJson(null, url, json, baseUrl, client);
    } catch (JSONException e) {
      DebugLog.error(logTag, "Failed to post reset password: " + e);
      throw new ApiException();
    }
  }

  /**
   * Sends a DELETE to the same gateway path that the settings posts write to.
   */
  public static void unpairGateway(String thermostatId, String xMobileAuth, String baseUrl,
        OkHttpClient client) throws AuthException, ApiException {
    String url = baseUrl + "/rest/gateways/" + thermostatId;
    deleteRequest(xMobileAuth, url, client);
  }

  public static void unregisterGeofenceDevice(String deviceId, String locationId,
        String xMobileAuth, String baseUrl, OkHttpClient client)
        throws AuthException, ApiException {

    String url;
    DebugLog.debug(logTag, "unregistering geofence device: " + deviceId + " from location: "
      + locationId);

    // deviceId goes into the path as-is, without URL encoding.
    url = baseUrl + "/rest/locations/" + locationId + "/geofence/" + deviceId;
    deleteRequest(xMobileAuth, url, client);
  }

  /**
   * Sends the credentials form-encoded, not as JSON, yet still asks for a JSON reply. A 401
   * surfaces as AuthException carrying the server's text. The method returns the response's
   * "value" field, or null when that field is absent.
   */
  public static String authenticate(String username, String password, String baseUrl,
        String deviceId, OkHttpClient client)
        throws AuthException, ApiException {
    String url = baseUrl + "/rest/public/mobileAuth";
    FormBody body;
    FormBody.Builder bodyBuilder = new FormBody.Builder();
    bodyBuilder.add("j_username", username);
    bodyBuilder.add("j_password", password);
    bodyBuilder.add("deviceId", deviceId);
    body = bodyBuilder.build();
    Request.Builder builder = newJsonRequest(url);
    builder.post(body);

    JSONObject json = executeForObject(client, builder.build());

    // A 200 with a missing or unparsable body is reported as "INTERNAL_SERVER_ERROR", so callers
    // never receive null from a body-less success.
    if (json == null) {
      throw new ApiException("INTERNAL_SERVER_ERROR");
    }
    return json.optString("value", null);
  }

  // Only probes the peer when the active network is Wi-Fi.
  public static boolean isWifiReachable(OkHttpClient client, ConnectivityManager
      connectivityManager, String wifiPeer) {
    if (connectivityManager == null) {
      return false;
    }
    NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
    // The type name is compared case-insensitively with "WIFI". When there is no active network,
    // it is not connected, or it is another type, the method returns false without making a
    // request.
    if (activeNetwork != null && activeNetwork.isAvailable() && activeNetwork.isConnected() &&
          "WIFI".equalsIgnoreCase(activeNetwork.getTypeName())) {
      try {
        Request.Builder builder = new Request.Builder();
        builder.url(wifiPeer);
        builder.get();
        // Issues a plain GET to wifiPeer, with no auth or Accept header.
        Response response = client.newCall(builder.build()).execute();
        // The status is already held in the Response, so reading code() after close() still works;
        // only exactly 200 counts as reachable.
        response.close();
        if (response.code() == 200) {
          return true;
        }
      } catch (Exception e) {
        DebugLog.errorWithThrowable(logTag, "Error checking WIFI connection", e);
        return false;
      }
    }
    return false;
  }

  /**
   * Public endpoint like requestPasswordReset: no token is sent, and the three fields go in one
   * JSON object.
   */
  public static void createAccount(String firstName, String lastName, String userEmail,
      String baseUrl, OkHttpClient client) throws AuthException, ApiException {
    String url = baseUrl + "/rest/public/mobileCreateAccount";
    JSONObject json = new JSONObject();
    try {
      json.put("firstName", firstName);
      json.put("lastName", lastName);
      json.put("emailAddress", userEmail);
      postJson(null, url, json, baseUrl, client);
    } catch (JSONException e) {
      DebugLog.error(logTag, "Failed to post create account: " + e);
      throw new ApiException();
    }
  }

  /**
   * OkHttp's Request.Builder defaults to GET, so callers that post must call post(). This builder
   * never adds X-Mobile-Auth; each caller adds it.
   */
  public static Request.Builder newJsonRequest(String url) {
    Request.Builder builder = new Request.Builder();
    builder.url(url);
    builder.header("Accept", "application/json");
    return builder;
  }

  /**
   * Sends a DELETE with no body and no Accept header. The reply is run through executeForObject
   * only for its status mapping; a 200 with an empty or non-JSON body returns null, which is
   * ignored.
   */
  public static void deleteRequest(String xMobileAuth, String url, OkHttpClient client)
      throws AuthException, ApiException {

    Request.Builder builder = new Request.Builder();
    builder.url(url);
    builder.delete();
    builder.header("X-Mobile-Auth", xMobileAuth);
    executeForObject(client, builder.build());
  }

  // Returns null when the body is missing or cannot be parsed as JSON.
  public static JSONArray executeForArray(OkHttpClient client, Request request)
      throws AuthException, ApiException {

    // Declared outside the try block so the finally block can close it on every exit path.
    ResponseBody responseBody = null;
    try {
      DebugLog.debug(logTag, "Executing: " + request);
      Response response = client.newCall(request).execute();
      responseBody = response.body();
      // Only 200 counts as success. A 201 or 204, for example, falls through to the final else and
      // throws ApiException with a null message.
      if (response.code() == HttpURLConnection.HTTP_OK) {
        if (responseBody != null) {
          return new JSONArray(responseBody.string());
        } else {
          return null;
        }
      } else if (response.code() == HttpURLConnection.HTTP_UNAUTHORIZED) {
        String errorMessage = null;
        if (responseBody != null) {
          try {
            JSONObject errorObject = new JSONObject(responseBody.string());
            // "value" is preferred and "message" is the fallback. For example, a body of
            // {"message":"expired"} gives AuthException("expired").
            errorMessage = errorObject.optString("value", null);
            if (errorMessage == null) {
              errorMessage = errorObject.optString("message", null);
            }
          } catch (JSONException e) {
            // A body that is not JSON (an HTML error page, say) is still an auth failure.
          }
        }
        throw new AuthException(errorMessage);
      } else if (response.code() == HttpURLConnection.HTTP_FORBIDDEN) {
        throw new ApiException("FORBIDDEN_ERROR");
      } else if (response.code() >= 500 && response.code() < 600) {
        throw new ApiException("INTERNAL_SERVER_ERROR");
      } else {
        throw new ApiException();
      }
    } catch (SocketTimeoutException e) {
      DebugLog.error(logTag, "getArray: " + e);
      throw new ApiException("TIMEOUT_ERROR");
    } catch (SSLPeerUnverifiedException e) {
      DebugLog.error(logTag, "getArray: " + e);
      throw new ApiException();
    } catch (InterruptedIOException e) {
      DebugLog.error(logTag, "getArray: " + e);
      throw new InterruptedRequestException();
    } catch (IOException e) {
      DebugLog.error(logTag, "getArray: " + e);
      throw new ApiException();
    } catch (JSONException e) {
      DebugLog.debug(logTag, "Unable to parse incoming JSON.");
      return null;
    } finally {
      if (responseBody != null) {
        responseBody.close();
      }
    }
  }

  /**
   * Despite the name, this issues a GET: currentKey travels as a query parameter and the new key
   * is read from the response's "value" field.
   */
  public static String postAuthKey(String currentKey, String thermostatId, String xMobileAuth, String baseUrl, OkHttpClient client) throws
      AuthException, ApiException {
    DebugLog.debug(logTag, "Posting authKey for thermostat " + thermostatId);
    // HttpUrl.parse returns null for a malformed baseUrl, which would cause a NullPointerException
    // here. The builder encodes thermostatId and currentKey, unlike the string-concatenated URLs
    // elsewhere.
    HttpUrl.Builder urlBuilder = HttpUrl.parse(baseUrl).newBuilder();
    urlBuilder.addPathSegments("rest/gateways");
    urlBuilder.addPathSegment(thermostatId);
    urlBuilder.addPathSegment("authKey");
    urlBuilder.addQueryParameter("currentKey", currentKey);
    HttpUrl url = urlBuilder.build();
    Request.Builder builder = new Request.Builder();
    builder.get();
    builder.url(url);
    builder.header("Accept", "application/json");
    builder.header("X-Mobile-Auth", xMobileAuth);
    JSONObject returnedJson = executeForObject(client, builder.build());
    // A 200 with no parsable body is treated as failure here, while a body without "value" returns
    // null.
    if (returnedJson != null) {
      return returnedJson.optString("value", null);
    } else {
      throw new ApiException();
    }
  }

  /**
   * A GET on the gateway's cloudUrl path. A missing body throws a bare ApiException; a missing
   * "value" field returns null.
   */
  public static String getCloudUrl(String thermostatId, String xMobileAuth, String baseUrl,
      OkHttpClient client) throws AuthException, ApiException {
    Request.Builder builder = newJsonRequest(baseUrl + "/rest/gateways/" + thermostatId + "/cloudUrl");
    builder.header("X-Mobile-Auth", xMobileAuth);
    JSONObject json = executeForObject(client, builder.build());
    if (json == null) {
      throw new ApiException();
    }
    return json.optString("value", null);
  }

  /**
   * Sends no auth or Accept header and accepts any 2xx status, unlike the JSON executors, which
   * require exactly 200.
   */
  public static byte[] downloadFile(String url, OkHttpClient client) throws ApiException {
    ResponseBody responseBody = null;
    try {
      DebugLog.debug(logTag, "Retrieving file: " + url);
      Request.Builder builder = new Request.Builder();
      builder.url(url);
      builder.get();
      Response response = client.newCall(builder.build()).execute();
      responseBody = response.body();
      // This ApiException is not an IOException, so it passes straight out of the catch block,
      // while the finally block still closes the body.
      if (!response.isSuccessful()) {
        throw new ApiException();
      }
      // Reads the entire body into memory through commons-io before the finally block closes the
      // stream.
      return org.apache.commons.io.IOUtils.toByteArray(responseBody.byteStream());
    } catch (IOException e) {
      DebugLog.error(logTag, "getFile: " + e);
      throw new ApiException();
    } finally {
      if (responseBody != null) {
        responseBody.close();
      }
    }
  }

  /**
   * Non-widget form of fetchLocations.
   */
  public static JSONArray getLocations(String xMobileAuth, String baseUrl, OkHttpClient client)
        throws AuthException, ApiException {
    return fetchLocations(xMobileAuth, baseUrl, client, false);
  }

  /**
   * Converts a null array (a 200 with a missing or non-array body) into "INTERNAL_SERVER_ERROR",
   * so callers get an array or an exception, never null.
   */
  public static JSONArray fetchLocations(String xMobileAuth, String baseUrl,
      OkHttpClient client, boolean forWidget) throws AuthException, ApiException {
    Request.Builder builder = newJsonRequest(baseUrl + "/rest/locations");
    builder.header("X-Mobile-Auth", xMobileAuth);
    if (forWidget) {
      builder.header("X-Mercury-Widget", "true");
    }
    JSONArray locations = executeForArray(client, builder.build());
    DebugLog.debug(logTag, "locations: " + locations);
    if (locations == null) {
      throw new ApiException("INTERNAL_SERVER_ERROR");
    }
    return locations;
  }

  // Returns null when the body is missing or cannot be parsed as JSON.
  public static JSONObject executeForObject(OkHttpClient client, Request request)
        throws AuthException, ApiException {
    ResponseBody responseBody = null;
    try {

      DebugLog.debug(logTag, "Executing: " + request);
      Response response = client.newCall(request).execute();
      responseBody = response.body();
      int status = response.code();
      DebugLog.debug(logTag, "status: " + status);
      if (status == HttpURLConnection.HTTP_OK) {
        if (responseBody != null) {
          // A 200 body that is valid JSON but not an object, such as "[]", throws JSONException
          // and yields null below.
          return new JSONObject(responseBody.string());
        } else {
          return null;
        }
      } else if (status == HttpURLConnection.HTTP_UNAUTHORIZED) {
        String errorMessage = null;
        if (responseBody != null) {
          try {
            JSONObject errorObject = new JSONObject(responseBody.string());
            errorMessage = errorObject.optString("value", null);
            if (errorMessage == null) {
              errorMessage = errorObject.optString("message", null);
            }
          } catch (JSONException e) {
            // A body that is not JSON (an HTML error page, say) is still an auth failure.
          }
        }
        throw new AuthException(errorMessage);
      } else if (status == HttpURLConnection.HTTP_FORBIDDEN) {
        throw new ApiException("FORBIDDEN_ERROR");
      } else if (status >= 500 && status < 600) {
        throw new ApiException("INTERNAL_SERVER_ERROR");
      } else if (status == HttpURLConnection.HTTP_BAD_REQUEST) {
        // The 5xx range and 400 do not overlap, so the order of these branches does not change the
        // result. A 404, for example, still reaches the bare ApiException.
        throw new ApiException("BAD_REQUEST_ERROR");
      } else {
        throw new ApiException();
      }
    } catch (SocketTimeoutException e) {
      DebugLog.error(logTag, "getObject: " + e);
      throw new ApiException("TIMEOUT_ERROR");
    } catch (SSLPeerUnverifiedException e) {
      DebugLog.error(logTag, "getObject: " + e);
      throw new ApiException();
    } catch (IOException e) {
      DebugLog.error(logTag, "getObject: " + e);
      throw new ApiException();
    } catch (JSONException e) {
      DebugLog.debug(logTag, "Unable to parse incoming JSON " + e);
      return null;
    } finally {
      if (responseBody != null) {
        responseBody.close();
      }
    }
  }

  /**
   * A null result from executeForObject becomes "INTERNAL_SERVER_ERROR", so callers receive an
   * object or an exception.
   */
  public static JSONObject getPrefs(String xMobileAuth, String baseUrl, OkHttpClient client)
        throws AuthException, ApiException {
    Request.Builder builder = newJsonRequest(baseUrl + "/rest/prefs");
    builder.header("X-Mobile-Auth", xMobileAuth);
    JSONObject prefsJson = executeForObject(client, builder.build());
    if (prefsJson == null) {
      throw new ApiException("INTERNAL_SERVER_ERROR");
    }
    DebugLog.debug(logTag, "prefs: " + prefsJson);
    return prefsJson;
  }

  /**
   * Every failure, a 401 included, is swallowed and returned as null, so callers cannot tell "no
   * offer" from an error. HttpUrl.parse runs outside the try block, so it is not covered.
   */
  public static JSONObject getProgramOffer(Long offerTimeStamp, String xMobileAuth, String baseUrl,
        OkHttpClient client) {
    HttpUrl.Builder urlBuilder = HttpUrl.parse(baseUrl).newBuilder();
    urlBuilder.addPathSegments("rest/enroll/get_program_offer");
    // The timestamp is added only when non-null; 12345 becomes the query "notNowTs=12345".
    if (offerTimeStamp != null) {
      urlBuilder.addQueryParameter("notNowTs", Long.toString(offerTimeStamp));
    }

    Request.Builder builder = new Request.Builder();
    builder.url(urlBuilder.build());
    builder.header("Accept", "application/json");
    builder.header("X-Mobile-Auth", xMobileAuth);

    Request request = builder.build();
    JSONObject json = null;
    try {
      json = executeForObject(client, request);
    } catch (Exception e) {
      return null;
    }
    return json;
  }

  /**
   * Returns executeForArray's result directly, so unlike fetchThermostats this can return null on
   * a 200 with a missing or unparsable body.
   */
  public static JSONArray getScheduleCompatibility(String thermostatId, String xMobileAuth, String baseUrl,
        OkHttpClient client) throws AuthException, ApiException {
    Request.Builder builder = newJsonRequest(baseUrl + "/rest/thermostats/" + thermostatId + "/scheduleCompatibility");
    builder.header("X-Mobile-Auth", xMobileAuth);
    return executeForArray(client, builder.build());
  }

  /**
   * ambientTemp must be non-null because toString() is called on it; a value of 71.5 is sent as
   * "ambientTemperature=71.5".
   */
  public static ThermostatMode fetchServerMode(String thermostatId, Double ambientTemp, String xMobileAuth,
      String baseUrl, OkHttpClient client) throws AuthException, ApiException {
    HttpUrl.Builder urlBuilder = HttpUrl.parse(baseUrl).newBuilder();
    urlBuilder.addPathSegments("rest/gateways");
    urlBuilder.addPathSegment(thermostatId);
    urlBuilder.addPathSegment("targetMode");
    urlBuilder.addQueryParameter("ambientTemperature", ambientTemp.toString());
    HttpUrl url = urlBuilder.build();
    Request.Builder builder = new Request.Builder();
    builder.get();
    builder.url(url);
    builder.header("Accept", "application/json");
    builder.header("X-Mobile-Auth", xMobileAuth);
    JSONObject resultJson = executeForObject(client, builder.build());
    // Returns null when the body is missing or has no "tmode" key.
    if (resultJson != null && resultJson.has("tmode")) {
      ThermostatMode tmode = null;
      try {
        // Enum valueOf matches the exact, case-sensitive constant name. An unknown string is
        // logged and returned as null, not thrown.
        tmode = ThermostatMode.valueOf(resultJson.optString("tmode"));
        DebugLog.debug(logTag, "server auto tmode: " + tmode);
      } catch (IllegalArgumentException e) {
        DebugLog.error(logTag, "Invalid name for ThermostatMode: "
            + resultJson.optString("tmode"));
      }

      return tmode;
    }
    return null;
  }

  /**
   * A missing or unparsable body is reported as "INTERNAL_SERVER_ERROR" instead of returning null.
   */
  public static JSONObject getTargetFirmware(String xMobileAuth, String baseUrl, OkHttpClient client)
        throws AuthException, ApiException {
    Request.Builder builder = newJsonRequest(baseUrl + "/rest/gateways/targetFirmware");
    builder.header("X-Mobile-Auth", xMobileAuth);

    JSONObject json = executeForObject(client, builder.build());
    if (json == null) {
      throw new ApiException("INTERNAL_SERVER_ERROR");
    }
    return json;
  }

  /**
   * The path puts the location id before the thermostat id:
   * /rest/thermostats/{locationId}/{thermostatId}. A null body becomes "INTERNAL_SERVER_ERROR".
   */
  public static JSONObject getThermostat(String thermostatId, String locationId,
      String xMobileAuth, String baseUrl, OkHttpClient client) throws AuthException, ApiException {
    Request.Builder builder = newJsonRequest(baseUrl + "/rest/thermostats/"
        + locationId + "/" + thermostatId);
    builder.header("X-Mobile-Auth", xMobileAuth);
    JSONObject thermostatJson = executeForObject(client, builder.build());
    DebugLog.debug(logTag, "thermostat: " + thermostatJson);
    if (thermostatJson == null) {
      throw new ApiException("INTERNAL_SERVER_ERROR");
    }
    return thermostatJson;
  }

  /**
   * Non-widget form of fetchThermostats.
   */
  public static JSONArray getThermostats(String xMobileAuth, String baseUrl, OkHttpClient client)
        throws AuthException, ApiException {
    return fetchThermostats(xMobileAuth, baseUrl, client, false);
  }

  /**
   * Mirrors fetchLocations: the widget flag adds the header, and a null array becomes
   * "INTERNAL_SERVER_ERROR".
   */
  public static JSONArray fetchThermostats(String xMobileAuth, String baseUrl, OkHttpClient client,
      boolean forWidget) throws AuthException, ApiException {
    Request.Builder builder = newJsonRequest(baseUrl + "/rest/thermostats");
    builder.header("X-Mobile-Auth", xMobileAuth);
    if (forWidget) {
      builder.header("X-Mercury-Widget", "true");
    }
    JSONArray thermostats = executeForArray(client, builder.build());
    DebugLog.debug(logTag, "thermostats: " + thermostats);
    if (thermostats == null) {
      throw new ApiException("INTERNAL_SERVER_ERROR");
    }
    return thermostats;
  }

  /**
   * Unlike getPrefs, this passes executeForObject's null through to the caller.
   */
  public static JSONObject getWeatherConditions(String xMobileAuth, String baseUrl,
      String locationId, OkHttpClient client) throws AuthException, ApiException {
    Request.Builder builder = newJsonRequest(baseUrl + "/rest/weather/conditions/" + locationId);
    builder.header("X-Mobile-Auth", xMobileAuth);
    return executeForObject(client, builder.build());
  }

  /**
   * Counts a network that is still connecting as connected; no active network gives false. No
   * request is made.
   */
  public static boolean isNetworkConnected(Context context) {
    ConnectivityManager manager;
    manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo networkinfo = manager.getActiveNetworkInfo();
    return networkinfo != null && networkinfo.isConnectedOrConnecting();
  }

  /**
   * Address fields are nested under "address": a map {"city": "X"} posts {"address":{"city":"X"}}
   * to the location path that postAwayMode also writes.
   */
  public static void postLocationAddress(Map<String, String> address, String locationId,
        String xMobileAuth, String baseUrl, OkHttpClient client) throws AuthException, ApiException {
    DebugLog.debug(logTag, "post address for location: " + locationId);
    JSONObject json = new JSONObject();
    try {
      JSONObject innerObject = new JSONObject();
      for (Map.Entry<String, String> keyValue : address.entrySet()) {
        innerObject.put(keyValue.getKey(), keyValue.getValue());
      }
      json.put("address", innerObject);
      String url = baseUrl + "/rest/locations/" + locationId;
      postJson(xMobileAuth, url, json, baseUrl, client);
    } catch (JSONException e) {
      DebugLog.error(logTag, "Failed to post location address: " + e);
      throw new ApiException();
    }
  }

  /**
   * Builds nested JSON with only the non-null targets. Heat 62.0 with cool null sends
   * {"schedule":{"schedules":{"HEAT":{"awayTemp":62.0}}}}, and two nulls send an empty "schedules"
   * object.
   */
  public static void postAwayTargets(Double heatTemp, Double coolTemp, String thermostatId,
      String xMobileAuth, String baseUrl, OkHttpClient client) throws AuthException, ApiException {
    DebugLog.debug(logTag, "setting away targets, heat: " + heatTemp + "F, cool: " + coolTemp + "F");
    JSONObject json = new JSONObject();
    try {
      JSONObject schedulesJson = new JSONObject();
      if (heatTemp != null) {
        schedulesJson.put("HEAT", new JSONObject().put("awayTemp", heatTemp));
      }
      if (coolTemp != null) {
        schedulesJson.put("COOL", new JSONObject().put("awayTemp", coolTemp));
      }
      json.put("schedule", new JSONObject().put("schedules", schedulesJson));
      String url = baseUrl + "/rest/gateways/" + thermostatId;
      postJson(xMobileAuth, url, json, baseUrl, client);
    } catch (JSONException e) {
      DebugLog.error(logTag, "Failed to post away target to server: " + e);
      throw new ApiException();
    }
  }

  /**
   * The caller's JSON is posted unchanged to the gateway's hvacSettings sub-path.
   */
  public static void postHvacSettings(JSONObject json, String thermostatId, String xMobileAuth,
        String baseUrl, OkHttpClient client) throws AuthException, ApiException {
    DebugLog.debug(logTag, "post hvac settings for thermostat: " + thermostatId);
    String url = baseUrl + "/rest/gateways/" + thermostatId + "/hvacSettings";
    postJson(xMobileAuth, url, json, baseUrl, client);
  }

  /**
   * Calls postJsonRequest directly so it can forward the widget flag. "awayAutoToTmode" is added
   * only for a non-null mode and is sent as the enum's name().
   */
  public static void postAwayMode(boolean setAway, ThermostatMode autoToMode,
      String locationId, String xMobileAuth, String baseUrl, OkHttpClient client,
      boolean isWidget) throws AuthException, ApiException {
    DebugLog.debug(logTag, (setAway ? "set away for " : "end away for ") + "location " + locationId);
    JSONObject json = new JSONObject();
    try {
      json.put("away", setAway);
      if (autoToMode != null) {
        json.put("awayAutoToTmode", autoToMode.name());
      }
      postJsonRequest(xMobileAuth, baseUrl + "/rest/locations/" + locationId, json,
          baseUrl, client, isWidget);
    } catch (JSONException e) {
      DebugLog.error(logTag, "Failed to post thermostat settings: " + e);
      throw new ApiException();
    }
  }
}
