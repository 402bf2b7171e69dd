/*
 * Drives a two-step setup session for one thermostat: RegisterStep posts the location preference
 * and registers the device with the account, then CloudCheckStep waits for the device to
 * reconnect. Each step's handleError turns an auth failure into sendAuthFailure and any other
 * error into a message shown through the connect view's provisioning-failure screen. The
 * thermostatId field is read by getDeviceId and registerThermostat, so the steps act on whatever
 * id setThermostatId stored before they ran. If the cloud check throws, the thermostat is unpaired
 * again when the session shows it has never connected.
 */
package app.setup.wifi;

import okhttp3.OkHttpClient;

import java.util.Arrays;
import java.util.List;

import app.firmware.RestApi;
import app.support.DebugLog;
import c.a.a.n.setup.SetupSession;
import c.a.a.n.setup.SetupStep;

import net.lanlatra.android.MercuryApplication;
import net.lanlatra.android.model.Thermostat;
import net.lanlatra.android.view.AddDeviceConnectView;

/**
 * Registers a new thermostat to the account and confirms its cloud connection.
 */
public class AddDeviceConnectTask extends SetupSession {
  /**
   * Id of the device being added; getDeviceId returns it and registerThermostat sends it, so it
   * has to be set before the steps execute.
   */
  public String thermostatId;

  public AddDeviceConnectTask(AddDeviceConnectView view, MercuryApplication application,
      MercuryApplication.AppState appState) {
    super(view, application, appState);
  }

  @Override
  public void cleanUp(OkHttpClient client, OkHttpClient shortHttpClient) {
  }

  @Override
  public void finishSuccessfully() {
    getConnectView().finishWithSuccess();
  }

  @Override
  public void showFailure(String message) {
    getConnectView().finishWithProvisioningFailure(message);
  }

  @Override
  public List<SetupStep> getSteps() {
    return Arrays.asList(new RegisterStep(), new CloudCheckStep());
  }

  @Override
  public String getDeviceId() {
    return thermostatId;
  }

  @Override
  public void registerThermostat(OkHttpClient client) throws RestApi.AuthException, RestApi.ApiException {
    // Uses the session's auth token and base URL; AuthException and ApiException are not caught
    // here and pass straight to the calling step.
    RestApi.registerLuxThermostat(thermostatId, getSession().authToken, getSession().baseUrl, client);
  }

  private void unpairIfNeverConnected(OkHttpClient client) {
    // Unpair a thermostat that has never connected
    Thermostat registered = getSession().getThermostat(getDeviceId());
    // A thermostat with no last-connected time is taken as never having reached the cloud; one
    // that has connected before stays paired even though the check failed.
    if (registered != null && registered.getLastConnected() == null) {
      // Unpair failures are swallowed so that the cloud-check exception, which the caller
      // rethrows, is the one that propagates.
      try {
        RestApi.unpairGateway(getDeviceId(), getSession().authToken, getSession().baseUrl, client);
      } catch (RestApi.AuthException e1) {
        // Ignored
      } catch (RestApi.ApiException e1) {
        // Ignored
      }
    }
  }

  public void setThermostatId(String thermostatId) {
    this.thermostatId = thermostatId;
  }

  public static class RegisterStep extends SetupStep {
    /**
     * Set only when registration throws, from a reachability probe, so handleError can pick a
     * message based on whether the web host answered.
     */
    public boolean cloudReachable;

    @Override
    public void execute(OkHttpClient client, OkHttpClient shortHttpClient) {
      try {
        getTask().postLocationPreference(client);
        getTask().registerThermostat(client);
      } catch (Exception e) {
        // The probe runs before reportError so that cloudReachable already holds its result when
        // handleError builds the message.
        cloudReachable = getTask().isWebReachable("http://www.lanlatra.com");
        getTask().reportError(e);
      }
    }

    @Override
    public String getDescription() {
      return "Registering thermostat to your account.";
    }

    @Override
    public void handleError(Throwable e) {
      // Auth failures take precedence; a message of exactly FORBIDDEN_ERROR gets the
      // registration-specific text, and every other error gets a connectivity message built from
      // cloudReachable.
      if (e instanceof RestApi.AuthException) {
        getTask().sendAuthFailure(e);
      } else if ("FORBIDDEN_ERROR".equals(e.getMessage())) {
        String errorMessage = getRegisterErrorMessage();
        getTask().showFailure(errorMessage);
      } else {
        String errorMessage = getCloudErrorMessage(cloudReachable, "www.lanlatra.com");
        getTask().showFailure(errorMessage);
      }
    }
  }

  public static class CloudCheckStep extends SetupStep {
    @Override
    public void execute(OkHttpClient client, OkHttpClient shortHttpClient) throws RestApi.AuthException,
      RestApi.ApiException, InterruptedException {
      try {
        long timeStartedSetup = System.currentTimeMillis();
        getTask().waitForReconnect(client, timeStartedSetup);
      } catch (Exception e) {
        AddDeviceConnectTask task = (AddDeviceConnectTask) getTask();
        // Unpair before rethrowing so a device that never came online does not stay on the
        // account; the same exception is then rethrown unchanged.
        task.unpairIfNeverConnected(client);
        DebugLog.errorWithThrowable(AddDeviceConnectTask.class.getSimpleName(),
            "Error retrieving cloud info from server", e);
        throw e;
      }
    }

    @Override
    public String getDescription() {
      return "Checking your thermostat's cloud connection";
    }

    @Override
    public void handleError(Throwable e) {
      if (e instanceof RestApi.AuthException) {
        getTask().sendAuthFailure(e);
      } else {
        String errorMessage;
        ThermostatSetupFlow flow =
            (ThermostatSetupFlow) getTask().getConnectView().themeAttributes.getResourceReference();
        // The recovery instruction depends on the setup flow's model: GEO models are told to
        // restart AP mode, all others the Android connection mode.
        if (ThermostatSetupFlow.ThermostatModel.GEO == flow.getModel()) {
          errorMessage = "Unable to confirm your thermostat's cloud connection.\n\n"
              + "Please restart AP MODE and try again.";
        } else {
          errorMessage = "Unable to confirm your thermostat's cloud connection.\n\n"
              + "Please restart Android connection mode and try again.";
        }
        getTask().showFailure(errorMessage);
      }
    }
  }
}
