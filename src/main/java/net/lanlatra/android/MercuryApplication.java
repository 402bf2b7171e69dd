/*
 * Builds the app's shared services when the process starts: preferences, a cached thread pool, an
 * HTTP client with a custom user agent, two read/write locks, notification channels, theme
 * attributes and analytics. It then exposes one method per thermostat or location change, each
 * wrapping a task around these services. Write commands go through submitCommand, which runs the
 * task and cancels any settings refresh still running in pendingCommands. fetchSettings adds
 * refreshes to that list and can skip one while another is unfinished. The nested AppState holds
 * the in-memory session and rebuilds its location and thermostat maps from JSON arrays. It also
 * reconciles stored geofences with server data; the command methods pass the current session
 * field, which stays null until ensureAppState creates it.
 */
package net.lanlatra.android;

import RadioThermostat.com.R;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.os.Build;

import app.firmware.HttpClients;

import app.geofence.GeofenceManager;
import app.geofence.NotificationHelper;

import app.support.DebugLog;
import app.support.PrefsStore;
import app.support.ResourceIds;
import app.support.ServerSwitcher;
import app.support.ThemeAttributes;

import app.sync.AwaySetpointTask;
import app.sync.BatteryProfileTask;
import app.sync.CompletionListener;
import app.sync.FanModeTask;
import app.sync.FirmwareVersionTask;
import app.sync.GeofenceTask;
import app.sync.HoldTask;
import app.sync.HumiditySetpointOffTask;
import app.sync.HumiditySetpointTask;
import app.sync.HvacModesTask;
import app.sync.LocationAddressTask;
import app.sync.LuxLockTask;
import app.sync.ProgramOffersTask;
import app.sync.RefreshTask;
import app.sync.RegistrationTask;
import app.sync.ScheduleIdTask;
import app.sync.ScheduleTask;
import app.sync.ServiceDiscoveryTask;
import app.sync.ServiceTask;
import app.sync.SetAwayTask;
import app.sync.SetTemperatureUnitTask;
import app.sync.SetpointTask;
import app.sync.TargetSetpointTask;
import app.sync.ThermostatModeTask;
import app.sync.ThermostatNameSync;
import app.sync.ThermostatSyncTask;
import app.sync.ThermostatTask;
import app.sync.WeatherRefreshTask;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;

import okhttp3.OkHttpClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import net.lanlatra.android.geofence.BaseTransitionHandler;
import net.lanlatra.android.geofence.GeofenceTransitionsReceiver;
import net.lanlatra.android.geofence.MonitoredRegion;
import net.lanlatra.android.model.BatteryProfile;
import net.lanlatra.android.model.FanMode;
import net.lanlatra.android.model.GeofenceDevice;
import net.lanlatra.android.model.HumidityMode;
import net.lanlatra.android.model.Location;
import net.lanlatra.android.model.LuxControlLock;
import net.lanlatra.android.model.Schedule;
import net.lanlatra.android.model.Thermostat;
import net.lanlatra.android.model.ThermostatMode;
import net.lanlatra.android.model.ThermostatStatus;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MercuryApplication extends Application {
    public static final String TAG = MercuryApplication.class.getSimpleName();

    public static String getTag() {
        return TAG;
    }

    /**
     * Assigned only by ensureAppState; each task receives the value this field holds when the task
     * is constructed.
     */
    public AppState session;
    /**
     * A cached pool starts threads on demand, so queued commands, refreshes and syncs run
     * concurrently with no ordering among them.
     */
    public ExecutorService executor;
    public OkHttpClient apiClient;
    public PrefsStore preferences;
    /**
     * Handed to almost every write task, to RefreshTask and to RegistrationTask; the unit,
     * program-offer, firmware, weather and sync tasks get no lock from here.
     */
    public ReentrantReadWriteLock settingsLock;
    /**
     * Handed only to some tasks: mode, fan, hold, name, target setpoint, away, registration, sync,
     * discovery and refresh, usually together with settingsLock.
     */
    public ReentrantReadWriteLock localLock;
    /**
     * Created lazily and cached by getGeofencePendingIntent.
     */
    public PendingIntent geofenceIntent;
    public ThemeAttributes themeConfig;
    public String userAgent;

    /**
     * Holds only the futures of settings refreshes queued by fetchSettings. Iterating a
     * synchronizedList requires holding its monitor, which is why both readers below synchronize
     * on it.
     */
    public List<Future<?>> pendingCommands = Collections.synchronizedList(new ArrayList<Future<?>>());
    /**
     * Static so code without an application reference can read it; it is only valid after onCreate
     * has set it.
     */
    public static boolean debuggable;

    @Override
    public void onCreate() {
        super.onCreate();

        // Non-zero exactly when the manifest marks the package debuggable, so the flag follows the
        // build type, not a setting.
        debuggable = (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));

        preferences = new PrefsStore(this);
        executor = Executors.newCachedThreadPool();

        // Updates the security provider through Google Play Services
        installProvider();

        // Built after installProvider has run, so the client is created once that call has updated
        // the security provider. getUserAgent builds and caches the header string on this first
        // call.
        apiClient = HttpClients.createClientWithUserAgent(getUserAgent());

        settingsLock = new ReentrantReadWriteLock();
        localLock = new ReentrantReadWriteLock();

        NotificationHelper.createChannels(this);

        // The theme attributes are read from the theme declared for the application
        PackageManager pm = getPackageManager();
        try {
            // GET_META_DATA gives the ApplicationInfo whose theme resource is read for the
            // app-wide attributes; on NameNotFoundException only a debug line is logged and
            // themeConfig is left unset.
            ApplicationInfo ai = pm.getPackageInfo(getPackageName(), PackageManager.GET_META_DATA).applicationInfo;
            TypedArray attributes = obtainStyledAttributes(ai.theme, ResourceIds.themeAttributes);
            themeConfig = new ThemeAttributes(this, attributes);

            // The ThemeAttributes constructor has already copied what it needs, so the TypedArray
            // can be returned here as Android requires after use.
            attributes.recycle();
        } catch (PackageManager.NameNotFoundException ex) {
            DebugLog.debug(TAG, "Error loading theme resource from package info");
        }

        // initialize Flurry Analytics
        FlurryAgent.setLogEnabled(false);
        // Crash capture and location reporting are both turned off before init, so the agent
        // starts with these settings in place.
        FlurryAgent.setCaptureUncaughtExceptions(false);
        FlurryAgent.setReportLocation(false);
        if (!MercuryApplication.debuggable) {
            // In release builds the analytics key comes from the theme's analyticsKey attribute.
            FlurryAgent.init(this, themeConfig.analyticsKey);
        } else {
            // Debuggable builds report under a separate key from a string resource, keeping their
            // data apart from release data.
            FlurryAgent.init(this, getString(R.string.flurryDevModeApiKey));
        }

    }

    public void setProximityState(String locationId, String deviceId, String state) {
        // Like every write method that calls submitCommand, queuing this also cancels any settings
        // refresh still in progress.
        submitCommand(new GeofenceTask(session, apiClient, this, settingsLock, state, locationId, deviceId));
    }

    public void setAvailableModes(String thermostatUUID, List<ThermostatMode> allowedModes) {
        submitCommand(new HvacModesTask(session, apiClient, this, settingsLock, thermostatUUID, allowedModes));
    }

    /**
     * scheduledOn is passed through unchanged; this file does not read or check it.
     */
    public void setTargetTemperature(String thermostatUUID, ThermostatMode mode, double targetTemp, Date scheduledOn) {
        submitCommand(new TargetSetpointTask(session, apiClient, this, settingsLock, localLock, thermostatUUID, mode, targetTemp, scheduledOn));
    }

    public void setMode(String thermostatUUID, ThermostatMode mode) {
        submitCommand(new ThermostatModeTask(session, apiClient, this, settingsLock, localLock, thermostatUUID, mode));
    }

    public void setThermostatName(String thermostatUUID, String name) {
        submitCommand(new ThermostatNameSync(session, apiClient, this, settingsLock, localLock, thermostatUUID, name));
    }

    /**
     * The double event id is passed through to SetpointTask without conversion.
     */
    public void optOut(String thermostatUUID, double drEventId) {
        submitCommand(new SetpointTask(session, apiClient, this, settingsLock, thermostatUUID, drEventId));
    }

    /**
     * The scheduleWizzed flag is forwarded as is; only ScheduleTask reads it.
     */
    public void setSchedule(String thermostatUUID, String locationId, Schedule schedule, boolean scheduleWizzed) {
        submitCommand(new ScheduleTask(session, apiClient, this, settingsLock, thermostatUUID, locationId, schedule, scheduleWizzed));
    }

    public void setScheduleId(String thermostatUUID, int scheduleId) {
        submitCommand(new ScheduleIdTask(session, apiClient, this, settingsLock, thermostatUUID, scheduleId));
    }

    public void setBatteryProfile(String thermostatUUID, BatteryProfile profile) {
        submitCommand(new BatteryProfileTask(session, apiClient, this, settingsLock, thermostatUUID, profile));
    }

    public void setHumiditySetpoint(String thermostatUUID, Integer setpoint, HumidityMode humidityMode) {
        submitCommand(new HumiditySetpointTask(session, apiClient, this, settingsLock, thermostatUUID, setpoint, humidityMode));
    }

    public void setLuxControlLock(String thermostatUUID, LuxControlLock lock) {
        submitCommand(new LuxLockTask(session, apiClient, this, settingsLock, thermostatUUID, lock));
    }

    public void commandTurnOffHumidifierDehumidifierWhenThermOff(String thermostatUUID, boolean turnOff) {
        submitCommand(new HumiditySetpointOffTask(session, apiClient, this, settingsLock, thermostatUUID, turnOff));
    }

    public void setFanMode(String thermostatId, FanMode fanMode) {
        submitCommand(new FanModeTask(session, apiClient, this, settingsLock, localLock, thermostatId, fanMode));
    }

    public void setTemperatureUnit(boolean fahrenheit) {
        // Goes straight to the executor instead of submitCommand, so running settings refreshes
        // are left alone and no lock is passed.
        executor.execute(new SetTemperatureUnitTask(session, apiClient, this, fahrenheit));
    }

    public void setProgramOffersEnabled(boolean enabled) {
        // Same path as the unit change: direct execution, no refresh cancellation, no lock.
        executor.execute(new ProgramOffersTask(session, apiClient, this, enabled));
    }

    public void fetchTargetFirmware() {
        // The firmware lookup runs only when the theme enables localApi; otherwise the call does
        // nothing.
        if (themeConfig.localApi) {
            executor.execute(new FirmwareVersionTask(session, apiClient, this));
        }
    }

    public void syncThermostats() {
        // Not tracked in pendingCommands, so a later write command cannot cancel a sync.
        executor.execute(new ThermostatSyncTask(session, apiClient, this, localLock));
    }

    public void refreshWeather(boolean forced) {
        executor.execute(new WeatherRefreshTask(session, apiClient, forced, this));
    }

    /**
     * With no listeners the varargs array is empty and the task is submitted without any.
     */
    public void registerGeofenceDevice(String locationId, CompletionListener... listeners) {
        ThermostatTask task = new RegistrationTask(session, apiClient, this, settingsLock, localLock, locationId);

        // Listeners are attached before submission, so none can miss a completion that happens as
        // soon as the task runs.
        for (CompletionListener listener : listeners) {
            task.addCompletionListener(listener);
        }

        submitCommand(task);
    }

    public void unregisterGeofenceDevice(String locationId, String deviceId, CompletionListener... listeners) {
        // The constructor that also takes deviceId is used here, while registration uses the one
        // without it.
        ThermostatTask task = new RegistrationTask(session, apiClient, this, settingsLock, localLock, locationId, deviceId);

        for (CompletionListener listener : listeners) {
            task.addCompletionListener(listener);
        }

        submitCommand(task);
    }

    public void setLocationAddress(Location location) {
        submitCommand(new LocationAddressTask(session, apiClient, this, settingsLock, location));
    }

    public void setAwayTargets(String thermostatUUID, Double heatTarget, Double coolTarget) {
        submitCommand(new AwaySetpointTask(session, apiClient, this, settingsLock, thermostatUUID, heatTarget, coolTarget));
    }

    public void setAway(boolean away, String locationId, ThermostatMode mode) {
        // The trailing false is fixed for every away change made through this method.
        submitCommand(new SetAwayTask(session, apiClient, this, settingsLock, localLock, away, locationId, mode, false));
    }

    public void setHold(String thermostatUUID, boolean hold) {
        submitCommand(new HoldTask(session, apiClient, this, settingsLock, localLock, thermostatUUID, hold));
    }

    /**
     * idle is the inverse of async, and syncAfterDiscovery is always false. For example,
     * fetchAllSettings(true, f) runs discovery if allowed and always queues a refresh.
     * fetchAllSettings(false, f) skips discovery and is dropped while any tracked refresh is
     * unfinished.
     */
    public void fetchAllSettings(boolean async, boolean force) {
        fetchSettings(async, force, !async, false);
    }

    /**
     * Queues a RefreshTask, optionally preceded by service discovery; idle requests yield to any
     * refresh already in flight.
     */
    public void fetchSettings(boolean async, boolean force, boolean idle, boolean syncAfterDiscovery) {
        if (idle) {
            // Returns at the first unfinished future found. Finished futures stay in the list
            // until submitCommand prunes them, so they never block here.
            synchronized (pendingCommands) {
                for (Future<?> future : pendingCommands) {
                    if (!future.isDone()) {
                        DebugLog.debug(TAG, "Discarding GetAllSettings command, already in progress");
                        return;
                    }
                }
            }
        }

        // Service discovery runs only for async refreshes, and only when the theme's localApi flag
        // is set. It runs on its own and is not tracked in pendingCommands.
        if (async && themeConfig.localApi) {
            // Runs in parallel with the refresh queued below, not before it; the two tasks are not
            // ordered.
            executor.execute(new ServiceDiscoveryTask(session, apiClient, this, localLock, syncAfterDiscovery));
        }


        // submit wraps the CommandFuture in the executor's own future, and that outer future is
        // what gets tracked. cancel(true) on it either stops the refresh from starting or
        // interrupts the thread running it.
        Future<?> future = executor.submit(new CommandFuture(new RefreshTask(session, apiClient, this, settingsLock, localLock, force, idle)));
        // Recorded so that later idle refreshes can see it and later write commands can cancel it.
        pendingCommands.add(future);
    }

    public void setProximityState(MonitoredRegion region, String state, BaseTransitionHandler handler) {
        submitCommand(new GeofenceTask(session, apiClient, this, settingsLock, state, region, handler));
    }

    /**
     * A FutureTask around a RefreshTask whose done hook turns a failure of the refresh into an
     * uncaught exception instead of leaving it stored unseen in the future.
     */
    public class CommandFuture extends FutureTask<Object> {
        public CommandFuture(RefreshTask task) {
            // The null result is what get() returns on success; only the exception path matters to
            // done().
            super(task, null);
        }

        @Override
        public void done() {
            final ExecutionException cause;
            try {
                // get() on a cancelled task throws CancellationException, so cancelled refreshes
                // are skipped. Once done() runs the task has finished, so get() returns at once.
                if (!isCancelled()) {
                    get();
                }
            } catch (final ExecutionException e) {
                cause = e;
                // Throwing inside done() would only fail the executor's outer future, where
                // nothing reads it. A fresh thread makes the RuntimeException reach the default
                // uncaught-exception handler.
                new Thread() {
                    @Override
                    public void run() {
                        throw new RuntimeException(cause);
                    }
                }.start();
            } catch (InterruptedException e) {
                DebugLog.errorWithThrowable(getTag(), "InterruptedException from GetAllSettings", e);
                // Restores the interrupt flag that catching InterruptedException cleared, so the
                // pool thread still sees it.
                Thread.currentThread().interrupt();
            }
        }
    }

    // state
    public synchronized AppState getAppState() {
        // Synchronized like ensureAppState, so a caller sees the instance once it is created; it
        // returns null before that and does not create one.
        return session;
    }

    public PrefsStore getPreferences() {
        return preferences;
    }

    public PendingIntent getGeofencePendingIntent() {
        // Not synchronized; two threads racing here can each build an intent, and the later
        // assignment wins.
        if (geofenceIntent != null) {
            return geofenceIntent;
        } else {
            Intent intent = new Intent(this, GeofenceTransitionsReceiver.class);
            intent.setAction("net.lanlatra.android.HANDLE_GEOFENCE_ACTION");
            // Request code 0 with FLAG_UPDATE_CURRENT keeps a single broadcast identity for this
            // receiver and action, updating its extras if one already exists.
            geofenceIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            return geofenceIntent;
        }
    }

    public OkHttpClient getApiClient() {
        return apiClient;
    }

    public final void installProvider() {
        try {
            // Runs synchronously on the calling thread, which is the main thread when reached from
            // onCreate.
            ProviderInstaller.installIfNeeded(getApplicationContext());

        } catch (GooglePlayServicesRepairableException e) {
            // Indicates that Google Play services is out of date, disabled, etc.
            DebugLog.errorWithThrowable(TAG, "User interaction required to update Google Play Services", e);
            // Prompt the user to install/update/enable Google Play services.
            GoogleApiAvailability.getInstance().showErrorNotification(this, e.getConnectionStatusCode());
        } catch (GooglePlayServicesNotAvailableException e) {
            // Indicates a non-recoverable error; the ProviderInstaller is not able to install an up-to-date Provider
            DebugLog.errorWithThrowable(TAG, "Google Play Services required", e);
        }
    }

    /**
     * Creates the state lazily, and at most once, because the method is synchronized. The auth
     * token and base URL are seeded from stored preferences and the server switcher.
     */
    public synchronized AppState ensureAppState() {
        if (session == null) {
            session = new AppState();

            session.authToken = preferences.getMtoken();
            session.baseUrl = ServerSwitcher.getServer(this);
        }
        return session;
    }

    public final void submitCommand(ServiceTask serviceTask) {
        // The command is queued first, then running refreshes are cancelled, so the new command is
        // not delayed by that cleanup.
        executor.execute(serviceTask);

        // A new command supersedes any GetAllSettings command still running
        synchronized (pendingCommands) {
            for (Iterator<Future<?>> iterator = pendingCommands.iterator(); iterator.hasNext(); ) {
                Future<?> future = iterator.next();
                // Finished futures, including ones cancelled by an earlier call since cancel makes
                // isDone true, are pruned here. Unfinished ones are cancelled and stay in the list
                // until a later call finds them done.
                if (future.isDone()) {
                    iterator.remove();
                } else {
                    DebugLog.debug(TAG, "Cancelling GetAllSettings command");
                    future.cancel(true);
                }
            }
        }
    }

    public ThemeAttributes getThemeAttributes() {
        return themeConfig;
    }

    public String getUserAgent() {
        // Built once and cached in the field; this check is not synchronized.
        if(userAgent == null) {
            // The result looks like "Mercury <theme> <version> (Android <release>;
            // <lang>-<country>; <model> Build/<id>)". Any piece whose lookup fails or is empty is
            // dropped or replaced as described below.
            StringBuffer userAgentBuffer = new StringBuffer();
            userAgentBuffer.append("Mercury ");

            PackageManager pm = this.getPackageManager();

            ApplicationInfo ai;
            try {
                ai = pm.getPackageInfo(this.getPackageName(), PackageManager.GET_META_DATA).applicationInfo;

                int theme = ai.theme;
                // The entry name of the manifest theme resource identifies the branded build; if
                // the package lookup fails, this part and its trailing space are omitted.
                String themeName = this.getResources().getResourceEntryName(theme);
                userAgentBuffer.append(themeName).append(" ");
            } catch (PackageManager.NameNotFoundException e) {
                DebugLog.debug(TAG, "Error loading theme name from package info");
            }

            // And app version name as reported at manifest.
            try {
                userAgentBuffer.append(
                        pm.getPackageInfo(this.getPackageName(), 0).versionName);
            } catch (PackageManager.NameNotFoundException e) {
                // A failed version lookup leaves "?" in place of the version name.
                userAgentBuffer.append("?");
            }

            // Android info (version, language, model, and buildId) inside parens.
            // Sample: "(Android 1.6; en-us; Nexus One Build/FRF91)"
            userAgentBuffer.append(" (Android ");

            Locale locale = Locale.getDefault();
            String version = Build.VERSION.RELEASE;
            // An empty release string is replaced with "1.0" so the section always starts with a
            // version.
            if (version.length() > 0) {
                userAgentBuffer.append(version);
            } else {
                // default to "1.0"
                userAgentBuffer.append("1.0");
            }
            userAgentBuffer.append("; ");

            String language = locale.getLanguage();
            if (language != null) {
                userAgentBuffer.append(language.toLowerCase());
                // Locale.getCountry returns an empty string rather than null when no country is
                // set, so a bare "en" locale yields "en-".
                String country = locale.getCountry();
                if (country != null) {
                    userAgentBuffer.append("-");
                    userAgentBuffer.append(country.toLowerCase());
                }
            } else {
                // default to "en"
                userAgentBuffer.append("en");
            }

            String model = Build.MODEL;
            // The model is added only on final release builds, where CODENAME is "REL", and only
            // when it is non-empty.
            if (Build.VERSION.CODENAME.equals("REL") && model.length() > 0) {
                userAgentBuffer.append("; ");
                userAgentBuffer.append(model);
            }

            String id = Build.ID;
            // An empty build id drops the whole " Build/" segment, leaving just the closing
            // parenthesis.
            if (id.length() > 0) {
                userAgentBuffer.append(" Build/");
                userAgentBuffer.append(id);
            }

            userAgentBuffer.append(")");

            userAgent = userAgentBuffer.toString();
        }

        return userAgent;
    }

    /**
     * In-memory session shared by the application and its tasks. Most fields are public and
     * written directly by tasks, while the maps are synchronized wrappers.
     */
    public static class AppState {
        public volatile String authToken = null;
        public volatile String baseUrl = null;

        /**
         * setLocations and setThermostats replace these references with freshly built maps instead
         * of editing them, so a holder of an old map keeps a stale view.
         */
        public Map<String, Location> locations = Collections.synchronizedMap(new HashMap<String, Location>());
        public Map<String, Thermostat> thermostats = Collections.synchronizedMap(new HashMap<String, Thermostat>());

        public List<Location> getLocations() {
            // Copies the values into a new list, so later changes to the map do not show up in the
            // returned list.
            return new ArrayList<Location>(locations.values());
        }

        public Location getLocation(String uuid) {
            return locations.get(uuid);
        }

        public List<Thermostat> getThermostats() {
            return new ArrayList<Thermostat>(thermostats.values());
        }

        public Thermostat getThermostat(String thermostatId) {
            return thermostats.get(thermostatId);
        }

        public boolean upgradeAvailable = false;
        public final Map<String, Boolean> locationProcessing = Collections.synchronizedMap(new HashMap<String, Boolean>());
        public final Map<String, ThermostatStatus> thermostatStatuses = Collections.synchronizedMap(new HashMap<String, ThermostatStatus>());

        public void setUpgradeAvailable(boolean value) {
            upgradeAvailable = value;
        }

        public boolean isUpgradeAvailable() {
            return upgradeAvailable;
        }

        public void clearLocations() {
            locations.clear();
        }

        public void clearThermostats() {
            thermostats.clear();
        }

        public void clearStatuses() {
            locationProcessing.clear();
            thermostatStatuses.clear();
        }

        public void removeThermostat(String uuid) {
            thermostats.remove(uuid);
        }

        public void setLocationProcessing(String uuid, boolean value) {
            locationProcessing.put(uuid, value);
        }

        /**
         * Get-or-create and put happen under the map's own lock, so two concurrent updates for one
         * thermostat share a single status object instead of each making one.
         */
        public void setSettingProcessing(String thermostatUUID, ThermostatStatus.Setting setting, boolean value) {
            synchronized (thermostatStatuses) {
                DebugLog.debug(MercuryApplication.getTag(), "updating setting: " + setting);
                ThermostatStatus thermostatStatus = thermostatStatuses.get(thermostatUUID);
                if (null == thermostatStatus) {
                    thermostatStatus = new ThermostatStatus();
                }
                thermostatStatus.setProcessing(setting, value);
                thermostatStatuses.put(thermostatUUID, thermostatStatus);
            }
        }

        public boolean isLocationProcessing(String uuid) {
            Boolean flag = locationProcessing.get(uuid);
            // An unknown location counts as not processing.
            return flag != null ? flag : false;
        }

        public boolean isSettingProcessing(String thermostatUUID, ThermostatStatus.Setting setting) {
            ThermostatStatus status = thermostatStatuses.get(thermostatUUID);
            // A thermostat with no status yet reports false for every setting.
            return status != null ? status.isProcessing(setting) : false;
        }

        public String programId;
        public Schedule schedule;
        public String targetFirmwareVersion;
        public volatile boolean usePounds;
        public volatile boolean showProgramOffer;
        public volatile boolean useFahrenheit = true;
        public volatile boolean useMiles = true;
        public volatile boolean programOfferEnabled;
        public volatile boolean programOfferAvailable;
        public int activeViewCount = 0;
        public volatile boolean pollingScheduled = false;
        public volatile boolean updating = false;

        /**
         * Builds a new map and swaps it in whole. Entries that fail to parse are logged and
         * skipped, and a null array leaves an empty map. For example, with old {A, B} and an array
         * [A, C], the new map holds the same A object updated and a new C; B is dropped.
         */
        public void setLocations(JSONArray array, Context context) {
            Map<String, Location> locations = Collections.synchronizedMap(new HashMap<String, Location>());
            if (null != array) {
                for (int i = 0; i < array.length(); i++) {
                    try {
                        JSONObject locationObject = array.getJSONObject(i);
                        updateLocation(locationObject, locations);

                    } catch (JSONException ex) {
                        DebugLog.error(getTag(), "JSONException getting object at index " + i + " in array " + array);
                    }
                }
            }
            // Geofence sync runs after the swap because syncGeofences reads this.locations.
            this.locations = locations;

            // If there is a diff, then start or stop geofencing
            // for the given location
            syncGeofences(context);
        }

        public final void updateLocation(JSONObject locationObject, Map<String, Location> locations) {
            if (null != locationObject) {

                String uuid = locationObject.optString("id");

                // Looks up the previous map, not the one being filled, so an existing Location
                // object is updated and carried over rather than rebuilt.
                Location location = this.locations.get(uuid);
                if (null == location) {
                    location = new Location();
                }

                location.update(locationObject);

                locations.put(uuid, location);
            }
        }

        public final void syncGeofences(Context context) {
            // Reconciles stored geofence regions with server data in four ordered steps. Removals
            // come first so the restart step does not revive regions that are about to be dropped.
            Map<String, MonitoredRegion> stored = GeofenceManager.getStoredRegions(context);

            // 1. For each region that has been geofenced
            //    clear it if it has been deleted
            for (Map.Entry<String, MonitoredRegion> entry : stored.entrySet()) {
                String uuid = entry.getKey();
                // A stored region whose id is absent from the new locations has had its location
                // deleted, so its geofence is removed.
                if (!locations.containsKey(uuid)) {
                    DebugLog.debug(getTag(), "Stopping geofencing for deleted location: " + uuid);
                    GeofenceManager.removeGeofence(context, uuid);
                }
            }

            // 2. For each location
            //    Stop geofencing if this device instance is no longer among the registered geofence
            //    devices of the location
            for (String uuid : locations.keySet()) {
                Location location = locations.get(uuid);
                String deviceId = location.getGeofenceDeviceId();
                if (deviceId != null) {
                    Map<String, GeofenceDevice> devices = location.getGeofenceDevices();
                    if (devices != null) {
                        // The geofence is removed only when this device's id is missing from the
                        // location's device map and a region is actually stored for it.
                        if (!devices.containsKey(deviceId) && GeofenceManager.hasStoredRegion(context, uuid)) {
                            DebugLog.debug(getTag(), "This device: " + deviceId + " has been removed as a registered geofence device for location: " + uuid);
                            GeofenceManager.removeGeofence(context, uuid);
                        }
                    }
                }
            }

            // 3. Start geofencing for the stored regions that are not being geofenced
            stored = GeofenceManager.getStoredRegions(context);
            // The regions are re-read after the removals above, so only surviving regions that are
            // not yet geofencing get restarted.
            for (MonitoredRegion region : stored.values()) {
                if (!region.isGeofencing()) {
                    GeofenceManager.GeofenceRequest request = new GeofenceManager.GeofenceRequest(context, region);
                    request.enableAutoStart();
                    request.start();
                }
            }

            // 4. Update local stored state based on server
            for (Map.Entry<String, Location> entry : locations.entrySet()) {
                Location location = entry.getValue();
                if (location.getGeofenceDevices() != null) {
                    if (location.getGeofenceDeviceId() != null) {
                        GeofenceDevice device = location.getGeofenceDevices().get(location.getGeofenceDeviceId());
                        if (device != null && GeofenceManager.hasStoredRegion(context, entry.getKey())) {
                            // if the stored state is missing or differs from the server-side state,
                            // update the stored state
                            MonitoredRegion region = GeofenceManager.getRegion(context, entry.getKey());

                            // The stored state is a string compared with the enum name from the
                            // server, and a missing stored state also counts as different.
                            if (region.getState() == null || !region.getState().equals(device.getState().name())) {
                                DebugLog.debug(getTag(), "Device " + device.getDeviceName() + " proximity state was updated server-side to: " + device.getState());
                                // Only the local region is rewritten; the server value is treated
                                // as the source of truth here.
                                region.setState(device.getState().name());
                                GeofenceManager.putRegion(context, region);
                            }
                        }
                    }
                }
            }
        }

        /**
         * Same replace-whole pattern as setLocations, reusing existing Thermostat objects by id,
         * but with no geofence follow-up.
         */
        public void setThermostats(JSONArray array) {
            Map<String, Thermostat> thermostats = Collections.synchronizedMap(new HashMap<String, Thermostat>());
            if (null != array) {
                for (int i = 0; i < array.length(); i++) {
                    try {
                        JSONObject thermostatObject = array.getJSONObject(i);
                        updateThermostatInto(thermostatObject, thermostats);

                    } catch (JSONException ex) {
                        DebugLog.error(getTag(), "JSONException getting object at index " + i + " in array " + array);
                    }
                }
            }
            this.thermostats = thermostats;
        }

        public void updateThermostat(JSONObject object) {
            // Unlike setThermostats, this writes into the live map, so other entries stay and the
            // updated thermostat keeps its object.
            updateThermostatInto(object, thermostats);
        }

        public final void updateThermostatInto(JSONObject object, Map<String, Thermostat> thermostats) {
            if (null != object) {
                String uuid = object.optString("id");

                // Reads this.thermostats even when filling another map, so the updated object is
                // the one already held, if any.
                Thermostat thermostat = this.thermostats.get(uuid);
                if (null == thermostat) {
                    thermostat = new Thermostat();
                }

                thermostat.updateFromEdx(object);

                thermostats.put(uuid, thermostat);
            }
        }

        public String getTargetFirmwareVersion() {
            return targetFirmwareVersion;
        }

        public void setTargetFirmwareVersion(String version) {
            this.targetFirmwareVersion = version;
        }

        public List<Thermostat> getThermostatsForLocation(String locationUUID) {
            List<Thermostat> results = new ArrayList<Thermostat>();

            for (Thermostat thermostat : getThermostats()) {
                String currentLocationUuid = thermostat.getLocationId();
                // A null locationUUID matches nothing and returns an empty list.
                if (null != locationUUID && locationUUID.equals(currentLocationUuid)) {
                    results.add(thermostat);
                }
            }
            return results;
        }

        public void updateIpAddresses(Map<String, String> uuidAddressMap) {
            for (Thermostat thermostat : getThermostats()) {
                // Thermostats whose UUID is absent from the map get a null IP address, clearing
                // any earlier value.
                thermostat.setIpAddress(uuidAddressMap.get(thermostat.getUUID()));
            }
        }
    }
}
