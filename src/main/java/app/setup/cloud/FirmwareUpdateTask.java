/*
 * Runs the firmware sequence from FirmwareTask on an AddDeviceConnectView and shows each progress
 * message there. When the task ends, it either starts the setup session with the updater's IP or
 * finishes the view with a failure message.
 */
package app.setup.cloud;

import app.support.DebugLog;

import net.lanlatra.android.view.AddDeviceConnectView;

public class FirmwareUpdateTask extends FirmwareTask {
    public static final String TAG = FirmwareUpdateTask.class.getSimpleName();

    @Override
    public void onProgressUpdate(String... values) {
        // Only the first value is shown, and it is written to both the step view and the step
        // text.
        getView().getStepView().setText(values[0]);
        getView().setStepText(values[0]);
        super.onProgressUpdate(values);
    }

    /**
     * fromThermostatView is accepted but not used.
     */
    public FirmwareUpdateTask(AddDeviceConnectView activity, boolean fromThermostatView) {
        super(activity);
    }

    public AddDeviceConnectView getView() {
        return (AddDeviceConnectView) this.activity;
    }

    @Override
    public void onPostExecute(Boolean result) {
        // With any other activity type nothing happens, not even super.onPostExecute.
        if (!(this.activity instanceof AddDeviceConnectView)) {
            return;
        }
        // Success needs both no stored error and a true result; FirmwareTask returns false
        // whenever it stores an error.
        if (this.error == null && result.booleanValue()) {
            DebugLog.debug(TAG, "Firmware update successful");
            // The IP comes from the updater, which may have discovered another one than the IP
            // address it was given.
            getView().setIp(this.updater.getIpAddress());
            getView().startSetupSession();
        } else {
            DebugLog.debug(TAG, "Firmware update failed");
            showFirmwareFailure();
        }
        super.onPostExecute(result);
    }

    public void showFirmwareFailure() {
        getView().finishWithFailure("Unable to verify or update firmware.", "Please press RESET, which is located under the top cover of the thermostat, and try again when you see the blinking or solid green light.");
    }
}
