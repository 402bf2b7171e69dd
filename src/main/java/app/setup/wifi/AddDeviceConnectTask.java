package app.setup.wifi;

import d.OkHttpClient;

import java.util.Arrays;
import java.util.List;

import app.firmware.RestApi;
import app.support.DebugLog;
import app.views.setup.SetupSession;
import app.views.setup.SetupStep;

import net.lanlatra.android.MercuryApplication;
import net.lanlatra.android.model.Thermostat;
import net.lanlatra.android.view.AddDeviceConnectView;

/**
 * Registers a new thermostat to the account and confirms its cloud connection.
 */
public class AddDeviceConnectTask extends SetupSession {
  public String thermostatId;

  public AddDeviceConnectTask(AddDeviceConnectView view, MercuryApplication application,
      MercuryApplication.AppState appState) {
    super(view, application, appState);
  }

  @Override
  public void prepareClients(OkHttpClient current, OkHttpClient alternative) {
  }

  @Override
  public void onSuccess() {
    getView().finishWithSuccess();
  }

  @Override
  public void onFailure(String message) {
    getView().finishWithProvisioningFailure(message);
  }

  @Override
  public List<SetupStep> getSteps() {
    return Arrays.asList(new RegisterStep(), new CloudCheckStep());
  }

  @Override
  public String getThermostatId() {
    return thermostatId;
  }

  @Override
  public void register(OkHttpClient client) throws RestApi.AuthException, RestApi.ApiException {
    RestApi.registerLuxThermostat(thermostatId, getState().activeLocationId, getState().activeThermostatId, client);
  }

  private void configureCloud(OkHttpClient client) {
    // Unpair a thermostat that has never connected
    Thermostat registered = getState().getThermostat(getThermostatId());
    if (registered != null && registered.getLastConnected() == null) {
      try {
        RestApi.unpairGateway(getThermostatId(), getState().activeLocationId, getState().activeThermostatId, client);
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
    public boolean cloudReachable;

    @Override
    public void execute(OkHttpClient current, OkHttpClient alternative) {
      try {
        getSession().prepareRegistration(current);
        getSession().register(current);
      } catch (Exception e) {
        cloudReachable = getSession().isReachable("http://www.lanlatra.com");
        getSession().reportError(e);
      }
    }

    @Override
    public String getProgressMessage() {
      return "Registering thermostat to your account.";
    }

    @Override
    public void onError(Throwable e) {
      if (e instanceof RestApi.AuthException) {
        getSession().onAuthError(e);
      } else if ("FORBIDDEN_ERROR".equals(e.getMessage())) {
        String errorMessage = getForbiddenMessage();
        getSession().onFailure(errorMessage);
      } else {
        String errorMessage = getConnectionErrorMessage(cloudReachable, "www.lanlatra.com");
        getSession().onFailure(errorMessage);
      }
    }
  }

  public static class CloudCheckStep extends SetupStep {
    @Override
    public void execute(OkHttpClient current, OkHttpClient alternative) throws RestApi.AuthException,
      RestApi.ApiException, InterruptedException {
      try {
        long timeStartedSetup = System.currentTimeMillis();
        getSession().checkCloudConnection(current, timeStartedSetup);
      } catch (Exception e) {
        AddDeviceConnectTask task = (AddDeviceConnectTask) getSession();
        task.configureCloud(current);
        DebugLog.errorWithThrowable(AddDeviceConnectTask.class.getSimpleName(),
            "Error retrieving cloud info from server", e);
        throw e;
      }
    }

    @Override
    public String getProgressMessage() {
      return "Checking your thermostat's cloud connection";
    }

    @Override
    public void onError(Throwable e) {
      if (e instanceof RestApi.AuthException) {
        getSession().onAuthError(e);
      } else {
        String errorMessage;
        ThermostatSetupFlow flow =
            (ThermostatSetupFlow) getSession().getView().getController().getSetupState().getFlow();
        if (ThermostatSetupFlow.ThermostatModel.GEO == flow.getModel()) {
          errorMessage = "Unable to confirm your thermostat's cloud connection.\n\n"
              + "Please restart AP MODE and try again.";
        } else {
          errorMessage = "Unable to confirm your thermostat's cloud connection.\n\n"
              + "Please restart Android connection mode and try again.";
        }
        getSession().onFailure(errorMessage);
      }
    }
  }
}
