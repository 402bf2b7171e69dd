/*
 * Holds the shared state and navigation of a thermostat Wi-Fi setup flow: the chosen network and
 * location id, plus intents that move the user between the provisioning screens. create picks a
 * concrete flow from an OEM string, and subclasses supply the scanner, the setup session, the
 * firmware task and device-specific intents. getNextIntent decides the screen after each step from
 * the network's security and the number of locations in the app state, and may set locationId on
 * the way.
 */
package c.a.a.n.setup;

import android.content.Intent;
import android.os.Build;

import app.adddevice.AddDeviceAction;
import app.firmware.WifiScanner;
import app.setup.cloud.FirmwareSetupFlow;

import net.lanlatra.android.MercuryApplication;
import net.lanlatra.android.model.WifiNetwork;
import net.lanlatra.android.view.AddDeviceConnectView;
import net.lanlatra.android.view.provisioning.CheckWifiConnectionActivity;
import net.lanlatra.android.view.provisioning.ConnectionErrorActivity;
import net.lanlatra.android.view.provisioning.JoinNetworkActivity;
import net.lanlatra.android.view.provisioning.SelectLocationActivity;
import net.lanlatra.android.view.provisioning.SelectWifiActivity;
import net.lanlatra.android.view.provisioning.WifiNetworkConfigurationActivity;

public abstract class ResourceReference
{
    public final MercuryApplication application;

    public String locationId;
    public WifiNetwork network;

    public ResourceReference(MercuryApplication application)
    {
        this.application = application;
    }

    public static ResourceReference create(String oem, MercuryApplication app)
    {
        // Matching ignores case; "rtcoa" gives FirmwareSetupFlow, "txu" gives AddDeviceAction, and
        // any other value, including null, gives null.
        if ("rtcoa".equalsIgnoreCase(oem))
        {
            return new FirmwareSetupFlow(app);
        }
        else if ("txu".equalsIgnoreCase(oem))
        {
            return new AddDeviceAction(app);
        }
        else
        {
            return null;
        }
    }

    public abstract WifiScanner createWifiScanner();

    public abstract SetupSession createSession(AddDeviceConnectView view, MercuryApplication app,
                                            MercuryApplication.AppState appState, String ip, String uuid);

    public abstract SetupTask createFirmwareTask(AddDeviceConnectView view, boolean fromThermostatView);

    public Intent getWifiConfigIntent()
    {
        return new Intent(application, WifiNetworkConfigurationActivity.class);
    }

    public enum ProvisioningStep
    {
        SELECT_NETWORK, CONFIGURE_NETWORK, SELECT_LOCATION
    }

    public Intent getConnectionErrorIntent()
    {
        Intent i = new Intent(this.application, ConnectionErrorActivity.class);
        // CLEAR_TOP with SINGLE_TOP brings an existing error screen to the front and drops screens
        // above it instead of stacking a new one.
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return i;
    }

    public Intent getJoinNetworkIntent()
    {
        return new Intent(application, JoinNetworkActivity.class);
    }

    public Intent getSelectWifiIntent()
    {
        Intent intent = new Intent(application, SelectWifiActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return intent;
    }

    public Intent getNextIntent(ProvisioningStep previous)
    {
        // Example: after SELECT_NETWORK on an open network with one location, the password check
        // fails, control falls into CONFIGURE_NETWORK, locationId is set to that location and the
        // join screen follows. With no locations locationId is left as it was; SELECT_LOCATION
        // goes straight to the join screen.
        switch (previous)
        {
            case SELECT_NETWORK:
                // Needs setNetwork to have been called first.
                if (getNetwork().getSecurityType().isPasswordRequired())
                {
                    return getWifiConfigIntent();
                }
                // falls through
            case CONFIGURE_NETWORK:
                if (application.getAppState().getLocations().size() > 1)
                {
                    // Prompt to choose location
                    return getSelectLocationIntent();
                }
                else if (application.getAppState().getLocations().size() == 1)
                {
                    // Set default location id
                    setLocationId(application.getAppState().getLocations().get(0).getId());
                }
        }

        return getJoinNetworkIntent();
    }

    public Intent getConnectedIntent()
    {
        // Once the thermostat has joined, wait for the phone to be back on that network.
        Intent intent = new Intent(application, CheckWifiConnectionActivity.class);
        // The target SSID travels under the ssid_name extra.
        intent.putExtra("ssid_name", getNetwork().getSSID());
        return intent;
    }

    public Intent getSelectLocationIntent()
    {
        return new Intent(application, SelectLocationActivity.class);
    }

    public String getLocationId()
    {
        return locationId;
    }

    public WifiNetwork getNetwork()
    {
        return network;
    }

    public abstract boolean isThermostatNetwork();

    public boolean isOnNetwork(String ssid)
    {
        // The phone's SSID must equal ssid exactly; on an emulator this always returns true.
        String currentSsid = WifiScanner.getSsid(application);
        return (currentSsid != null && ssid.equals(currentSsid)) || isEmulator();
    }

    public boolean isEmulator()
    {
        // Treats the build as an emulator when brand starts with generic and device with vbox, or
        // when both product and model contain sdk.
        return (Build.BRAND.toLowerCase().startsWith("generic")
                && Build.DEVICE.toLowerCase().startsWith("vbox"))
                || (Build.PRODUCT.toLowerCase().contains("sdk")
                && Build.MODEL.toLowerCase().contains("sdk"));
    }

    public void setLocationId(String locationId)
    {
        this.locationId = locationId;
    }

    public abstract String getSsidPrefix();

    public abstract String getUuid();

    public abstract Intent getAddDeviceIntent();

    public abstract Intent getConfirmApIntent();

    public void setNetwork(WifiNetwork network)
    {
        this.network = network;
    }

    public abstract void startConnectTask(SetupFlowCallback listener);

    public static interface SetupFlowCallback
    {
        public void onSuccess();

        public void onFailure();
    }
}
