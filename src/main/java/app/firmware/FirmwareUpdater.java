/*
 * Runs a thermostat firmware update over the local network. It finds the device by name or uuid,
 * reads its system info, downloads flash and filesystem images from a REST API into application
 * preferences, uploads them, waits for the device to reappear and then checks its version. Every
 * step reads and writes the same instance state (ipAddress, uuid, firmwareInfo, targetVersion,
 * eventParams). Calls therefore need an order: an address must be set or discovered before system
 * info can be read, and uuid must be known before performUpdate can find the device again.
 * Versions are compared as plain strings with compareTo.
 */
package app.firmware;

import android.content.Context;

import com.flurry.android.FlurryAgent;

import okhttp3.OkHttpClient;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import net.lanlatra.android.MercuryApplication;

import org.json.JSONObject;

import app.support.DebugLog;

public class FirmwareUpdater {
    public static final String TAG = FirmwareUpdater.class.getSimpleName();

    /**
     * Local address of the device; null or empty means not yet found. discoverThermostat and
     * performUpdate clear it when it may be stale.
     */
    public String ipAddress;
    public String uuid;
    /**
     * Shared search counter that discoverThermostat never resets, so once it reaches 3, later
     * calls skip the search; performUpdate resets it to 0.
     */
    public int discoveryAttempts = 0;
    public String currentVersion;
    public String targetVersion;
    /**
     * Analytics parameters filled by prepareUpdate with uuid, target and original version, then
     * reused by later events.
     */
    public Map<String, String> eventParams = new HashMap<>();
    public OkHttpClient client;
    /**
     * 10 s timeouts, used for probes, lookups and the non-1.03 reboot.
     */
    public OkHttpClient shortTimeoutClient;
    /**
     * 120 s timeouts, used for the image uploads.
     */
    public OkHttpClient longTimeoutClient;
    public ThermostatClient.SystemInfo firmwareInfo;
    /**
     * Incremented by each performUpdate call; canRetry allows another attempt only while this is
     * below 2.
     */
    public int updateAttempts = 0;
    public Context context;
    public MercuryApplication application;

    public FirmwareUpdater(OkHttpClient client, MercuryApplication application, Context context) {
        this.client = client;
        this.shortTimeoutClient = HttpClients.createClient(10000);
        this.longTimeoutClient = HttpClients.createClient(120000);
        this.application = application;

        // Starts as the flash version recorded in preferences, so a bundle saved earlier counts as
        // the target until downloadFirmware or fetchTargetVersion changes it.
        this.targetVersion = application.getPreferences().getFlashVersion();

        this.context = context;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    /**
     * Returns false when no system info can be read, or when an update is needed but targetVersion
     * sorts below "1.04.69". It returns true otherwise, including when no update is needed.
     */
    public boolean prepareUpdate()
    {
        firmwareInfo  = fetchFirmwareInfo();

        if (firmwareInfo == null) {
            return false;
        }

        uuid = firmwareInfo.getUuid();
        eventParams.put("uuid", uuid);
        eventParams.put("target", targetVersion);

        currentVersion = firmwareInfo.getFwVersion();

        if (firmwareInfo != null)
            eventParams.put("original", firmwareInfo.getFwVersion());

        if (needsUpdate()) {
            // Example: a target of "1.03.10" sorts below "1.04.69" at '3' versus '4', so the
            // update stops here.
            if(targetVersion.compareTo("1.04.69") < 0) {
                DebugLog.error(TAG, "No downloaded firmware files. Unable to continue update.");
                FlurryAgent.logEvent("Device requires upgrade, but files not downloaded", eventParams);
                return false;
            }
        }

        return true;
    }

    /**
     * The upload order depends on the source version. 1.03 devices get firmware, then filesystem,
     * through the update endpoints and a form reboot; others get filesystem first, then firmware.
     * Each upload is followed by a 5 s pause. Device errors are logged and swallowed, so success
     * is judged later by rediscovery and verifyUpdate.
     */
    public final void pushFirmware() throws InterruptedException {
        String fromVersion;

        if(firmwareInfo != null && firmwareInfo.getFwVersion() != null && !firmwareInfo.getFwVersion().equals("")) {
            fromVersion = firmwareInfo.getFwVersion();
        }
        else {
            // An unknown or empty version takes the 1.03 path.
            fromVersion = "1.03";
        }

        String toVersion = application.getPreferences().getFlashVersion();

        // Both images must already be stored in preferences, since their lengths are read straight
        // away.
        byte[] flashFile = application.getPreferences().loadFlashFile();

        DebugLog.debug(TAG, "Flash file size: " + flashFile.length);

        byte[] ftfsFile = application.getPreferences().loadFtfsFile();

        DebugLog.debug(TAG, "Ftfs file size: " + ftfsFile.length);

        DebugLog.debug(TAG, "Attempting upgrade from firmware version " + fromVersion + " to version " + toVersion);

        try {
            // special handling for 1.03 firmware updates
            if (fromVersion.startsWith("1.03")) {
                ThermostatClient.uploadUpdateFirmware(ipAddress, flashFile, longTimeoutClient);

                Thread.sleep(5000);

                ThermostatClient.uploadUpdateFilesystem(ipAddress, ftfsFile, longTimeoutClient);

                Thread.sleep(5000);

                ThermostatClient.rebootDeviceForm(ipAddress, client);
            } else {
                ThermostatClient.uploadFilesystem(ipAddress, ftfsFile, longTimeoutClient);

                Thread.sleep(5000);

                ThermostatClient.uploadFirmware(ipAddress, flashFile, longTimeoutClient);

                Thread.sleep(5000);

                ThermostatClient.rebootDevice(ipAddress, shortTimeoutClient);
            }

        } catch (ThermostatClient.ThermostatException e) {
            // swallow connection exception
            DebugLog.debug(TAG, "Swallowed connection exception on firmware update.");
            FlurryAgent.logEvent("Local connection error when trying to POST update", eventParams);
        }
    }

    public String getCurrentVersion() {
        return currentVersion;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    /**
     * Tries the standard system-info call, then the extended call used by 1.03 firmware, and
     * returns null if both fail. It needs ipAddress set and does not store its result in the
     * field.
     */
    public final ThermostatClient.SystemInfo fetchFirmwareInfo() {
        ThermostatClient.SystemInfo firmwareInfo = null;

        try {
            firmwareInfo = ThermostatClient.fetchSystemInfo(ipAddress, shortTimeoutClient);
        } catch (ThermostatClient.ThermostatException e) {
            DebugLog.debug(TAG, "Falling back to 1.03 firmware API command.");

            try {
                firmwareInfo = ThermostatClient.fetchSystemInfoExtended(ipAddress, shortTimeoutClient);
            } catch (ThermostatClient.ThermostatException ex) {
                firmwareInfo = null;
            }
        }

        return firmwareInfo;
    }

    public String getTargetVersion() {
        return this.targetVersion;
    }

    /**
     * Makes up to 3 attempts with a 5 s pause after each failure. An attempt that finishes without
     * an exception returns true, even when nothing newer exists. The result is false only after
     * three failures. A missing flash_version reads as "1.0".
     */
    public boolean downloadFirmware(String authToken, String baseUrl) {
        boolean completed = true;

        for (int retry = 0; retry < 3; retry++) {
            try {
                JSONObject flashMetadata = RestApi.getTargetFirmware(authToken, baseUrl, client);

                String internalVersion = flashMetadata.optString("flash_version", "1.0");

                DebugLog.debug(TAG, "Checking and possibly downloading firmware");

                // Example: a server version of "1.05" sorts above "1.04.69" ('5' > '4'), so both
                // bundles are downloaded.
                if (internalVersion.compareTo(targetVersion) > 0) {
                    // get both flash and ftfs bundles
                    byte[] flashFile = RestApi.downloadFile(flashMetadata.optString("flash_path"), client);
                    application.getPreferences().saveFlashFile(internalVersion, flashFile);
                    byte[] ftfsFile = RestApi.downloadFile(flashMetadata.optString("ftfs_path"), client);
                    application.getPreferences().saveFtfsFile(internalVersion, ftfsFile);

                    // Advanced only after both files are saved, so a failure midway leaves the
                    // older target and the next attempt downloads both again.
                    targetVersion = internalVersion;
                }

            } catch (Exception ex) {
                DebugLog.error(TAG, "Load firmware failure: " + ex);
                FlurryAgent.logEvent("Problem downloading firmware ", Collections.singletonMap("uuid", uuid));

                completed = false;

                try {
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                }
                continue;
            }

            // a retry that succeeds counts, whatever the attempts before it did
            completed = true;
            break;
        }

        return completed;
    }

    /**
     * A cached address is kept only if the device there reports the expected name; a mismatch or
     * error clears it. Then it searches by name, 1 s apart, while the shared counter is below 3.
     */
    public boolean discoverThermostat(String deviceName) {
        if (ipAddress != null) {
            try {
                String deviceLabel = ThermostatClient.fetchThermostatName(ipAddress, shortTimeoutClient);
                if (!deviceName.equals(deviceLabel)) {
                    ipAddress = null;
                }
            } catch (ThermostatClient.ThermostatException e) {
                ipAddress = null;
            }
        }

        DebugLog.debug(TAG, "Cached IP: " + ipAddress);

        while (discoveryAttempts < 3 && (ipAddress == null || ipAddress.equals(""))) {
            Map<String, String> ipLookup = ThermostatClient.findThermostatsByName(shortTimeoutClient, context);
            DebugLog.debug(TAG, "ip map: " + ipLookup.toString());
            ipAddress = ipLookup.get(deviceName);
            discoveryAttempts++;

            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                continue;
            }
        }
        if (ipAddress == null) {
            DebugLog.error(TAG, "Unable to discover thermostat on local network.");
            return false;
        }

        return true;
    }

    /**
     * Overwrites targetVersion without downloading anything. A missing version gives "", which any
     * non-empty current version sorts above, so needsUpdate becomes false.
     */
    public void fetchTargetVersion(String authToken, String baseUrl) throws RestApi.AuthException, RestApi.ApiException {
        JSONObject flashMetadata = RestApi.getTargetFirmware(authToken, baseUrl, client);

        this.targetVersion = flashMetadata.optString("flash_version", "");
    }

    /**
     * True when the current version sorts below the target, or when the current version is unknown
     * (no info, or a null or empty version).
     */
    public boolean needsUpdate() {
        if (firmwareInfo != null && firmwareInfo.getFwVersion() != null &&
                !firmwareInfo.getFwVersion().equals("")) {
            return (firmwareInfo != null && (firmwareInfo.getFwVersion().compareTo(targetVersion) < 0));
        } else {
            DebugLog.debug(TAG, "Unable to retrieve current thermostat firmware version." +
                    "Assuming it requires updating.");
            return true;
        }
    }

    /**
     * On failure firmwareInfo becomes null, but uuid and currentVersion keep their last values.
     */
    public void refreshFirmwareInfo () {
        firmwareInfo = fetchFirmwareInfo();

        if (firmwareInfo != null) {
            uuid = firmwareInfo.getUuid();
            currentVersion = firmwareInfo.getFwVersion();
        }
    }

    public void logEvent(String event) {
        FlurryAgent.logEvent(event, eventParams);
    }

    /**
     * Example: after one performUpdate on a still-old device it returns true; after the second
     * call it returns false.
     */
    public boolean canRetry() {
        return updateAttempts < 2 && needsUpdate();
    }

    /**
     * Counts the attempt and pushes the images. It then forgets the address and polls by uuid
     * about once a second for up to 2 * 60 * 1000 = 120000 ms. It returns true once the device is
     * found, even if reading its info then fails; the version check belongs to verifyUpdate.
     */
    public boolean performUpdate() throws InterruptedException {
        // log firmware update attempt started
        FlurryAgent.logEvent("Firmware Update Attempt Started", eventParams);
        updateAttempts++;

        // Upload latest firmware and file system
        pushFirmware();

        discoveryAttempts = 0;
        // Clearing the address makes the loop below run, so a possibly changed address after the
        // reboot is found again.
        setIpAddress(null);

        long start = System.currentTimeMillis();

        while (System.currentTimeMillis() - start < 2 * 60 * 1000 &&
                (getIpAddress() == null || getIpAddress().equals(""))) {
            Map<String, String> ipLookup = ThermostatClient.findThermostatsByUuid(shortTimeoutClient, context);
            setIpAddress(ipLookup.get(uuid));
            discoveryAttempts++;

            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                continue;
            }
        }

        if (getIpAddress() == null) {
            DebugLog.error(TAG, "Unable to discover thermostat on local network.");
            FlurryAgent.logEvent("Unable to find device after firmware upgrade", Collections.singletonMap("uuid", uuid));
            return false;
        } else {
            firmwareInfo = fetchFirmwareInfo();

            // post diagnostic information after upgrade
            sendDiagnostics();
        }

        return true;
    }

    /**
     * Starts a DiagLogTask with the address, uuid and a label. When firmwareInfo is null it also
     * logs a separate event.
     */
    public void sendDiagnostics() {
        // post diagnostic information
        new DiagLogTask().execute(this.ipAddress, this.uuid, "Firmware Upgrade Diagnostic Data Collected");

        if (firmwareInfo == null) {
            FlurryAgent.logEvent("Unable to retrieve sys information", Collections.singletonMap("uuid", uuid));
        }
    }

    /**
     * Re-reads system info. It returns false if the device cannot be reached; otherwise it
     * succeeds when the current version no longer sorts below the target, logging an event either
     * way.
     */
    public boolean verifyUpdate() {
        refreshFirmwareInfo();

        if (firmwareInfo == null) {
            return false;
        }

        if(!needsUpdate()) {
            FlurryAgent.logEvent("Firmware Updated", eventParams);
            return true;
        } else {
            FlurryAgent.logEvent("Firmware upgrade failed", eventParams);
            return false;
        }
    }
}
