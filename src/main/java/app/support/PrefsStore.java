/*
 * Keeps the app's settings in a private SharedPreferences file named "prefs". It also stores two
 * binary images as private internal files, whose version strings are kept as preferences keyed by
 * the file names. One Editor, made in the constructor, serves every writer, and each setter
 * commits at once, so the write finishes before it returns. Location stats are stored as Gson JSON
 * and read back through getObject. clearAll and clearLocationData remove groups of keys together.
 */
package app.support;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import net.lanlatra.android.geofence.LocationStats;

/**
 * Abstraction for application preferences.
 */
public class PrefsStore {
    public static final String LOG_TAG = PrefsStore.class.getSimpleName();

    public Context context;
    public SharedPreferences prefs;
    /**
     * Shared by all methods, so any commit also writes changes another method put but had not yet
     * committed.
     */
    public SharedPreferences.Editor editor;

    public PrefsStore(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        editor = prefs.edit();
    }

    /**
     * Removes mtoken, email, uuid, the task-check time, disabled regions, hasAds, the enrollment
     * timestamp and the hint flags in one commit, then clears location data in a second commit.
     * The unit choice, server, addresses, widget timings, stored images and their versions
     * survive.
     */
    public void clearAll() {
        editor.remove("mtoken");
        editor.remove("email");
        editor.remove("hasAds");
        editor.remove("lastTasksCheck");
        editor.remove("uuid");
        editor.remove("disabledRegions");

        editor.remove("awayBotHinted");
        editor.remove("awayBotExplained");
        editor.remove("awayBotDebugVisible");
        editor.remove("schedule_explained");

        editor.remove("enrollmentWidgetNotNowTs");

        editor.commit();

        clearLocationData();
    }

    public String getMtoken() {
        return prefs.getString("mtoken", null);
    }

    public void setMtoken(String mtoken) {
        editor.putString("mtoken", mtoken);
        editor.commit();
    }

    public String getEmail() {
        return prefs.getString("email", null);
    }

    public void setEmail(String email) {
        editor.putString("email", email);
        editor.commit();
    }

    public boolean isFahrenheit() {
        // Fahrenheit is the default until setFahrenheit stores false.
        return prefs.getBoolean("isFahrenheit", true);
    }

    public void setFahrenheit(boolean fahrenheit) {
        editor.putBoolean("isFahrenheit", fahrenheit);
        editor.commit();
    }

    public String getUuid() {
        return prefs.getString("uuid", null);
    }

    public void setUuid(String uuid) {
        editor.putString("uuid", uuid);
        editor.commit();
    }

    public long getLastTasksCheck() {
        // 0 means no check has been recorded; markTasksChecked stores wall-clock milliseconds.
        return prefs.getLong("lastTasksCheck", 0);
    }

    public void markTasksChecked() {
        editor.putLong("lastTasksCheck", System.currentTimeMillis());
        editor.commit();
    }

    /**
     * The caller supplies the fallback, which is returned until setServer runs; ServerSwitcher
     * passes the theme's server URL.
     */
    public String getServer(String defaultServer) {
        return prefs.getString("server", defaultServer);
    }

    public void setServer(String server) {
        editor.putString("server", server);
        editor.commit();
        DebugLog.debug(LOG_TAG, "Switched server to: " + server);
    }

    public String getDiscoveryAddress() {
        return prefs.getString("discoveryAddress", "255.255.255.255");
    }

    public void setDiscoveryAddress(String address) {
        editor.putString("discoveryAddress", address);
        editor.commit();
    }

    /** host:port of a GEO thermostat's access-point setup socket. */
    public String getApAddress() {
        return prefs.getString("apAddress", "192.168.1.1:1234");
    }

    public void setApAddress(String address) {
        editor.putString("apAddress", address);
        editor.commit();
    }

    public String getSwitchPassword() {
        // ServerSwitcher compares an entered password with this value, which falls back to a
        // built-in default.
        return prefs.getString("switchPassword", "switch");
    }


    /**
     * Both widget refresh times read 0 until first set.
     */
    public long getLastThermostatWidgetRefresh() {
        return prefs.getLong("lastThermostatWidgetRefresh", 0);
    }

    public void setLastThermostatWidgetRefresh(long milliSeconds) {
        editor.putLong("lastThermostatWidgetRefresh", milliSeconds);
        editor.commit();
    }

    public long getLastLocationWidgetRefresh() {
        return prefs.getLong("lastLocationWidgetRefresh", 0);
    }

    public void setLastLocationWidgetRefresh(long milliSeconds) {
        editor.putLong("lastLocationWidgetRefresh", milliSeconds);
        editor.commit();
    }

    public int getWidgetRefreshInterval(int defaultInterval) {
        return prefs.getInt("widgetRefreshInterval", defaultInterval);
    }

    public void setWidgetRefreshInterval(int widgetRefreshInterval) {
        editor.putInt("widgetRefreshInterval", widgetRefreshInterval);
        editor.commit();
    }

    /**
     * These hint flags are only ever set to true here. They read false until then, and clearAll
     * removes all three keys.
     */
    public void setAwayBotExplained() {
        editor.putBoolean("awayBotExplained", true);
        editor.commit();
    }

    public void setAwayBotHinted() {
        editor.putBoolean("awayBotHinted", true);
        editor.commit();
    }

    public void setScheduleExplained() {
        editor.putBoolean("schedule_explained", true);
        editor.commit();
    }

    public boolean isAwayBotExplained() {
        return prefs.getBoolean("awayBotExplained", false);
    }

    public boolean isAwayBotHinted() {
        return prefs.getBoolean("awayBotHinted", false);
    }

    public boolean isScheduleExplained() {
        return prefs.getBoolean("schedule_explained", false);
    }


    public String getDisabledRegions() {
        // Empty when unset; the string is stored as given, with no parsing here.
        return prefs.getString("disabledRegions", "");
    }

    public void setDisabledRegions(String regionString) {
        editor.putString("disabledRegions", regionString);
        editor.commit();
    }

    /**
     * Overwrites the private file, and only after the bytes are written and the stream closed does
     * it record fileVersion under the file-name key. An exception therefore leaves the old version
     * string. Failures are logged, not thrown, so the caller gets no signal.
     */
    public void saveFlashFile(String fileVersion, byte[] bytes) {
        try {
            FileOutputStream out = context.openFileOutput("flash.bin", Context.MODE_PRIVATE);
            out.write(bytes);
            out.close();
            editor.putString("flash.bin", fileVersion);
            editor.commit();
        } catch (FileNotFoundException e) {
            DebugLog.error(LOG_TAG, "Exception storing flash file version: " + fileVersion);
        } catch (IOException e) {
            DebugLog.error(LOG_TAG, "Exception storing flash file version: " + fileVersion);
        }
    }

    /**
     * Reads in 1024-byte chunks until read returns -1, so an empty file gives an empty array.
     * Returns null when the file is missing or a read fails.
     */
    public byte[] loadFlashFile() {
        try {
            FileInputStream in = context.openFileInput("flash.bin");
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int read = in.read(buffer);
            while (read != -1) {
                bytes.write(buffer, 0, read);
                read = in.read(buffer);
            }
            in.close();
            return bytes.toByteArray();
        } catch (FileNotFoundException e) {
            DebugLog.error(LOG_TAG, "Unable to find flash file flash.bin");
        } catch (IOException e) {
            DebugLog.error(LOG_TAG, "Unable to load flash file flash.bin");
        }

        return null;
    }

    public String getFlashVersion() {
        // Returns a built-in default until saveFlashFile has succeeded once.
        return prefs.getString("flash.bin", "1.0");
    }

    /**
     * Same write-then-record order as saveFlashFile, with the other file and its own version key.
     */
    public void saveFtfsFile(String fileVersion, byte[] bytes) {
        try {
            FileOutputStream out = context.openFileOutput("ftfs.img", Context.MODE_PRIVATE);
            out.write(bytes);
            out.close();
            editor.putString("ftfs.img", fileVersion);
            editor.commit();
        } catch (FileNotFoundException e) {
            DebugLog.error(LOG_TAG, "Exception storing ftfs file version: " + fileVersion);
        } catch (IOException e) {
            DebugLog.error(LOG_TAG, "Exception storing ftfs file version: " + fileVersion);
        }
    }

    /**
     * Same chunked read as loadFlashFile; null when missing or unreadable.
     */
    public byte[] loadFtfsFile() {
        try {
            FileInputStream in = context.openFileInput("ftfs.img");
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int read = in.read(buffer);
            while (read != -1) {
                bytes.write(buffer, 0, read);
                read = in.read(buffer);
            }
            in.close();
            return bytes.toByteArray();
        } catch (FileNotFoundException e) {
            DebugLog.error(LOG_TAG, "Unable to find ftfs file ftfs.img");
        } catch (IOException e) {
            DebugLog.error(LOG_TAG, "Unable to load ftfs file ftfs.img");
        }

        return null;
    }

    public void setFirmwareQueryDate(String flashVersion, long currentTimeMillis) {
        if (flashVersion != null) {
            // Keeps one timestamp per version by appending the version to a fixed prefix, so
            // version "abc" is stored under "firmware_query_dateabc". A null version stores
            // nothing.
            StringBuilder key = new StringBuilder();
            key.append("firmware_query_date").append(flashVersion);
            editor.putLong(key.toString(), currentTimeMillis);
            editor.commit();
        }
    }

    public long getFirmwareQueryDate(String firmwareVersion) {
        // Returns 0 for a null version or for a version never recorded.
        if (firmwareVersion != null) {
            StringBuilder key = new StringBuilder();
            key.append("firmware_query_date").append(firmwareVersion);
            return prefs.getLong(key.toString(), 0L);
        } else {
            return 0;
        }
    }

    public Long getEnrollmentWidgetNotNowTs() {
        // contains separates never-set, returned as null, from a stored value.
        return prefs.contains("enrollmentWidgetNotNowTs") ? prefs.getLong("enrollmentWidgetNotNowTs", 0) : null;
    }

    public void setEnrollmentWidgetNotNowTs(Long enrollmentWidgetNotNowTs) {
        editor.putLong("enrollmentWidgetNotNowTs", enrollmentWidgetNotNowTs);
        editor.commit();
    }

    public LocationStats getLocationStats() {
        LocationStats locationStats = getObject("locationStats", LocationStats.class);
        // getObject gives null for an absent key or unparsable JSON. A fresh LocationStats is then
        // stored before being returned.
        if (locationStats == null) {
            locationStats = new LocationStats();
            setLocationStats(locationStats);
        }
        return locationStats;
    }

    public void setLocationStats(LocationStats locationStats) {
        Gson gson = new Gson();
        // Serialization errors are caught and logged with the stack, and nothing is committed.
        try {
            String jsonData = gson.toJson(locationStats);
            editor.putString("locationStats", jsonData);
            editor.commit();
        } catch (RuntimeException e) {
            DebugLog.errorWithThrowable(LOG_TAG, "Unable to store location stats", e);
        }
    }

    public String getMonitoredRegions() {
        return prefs.getString("monitoredRegions", "");
    }

    public void setMonitoredRegions(String monitoredRegions) {
        editor.putString("monitoredRegions", monitoredRegions);
        editor.commit();
    }

    public final <T> T getObject(String key, Class<T> classType) {
        // An absent key reads as an empty string. Any Gson exception is logged at debug level and
        // becomes null, so callers must handle null.
        String jsonData = prefs.getString(key, "");
        T obj;
        try {
            obj = new Gson().fromJson(jsonData, classType);
        } catch (Exception e) {
            DebugLog.debug(LOG_TAG, "Unable to deserialize object");
            obj = null;
        }
        return obj;
    }

    public void clearLocationData() {
        // Both location keys go in one commit, so getLocationStats afterwards starts from a new
        // object.
        editor.remove("monitoredRegions");
        editor.remove("locationStats");
        editor.commit();
    }
}
