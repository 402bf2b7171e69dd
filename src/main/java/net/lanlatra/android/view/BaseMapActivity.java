/*
 * Map-based screens use this base activity to follow the app's sign-out protocol. In onCreate it
 * reads the session from the application and sends the user to authentication when no session
 * exists. It then builds a receiver registrar that listens for the auth-exception broadcast. The
 * registrar is registered in onResume and unregistered in onPause. Either a received auth
 * exception or a child's result code 591 finishes this screen with that same code, which passes
 * the sign-out to whoever started it.
 */
package net.lanlatra.android.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import net.lanlatra.android.MercuryApplication;

public class BaseMapActivity extends FragmentActivity {
    public static final String TAG = BaseMapActivity.class.getSimpleName();

    public BroadcastReceiverActivity.ReceiverRegistrar receiverRegistrar;
    public MercuryApplication.AppState session;
    public MercuryApplication app;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        BroadcastReceiverActivity.handleSignOutResult(this, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        BaseActivity.finishWithSlideOut(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        app = (MercuryApplication) getApplicationContext();
        app.fetchTargetFirmware();
        session = app.getAppState();
        if (session == null) {
            BroadcastReceiverActivity.launchAuthentication(this);
            // finish only schedules the end of the activity, so onCreate keeps running and still
            // builds the registrar that onPause and onResume dereference.
            super.finish();
        }

        receiverRegistrar = new BroadcastReceiverActivity.ReceiverRegistrar(this);
        // This string must match the one tested in onReceive below, or the broadcast is filtered
        // out before it arrives.
        receiverRegistrar.addAction("RadioThermostat.com.AUTH_EXCEPTION_BROADCAST_SIGNAL");
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // Only the auth-exception action is handled here.
                if (action.equals("RadioThermostat.com.AUTH_EXCEPTION_BROADCAST_SIGNAL")) {
                    BroadcastReceiverActivity.finishWithSignOut(BaseMapActivity.this, intent);
                }
            }
        };
        receiverRegistrar.setReceiver(receiver);
    }

    @Override
    public void onPause() {
        super.onPause();
        // unregister is paired with register in onResume, so the receivers are live only while the
        // screen is in the foreground.
        receiverRegistrar.unregister();
    }

    @Override
    public void onResume() {
        super.onResume();
        receiverRegistrar.register();
    }
}
