package app.firmware;

import android.os.AsyncTask;

import com.flurry.android.FlurryAgent;

import okhttp3.OkHttpClient;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Retrieves diagnostics from a local thermostat and logs the values to Flurry.
 */
public class DiagLogTask extends AsyncTask<String, Void, Void> {

  /**
   * Runs off the main thread; params must hold, in order, the thermostat address, its uuid and the
   * event name. Missing entries throw ArrayIndexOutOfBounds.
   */
  @Override
  public Void doInBackground(String... params) {
    OkHttpClient client = HttpClients.createClient(10 * 1000);

    String ipAddress = params[0];
    String uuid = params[1];
    String event = params[2];

    // History and live are logged as two separate events under the same name. An exception while
    // fetching or logging history skips the live fetch as well.
    try {
      JSONObject historyJson = ThermostatClient.fetchDiagHistory(ipAddress, client);
      if(historyJson != null) {
        logDiagnostics(historyJson, uuid, event);
      }

      JSONObject liveJson = ThermostatClient.fetchDiagLive(ipAddress, client);
      if(liveJson != null) {
        logDiagnostics(liveJson, uuid, event);
      }
    } catch (ThermostatClient.ThermostatException e) {
      // do nothing
    } catch (JSONException e) {
      // do nothing
    }

    return null;
  }

  /**
   * Log the json object to Flurry.
   * @param json the diagnostics to log
   * @param uuid the thermostat's uuid
   * @param event the Flurry event name
   * @throws JSONException
   */
  public final void logDiagnostics(JSONObject json, String uuid, String event) throws JSONException {
    Map<String, String> params = new HashMap<String, String>();
    params.put("uuid", uuid);
    StringBuilder sb = new StringBuilder();
    Iterator<String> iter = json.keys();
    while (iter.hasNext()) {
      String key = iter.next();
      // Each pair is written as "key:value " in key iteration order, so the log ends with a
      // trailing space.
      sb.append(key + ":" + json.getString(key) + " ");
    }
    params.put("log", sb.toString());

    FlurryAgent.logEvent(event, params);
  }

}
