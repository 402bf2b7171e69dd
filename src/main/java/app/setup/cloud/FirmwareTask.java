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
    public String customFirmwareUrl;
    public String deviceAddress;
    public FirmwareUpdater connection;

    public FirmwareTask(BaseActivity activity) {
        this.activity = activity;
    }

    /**
     * The params order is fixed: user agent, device address, hub bundle, thermostat bundle, custom
     * firmware URL (which may be null). Fewer than five params throws outside the try.
     */
    @Override
    public Boolean doInBackground(String... params) {
        String userAgent = params[0];
        boolean initialUpdate = true;
        this.deviceAddress = params[1];
        String hubBundle = params[2];
        String thermostatBundle = params[3];
        this.customFirmwareUrl = params[4];
        this.connection = new FirmwareUpdater(HttpClients.createClientWithUserAgent(userAgent), this.activity.getApp(), this.activity);
        // A custom URL replaces the IP address the updater would use.
        if (this.customFirmwareUrl != null) {
            this.connection.setIpAddress(this.customFirmwareUrl);
        }
        try {
            publishProgress(new String[]{"Verifying your thermostat's current firmware version."});
            if (!this.connection.discoverThermostat(this.deviceAddress)) {
                return Boolean.FALSE;
            }
            this.connection.refreshFirmwareInfo();
            publishProgress(new String[]{"Downloading firmware update."});
            if (!this.connection.downloadFirmware(hubBundle, thermostatBundle)) {
                return Boolean.FALSE;
            }
            if (!this.connection.prepareUpdate()) {
                return Boolean.FALSE;
            }
            this.connection.sendDiagnostics();
            // If no update is pending from the start, the task succeeds without updating or
            // verifying.
            if (!this.connection.canRetry()) {
                this.connection.logEvent("Firmware update not needed, skipping");
                return Boolean.TRUE;
            }
            // This repeats while the updater allows another attempt; only the first pass shows the
            // long message.
            while (this.connection.canRetry()) {
                if (initialUpdate) {
                    publishProgress(new String[]{"Upgrading your thermostat's firmware. This could take up to 2 minutes."});
                    initialUpdate = false;
                } else {
                    publishProgress(new String[]{"Retrying firmware upgrade. This should only take a minute."});
                }
                if (!this.connection.performUpdate()) {
                    return Boolean.FALSE;
                }
                publishProgress(new String[]{"Rebooting thermostat and verifying firmware upgrade."});
            }
            // The result comes from verification after the last attempt, not from performUpdate.
            return Boolean.valueOf(this.connection.verifyUpdate());
        } catch (Exception e) {
            this.error = e;
            return Boolean.FALSE;
        }
    }
}
