package app.setup.cloud;

import app.firmware.FirmwareUpdater;
import app.firmware.HttpClients;
import c.a.a.n.setup.SetupTask;

import net.lanlatra.android.view.BaseActivity;

/**
 * Background firmware discover, download and update sequence. Any exception is kept in error
 * and the task returns false.
 */
public abstract class FirmwareTask extends SetupTask {
    public String ipAddress;
    public String deviceName;
    public FirmwareUpdater updater;

    public FirmwareTask(BaseActivity activity) {
        this.activity = activity;
    }

    /**
     * The params order is fixed: user agent, device name, auth token, base URL, IP address (which
     * may be null). Fewer than five params throws outside the try.
     */
    @Override
    public Boolean doInBackground(String... params) {
        String userAgent = params[0];
        boolean initialUpdate = true;
        this.deviceName = params[1];
        String authToken = params[2];
        String baseUrl = params[3];
        this.ipAddress = params[4];
        this.updater = new FirmwareUpdater(HttpClients.createClientWithUserAgent(userAgent), this.activity.getApp(), this.activity);
        // A given IP address is handed to the updater, which checks it before discovering one.
        if (this.ipAddress != null) {
            this.updater.setIpAddress(this.ipAddress);
        }
        try {
            publishProgress(new String[]{"Verifying your thermostat's current firmware version."});
            if (!this.updater.discoverThermostat(this.deviceName)) {
                return Boolean.FALSE;
            }
            this.updater.refreshFirmwareInfo();
            publishProgress(new String[]{"Downloading firmware update."});
            if (!this.updater.downloadFirmware(authToken, baseUrl)) {
                return Boolean.FALSE;
            }
            if (!this.updater.prepareUpdate()) {
                return Boolean.FALSE;
            }
            this.updater.sendDiagnostics();
            // If no update is pending from the start, the task succeeds without updating or
            // verifying.
            if (!this.updater.canRetry()) {
                this.updater.logEvent("Firmware update not needed, skipping");
                return Boolean.TRUE;
            }
            // This repeats while the updater allows another attempt; only the first pass shows the
            // long message.
            while (this.updater.canRetry()) {
                if (initialUpdate) {
                    publishProgress(new String[]{"Upgrading your thermostat's firmware. This could take up to 2 minutes."});
                    initialUpdate = false;
                } else {
                    publishProgress(new String[]{"Retrying firmware upgrade. This should only take a minute."});
                }
                if (!this.updater.performUpdate()) {
                    return Boolean.FALSE;
                }
                publishProgress(new String[]{"Rebooting thermostat and verifying firmware upgrade."});
            }
            // The result comes from verification after the last attempt, not from performUpdate.
            return Boolean.valueOf(this.updater.verifyUpdate());
        } catch (Exception e) {
            this.error = e;
            return Boolean.FALSE;
        }
    }
}
