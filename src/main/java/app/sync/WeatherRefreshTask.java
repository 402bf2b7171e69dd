/*
 * Updates the current weather temperature and icon of each location in the session, skipping
 * locations refreshed too recently. The minimum gap is 5 minutes for a forced refresh and 15
 * otherwise, measured against each location's last refresh time; each location is fetched
 * separately, so an error for one is logged and the loop continues with the next.
 */
package app.sync;

import android.content.Context;

import app.support.DebugLog;
import app.firmware.RestApi;
import app.firmware.RestApi.ApiException;
import app.firmware.RestApi.AuthException;

import okhttp3.OkHttpClient;

import net.lanlatra.android.MercuryApplication;
import net.lanlatra.android.model.Location;

import org.json.JSONException;
import org.json.JSONObject;

public class WeatherRefreshTask extends ServiceTask {

    public static final String LOG_TAG = WeatherRefreshTask.class.getSimpleName();
    public boolean forced;

    public WeatherRefreshTask(MercuryApplication.AppState session, OkHttpClient client, boolean forced, Context context) {
        super(session, client, context);
        this.forced = forced;
    }

    @Override
    public void run() {
        long now = System.currentTimeMillis();
        for (Location l : session.getLocations()) {
            long throttle = forced ? 300000L : 900000L; // 5 minutes when forced, else 15 minutes
            // Example: a location last refreshed 600,000 ms ago is fetched when forced, since
            // 600,000 ≥ 300,000, but skipped otherwise, since 600,000 < 900,000.
            if (now - throttle >= l.getLastWeatherRefresh()) {
                try {
                    JSONObject weatherJson = RestApi.getWeatherConditions(session.authToken, session.baseUrl, l.getId(), client);
                    // The time is stored before the reply is parsed, so a reply without usable
                    // conditions still counts as a refresh and is not retried until the throttle
                    // passes.
                    l.setLastWeatherRefresh(now);
                    if (weatherJson != null) {
                        JSONObject conditionJson = weatherJson.getJSONObject("conditions");
                        // Temp and icon are read separately so a missing one does not block the
                        // other; a missing "conditions" object instead falls to the outer
                        // JSONException handler.
                        try {
                            l.setCurrentWeatherTemp(conditionJson.getDouble("temp"));
                        } catch (JSONException e) {
                            DebugLog.warn(LOG_TAG, "Couldn't get temp from weather conditions");
                        }
                        try {
                            l.setCurrentWeatherIcon(conditionJson.getString("icon"));
                        } catch (JSONException e) {
                            DebugLog.warn(LOG_TAG, "Couldn't get icon from weather conditions");
                        }
                    }
                } catch (AuthException e) {
                    DebugLog.debug(LOG_TAG, "auth exception getting premium features");
                } catch (ApiException e) {
                    DebugLog.debug(LOG_TAG, "connection exception getting premium features");
                } catch (JSONException e) {
                    DebugLog.debug(LOG_TAG, "problem parsing conditions");
                }
            }
        }
    }

}
