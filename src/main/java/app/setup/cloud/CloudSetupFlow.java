/*
 * Runs the cloud part of thermostat setup as a chain of steps that share this session's fields.
 * Step 1 reads system and cloud info from the thermostat at the given address. Step 2 posts the
 * thermostat's key and uuid to the cloud and keeps the auth key it returns. Step 3 lowers the
 * reporting interval if needed, points the thermostat at the cloud URL and sends it the auth key,
 * and the last two steps wait until the thermostat reports a connected status carrying that key.
 * Each step turns its own failure into a user message through handleError, and cleanUp puts the
 * interval back to 300 when step 3 marked it changed.
 */
package app.setup.cloud;

import okhttp3.OkHttpClient;

import java.util.Arrays;
import java.util.List;

import app.support.DebugLog;
import app.firmware.RestApi;
import app.firmware.RestApi.ApiException;
import app.firmware.RestApi.AuthException;
import app.firmware.ThermostatClient;
import app.firmware.ThermostatClient.CloudInfo;
import app.firmware.ThermostatClient.SystemInfo;
import app.firmware.ThermostatClient.ThermostatException;
import c.a.a.n.setup.SetupSession;
import c.a.a.n.setup.SetupStep;

import net.lanlatra.android.MercuryApplication;
import net.lanlatra.android.view.AddDeviceConnectView;

public class CloudSetupFlow extends SetupSession {
    /**
     * Interval that step 3 writes when the thermostat's interval is missing or larger, and also
     * the upper bound its read-back check accepts; for example, 300 is lowered to 60.
     */
    public static final Integer DEFAULT_INTERVAL = Integer.valueOf(60);
    /**
     * Interval that cleanUp writes back after setup when intervalChanged is set.
     */
    public static final Integer MAX_INTERVAL = Integer.valueOf(300);
    public static final String TAG = CloudSetupFlow.class.getSimpleName();
    /**
     * Auth key returned by the cloud in step 2; step 3 posts it to the thermostat, and
     * WaitForCloudStep requires the thermostat to report the same key.
     */
    public String authKey;
    /**
     * Cloud settings read from the thermostat in step 1; step 2 sends its key, and step 3 compares
     * its interval and URL before changing them.
     */
    public CloudInfo cloudInfo;
    public SystemInfo systemInfo;
    public String thermostatAddress;
    /**
     * Set by step 3 to tell cleanUp to restore MAX_INTERVAL; it is false until then, so a run that
     * fails earlier leaves the interval alone.
     */
    public boolean intervalChanged;
    /**
     * Time of the last authkey send, which VerifyCloudStep passes to waitForReconnect.
     */
    public long startTime;
    /**
     * Latest cloud info read during steps 4 and 5, or null when the last read failed;
     * CloudStepBase.handleError builds its message from its status.
     */
    public CloudInfo thermostatInfo;

    /**
     * Base for VerifyCloudStep and WaitForCloudStep, so both show the same step-4 description and
     * share one status-driven error handler.
     */
    public abstract static class CloudStepBase extends CloudStep {
        public CloudStepBase() {
        }

        /**
         * Picks the message in a fixed order: an AuthException goes to sendAuthFailure whatever
         * the status, a missing thermostatInfo or status gives a generic message, and otherwise
         * the last status read selects the text. The default errorMessage holds only the RESET
         * advice, which is what status 1, or any value outside 0 to 4, shows.
         */
        @Override
        public void handleError(Throwable exception) {
            String errorMessage = "\n\nPlease press RESET, which is located under the top cover of the thermostat, and try again when you see the blinking or solid green light.";
            if (exception instanceof AuthException) {
                getCloudFlow().sendAuthFailure(exception);
            } else if (getCloudFlow().getThermostatInfo() == null || getCloudFlow().getThermostatInfo().getStatus() == null) {
                getCloudFlow().showFailure("Unable to confirm the thermostat's cloud connection.\n\nPlease press RESET, which is located under the top cover of the thermostat, and try again when you see the blinking or solid green light.");
            } else {
                // Example: a status of 3 gives the Connection Error text from
                // buildConnectionMessage, which also probes whether the portal is reachable before
                // wording its advice.
                switch (getCloudFlow().getThermostatInfo().getStatus().intValue()) {
                    case 0:
                        errorMessage = "The thermostat's cloud connection is not working. If you contact support, then inform them that the connection status is Inactive.\n\nPlease press RESET, which is located under the top cover of the thermostat, and try again when you see the blinking or solid green light.";
                        break;
                    case 1:
                        // Status 1 means connected, but the step still failed, so the state read
                        // so far is cleared and then the default message is shown.
                        getCloudFlow().clearState();
                        break;
                    case 2:
                        errorMessage = buildConnectionMessage("Hash Mismatch Error");
                        break;
                    case 3:
                        errorMessage = buildConnectionMessage("Connection Error");
                        break;
                    case 4:
                        errorMessage = "The thermostat's cloud connection is not working. If you contact support, then inform them that the connection status is Updates Suspended By User. \n\nPlease press RESET, which is located under the top cover of the thermostat, and try again when you see the blinking or solid green light.";
                        break;
                }
                getCloudFlow().showFailure(errorMessage);
            }
        }

        /**
         * Builds the failure text for a named status, and its middle sentence depends on an
         * isWebReachable call made each time this runs. For example, status 2 with the portal
         * unreachable names Hash Mismatch Error, says other sites seem unreachable, then gives the
         * Wi-Fi advice.
         */
        public final String buildConnectionMessage(String status) {
            StringBuilder builder = new StringBuilder();
            builder.append("The thermostat's cloud connection is not working. If you contact support, then inform them that the connection status is ").append(status).append(".");
            if (getCloudFlow().isWebReachable("http://www.vendor-portal.example")) {
                builder.append("It looks like other web sites are accessible to this device via Wi-Fi. Still, as a next step, ");
            } else {
                builder.append("It looks like other web sites such as http://www.vendor-portal.example are not accessible to this device via Wi-Fi. As a next step, ");
            }
            builder.append("you should check Wi-Fi settings that might prevent the thermostat from using your Wi-Fi network. For example, common configuration issues include firewall settings or parental controls, MAC Address filtering, and DHCP or DNS settings.");
            return builder.toString();
        }

        @Override
        public String getDescription() {
            return "Step 4 of 4: Checking thermostat's cloud connection";
        }
    }

    /**
     * Step 1: reads both info objects over the device client; handleError ignores the exception,
     * so every failure here gets the same communication message.
     */
    public static class ReadThermostatStep extends CloudStep {
        @Override
        public void execute(OkHttpClient cloudClient, OkHttpClient deviceClient) throws ThermostatException {
            // The system info must be read first, because later steps and getDeviceId need its
            // uuid.
            getCloudFlow().setSystemInfo(ThermostatClient.fetchSystemInfo(getCloudFlow().getThermostatAddress(), deviceClient));
            // If this read throws, systemInfo is already stored, but cloudInfo keeps its previous
            // value.
            getCloudFlow().setCloudInfo(ThermostatClient.fetchCloudInfo(getCloudFlow().getThermostatAddress(), deviceClient));
        }

        @Override
        public String getDescription() {
            return "Step 1 of 4: Retrieving information from thermostat";
        }

        @Override
        public void handleError(Throwable exception) {
            getCloudFlow().showFailure("Unable to communicate with the thermostat. \n\nPlease press RESET, which is located under the top cover of the thermostat, and try again when you see the blinking or solid green light.");
        }
    }

    /**
     * Step 2: asks the cloud for the auth key; on failure it records whether the portal is
     * reachable, so handleError can word its message.
     */
    public static class RetrieveCloudStep extends CloudStep {
        /**
         * Stays false unless the call failed; handleError reads it after the rethrow.
         */
        public boolean webReachable;

        @Override
        public void execute(OkHttpClient cloudClient, OkHttpClient deviceClient) throws AuthException, ApiException {
            try {
                // Needs both cloudInfo and systemInfo from step 1; if either is null, the
                // exception lands in the catch below.
                getCloudFlow().setAuthKey(RestApi.postAuthKey(getCloudFlow().getCloudInfo().getAuthKey(), getCloudFlow().getSystemInfo().getUuid(), getCloudFlow().getSession().authToken, getCloudFlow().getSession().baseUrl, cloudClient));
            } catch (Exception firstAttempt) {
                this.webReachable = getCloudFlow().isWebReachable("http://www.vendor-portal.example");
                throw firstAttempt;
            }
        }

        @Override
        public String getDescription() {
            return "Step 2 of 4: Retrieving information from cloud";
        }

        @Override
        public void handleError(Throwable exception) {
            if (exception instanceof AuthException) {
                getCloudFlow().sendAuthFailure(exception);
            } else {
                getCloudFlow().showFailure(getCloudErrorMessage(this.webReachable, "www.vendor-portal.example"));
            }
        }
    }

    /**
     * Step 3: makes the thermostat report to the cloud with a short interval and the account's
     * cloud URL, verifies both by reading them back, then sends the auth key.
     */
    public static class SetCloudIntervalStep extends CloudStep {
        public boolean webReachable;

        @Override
        public void execute(OkHttpClient cloudClient, OkHttpClient deviceClient) throws AuthException, ApiException, ThermostatException {
            boolean intervalUpdated;
            boolean changed = true;
            // Example: an interval of 300 is above 60, so 60 is posted and intervalUpdated is
            // true; a missing interval is also set to 60, while 45 is left alone.
            if (getCloudFlow().getCloudInfo().getInterval() == null || getCloudFlow().getCloudInfo().getInterval().intValue() > CloudSetupFlow.DEFAULT_INTERVAL.intValue()) {
                ThermostatClient.postSettingWithRetry("interval", CloudSetupFlow.DEFAULT_INTERVAL, getCloudFlow().getThermostatAddress(), "cloud", deviceClient, true);
                intervalUpdated = true;
            } else {
                intervalUpdated = false;
            }
            CloudSetupFlow flow = getCloudFlow();
            // changed is cleared only when nothing was posted and the interval is null or
            // MAX_INTERVAL; intervalChanged then decides whether cleanUp writes MAX_INTERVAL back.
            if (!intervalUpdated && (getCloudFlow().getCloudInfo().getInterval() == null || getCloudFlow().getCloudInfo().getInterval() == CloudSetupFlow.MAX_INTERVAL)) {
                changed = false;
            }
            flow.setIntervalChanged(changed);
            String cloudUrl;
            // Only a failure in the cloud URL lookup or the URL post records reachability before
            // rethrowing, because the interval post above sits outside this try.
            try {
                cloudUrl = RestApi.getCloudUrl(getCloudFlow().getSystemInfo().getUuid(), getCloudFlow().getSession().authToken, getCloudFlow().getSession().baseUrl, cloudClient);
                // The URL is posted only when it differs from the one read in step 1.
                if (!cloudUrl.equals(getCloudFlow().getCloudInfo().getUrl())) {
                    ThermostatClient.postSettingWithRetry("url", cloudUrl, getCloudFlow().getThermostatAddress(), "cloud", deviceClient, true);
                }
            } catch (Exception firstAttempt) {
                this.webReachable = getCloudFlow().isWebReachable("http://www.vendor-portal.example");
                throw firstAttempt;
            }
            CloudInfo cloudInfo = ThermostatClient.fetchCloudInfo(getCloudFlow().getThermostatAddress(), deviceClient);
            // Read back to confirm both settings took: an interval of at most 60, as kept or set
            // above, and the URL.
            if (cloudInfo.getInterval() == null || cloudInfo.getInterval().intValue() > CloudSetupFlow.DEFAULT_INTERVAL.intValue() || !cloudUrl.equals(cloudInfo.getUrl())) {
                // Example: a read-back interval of 61, or a URL that differs by one character,
                // fails the step as a thermostat error.
                throw new ThermostatException("Unable to set thermostat's cloud interval and URL");
            }
            try {
                // The start time is taken just before each send, so waitForReconnect in the next
                // step measures from the attempt that succeeded.
                getCloudFlow().setStartTime(System.currentTimeMillis());
                ThermostatClient.postSettingWithRetry("authkey", getCloudFlow().getAuthKey(), getCloudFlow().getThermostatAddress(), "cloud", deviceClient, false);
            } catch (ThermostatException te) {
                DebugLog.errorWithThrowable(CloudSetupFlow.TAG, "Error sending authkey to thermostat; action will be retried once now", te);
                getCloudFlow().setStartTime(System.currentTimeMillis());
                ThermostatClient.postSettingWithRetry("authkey", getCloudFlow().getAuthKey(), getCloudFlow().getThermostatAddress(), "cloud", deviceClient, false);
            }
        }

        @Override
        public String getDescription() {
            return "Step 3 of 4: Connecting thermostat to cloud";
        }

        @Override
        public void handleError(Throwable exception) {
            if (exception instanceof AuthException) {
                getCloudFlow().sendAuthFailure(exception);
            } else if (exception instanceof ApiException) {
                getCloudFlow().showFailure(getCloudErrorMessage(this.webReachable, "www.vendor-portal.example"));
            } else {
                getCloudFlow().showFailure("Unable to communicate with the thermostat. \n\nPlease press RESET, which is located under the top cover of the thermostat, and try again when you see the blinking or solid green light.");
            }
        }
    }

    /**
     * Step 4: waits for the thermostat to reconnect after the auth key was sent, catching every
     * exception from waitForReconnect instead of rethrowing it.
     */
    public static class VerifyCloudStep extends CloudStepBase {
        public VerifyCloudStep() {
        }

        @Override
        public void execute(OkHttpClient cloudClient, OkHttpClient deviceClient) {
            try {
                getCloudFlow().waitForReconnect(cloudClient, getCloudFlow().getStartTime());
            } catch (Exception e) {
                // After reporting, it fetches the thermostat's own cloud info, so a later
                // handleError can name its connection status; if that fetch also fails,
                // thermostatInfo keeps its earlier value.
                getCloudFlow().reportError(e);
                try {
                    getCloudFlow().setThermostatInfo(ThermostatClient.fetchCloudInfo(getCloudFlow().getThermostatAddress(), deviceClient));
                } catch (Exception cloudError) {
                    DebugLog.errorWithThrowable(CloudSetupFlow.TAG, "Error retrieving cloud info from thermostat", cloudError);
                }
            }
        }
    }

    /**
     * Step 5: polls the thermostat directly until it reports connected with the auth key from step
     * 2.
     */
    public static class WaitForCloudStep extends CloudStepBase {
        public WaitForCloudStep() {
        }

        @Override
        public void execute(OkHttpClient cloudClient, OkHttpClient deviceClient) throws ThermostatException, InterruptedException {
            waitForCloudReady(deviceClient, getCloudFlow().getThermostatAddress());
        }

        // Polls the thermostat every 5 seconds for up to 90 seconds until it reports a connected cloud status.
        public final void waitForCloudReady(OkHttpClient deviceClient, String thermostatAddress) throws ThermostatException, InterruptedException {
            boolean keepWaiting = true;
            long startTimeMillis = System.currentTimeMillis();
            do {
                try {
                    getCloudFlow().setThermostatInfo(ThermostatClient.fetchCloudInfo(thermostatAddress, deviceClient));
                } catch (Exception e) {
                    DebugLog.errorWithThrowable(CloudSetupFlow.TAG, "Error retrieving cloud info from thermostat, request might be retried", e);
                    // A failed read clears thermostatInfo and counts as not connected; the loop
                    // keeps going until time runs out.
                    getCloudFlow().setThermostatInfo(null);
                }
                // A reported key that differs from the one step 2 obtained ends the wait at once
                // with a ThermostatException; a null read skips this check.
                if (!(getCloudFlow().getThermostatInfo() == null || getCloudFlow().getAuthKey().equals(getCloudFlow().getThermostatInfo().getAuthKey()))) {
                    throw new ThermostatException();
                }
                boolean isConnected;
                if (getCloudFlow().getThermostatInfo() == null || getCloudFlow().getThermostatInfo().getStatus() == null || getCloudFlow().getThermostatInfo().getStatus().intValue() != 1) {
                    isConnected = false;
                } else {
                    isConnected = true;
                }
                // With fast reads this gives 19 reads, at 0, 5 and so on up to 90 seconds. Elapsed
                // time counts from before the first read, so slow reads mean fewer polls.
                if (isConnected || System.currentTimeMillis() - startTimeMillis >= 90000) {
                    keepWaiting = false;
                }
                if (keepWaiting) {
                    Thread.sleep(5000);
                } else {
                    if (!isConnected) {
                        // Time ran out without status 1, and handleError then uses whatever status
                        // was last read.
                        throw new ThermostatException();
                    }
                    return;
                }
            } while (keepWaiting);
        }
    }

    /**
     * Base of every step here; getCloudFlow casts the running task, so a step run by any other
     * session type throws ClassCastException.
     */
    public abstract static class CloudStep extends SetupStep {
        public CloudSetupFlow getCloudFlow() {
            return (CloudSetupFlow) super.getTask();
        }
    }

    /**
     * The address is the thermostat IP used by every device call in the steps and in cleanUp.
     */
    public CloudSetupFlow(AddDeviceConnectView view, MercuryApplication app, MercuryApplication.AppState appState, String thermostatAddress) {
        super(view, app, appState);
        this.thermostatAddress = thermostatAddress;
        this.intervalChanged = false;
    }

    public final long getStartTime() {
        return this.startTime;
    }

    public final CloudInfo getCloudInfo() {
        return this.cloudInfo;
    }

    public final CloudInfo getThermostatInfo() {
        return this.thermostatInfo;
    }

    public String getThermostatAddress() {
        return this.thermostatAddress;
    }

    public final String getAuthKey() {
        return this.authKey;
    }

    public final SystemInfo getSystemInfo() {
        return this.systemInfo;
    }

    public final void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public final void setCloudInfo(CloudInfo cloudInfo) {
        this.cloudInfo = cloudInfo;
    }

    public final void setThermostatInfo(CloudInfo thermostatInfo) {
        this.thermostatInfo = thermostatInfo;
    }

    public final void setIntervalChanged(boolean changed) {
        this.intervalChanged = changed;
    }

    public final void setAuthKey(String authKey) {
        this.authKey = authKey;
    }

    public final void setSystemInfo(SystemInfo info) {
        this.systemInfo = info;
    }

    public final void clearState() {
        // Drops what was read from the thermostat and the cloud, so a new run starts from step 1.
        this.authKey = null;
        this.cloudInfo = null;
        // systemInfo, startTime and intervalChanged are left as they are, so getDeviceId keeps
        // working and cleanUp can still restore the interval.
        this.thermostatInfo = null;
    }

    @Override
    public List<CloudStep> getSteps() {
        // Five steps, listed in the order of their numbers; the last two share the step-4
        // description.
        return Arrays.asList(new CloudStep[]{new ReadThermostatStep(), new RetrieveCloudStep(), new SetCloudIntervalStep(), new VerifyCloudStep(), new WaitForCloudStep()});
    }

    @Override
    public String getDeviceId() {
        // Throws if step 1 has not stored the system info.
        return getSystemInfo().getUuid();
    }

    @Override
    public void cleanUp(OkHttpClient cloudClient, OkHttpClient deviceClient) {
        // Restores the 300-second interval only when step 3 set intervalChanged; the post here has
        // no retry, and a failure is logged, not rethrown.
        if (this.intervalChanged) {
            try {
                ThermostatClient.postSetting("interval", MAX_INTERVAL, getThermostatAddress(), "cloud", deviceClient);
            } catch (ThermostatException e) {
                DebugLog.errorWithThrowable(TAG, "Error resetting cloud interval", e);
            }
        }
    }
}
