package net.lanlatra.android.lux;

import android.os.Bundle;

import c.a.a.n.setup.ResourceReference;

import net.lanlatra.android.view.provisioning.CheckWifiConnectionActivity;

/**
 * Lux flavored version of the join wifi activity
 */
public class LuxJoinNetworkActivity extends CheckWifiConnectionActivity implements ResourceReference.SetupFlowCallback {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Reset before anything else so the network name is loaded again for this instance.
		ssidLoaded = false;
		// Only a fresh start starts the join; a recreated activity takes over the one running.
		if (savedInstanceState == null) {
			startJoin();
		} else {
			takeOverConnectTask(this);
		}
	}

	@Override
	public void replaceWifiName() {
		String joinTitle = "Thermostat connecting to: " + ssidName;
		joinedWifiNameText.setText(joinTitle);
		// Replaces the placeholder in whatever text the view holds now, so calling this twice
		// finds no placeholder the second time.
		String wifiLabelWithSsid = messageText.getText().toString().replace("<wifi_name>", ssidName);
		messageText.setText(wifiLabelWithSsid);
	}

	public final void startJoin(){
		startConnectTask(this);
	}

	@Override
	public void onSuccess() {
		waitForWifi();
	}

	@Override
	public void onFailure() {
		// The setup flow's result is handed back to the caller before this screen closes.
		finishWithResult(themeAttributes.getResourceReference().getConnectionErrorIntent());
		finish();
	}
}
