/*
 * Base for the radius screens: it turns the auth-exception broadcast into a handleAuthException
 * call and opens the system location source settings, as the Settings buttons of setup dialogs 886
 * and 887 do.
 */
package net.lanlatra.android.view.radius;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import net.lanlatra.android.view.BroadcastReceiverActivity;

public abstract class AbstractRadiusView extends BroadcastReceiverActivity {
    @Override
    public void initReceiver() {
        receiverRegistrar.addAction("RadioThermostat.com.AUTH_EXCEPTION_BROADCAST_SIGNAL");
        receiverRegistrar.setReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only this one action is registered, but the action is checked again before
                // handling.
                if (intent.getAction().equals("RadioThermostat.com.AUTH_EXCEPTION_BROADCAST_SIGNAL")) {
                    handleAuthException(intent);
                }
            }
        });
    }

    public void openLocationSettings() {
        Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        startActivity(intent);
    }
}
