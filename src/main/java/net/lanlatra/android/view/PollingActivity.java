/*
 * Base for screens that redraw on broadcasts. It routes the refresh action to the subclass's
 * refreshView and the auth-exception action to handleAuthException. While resumed it counts itself
 * in session.activeViewCount, and on each resume it redraws and asks PollingService to start if
 * idle.
 */
package net.lanlatra.android.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import app.support.DebugLog;

import net.lanlatra.android.services.PollingService;

/**
 * Base class for Activities that poll network services for data.
 *
 */
public abstract class PollingActivity extends BroadcastReceiverActivity {
	
	public static final String TAG = PollingActivity.class.getSimpleName();

	/**
	 * Called on each refresh broadcast and on every onResume.
	 */
	public abstract void refreshView();
	
	@Override
	public void initReceiver() {
		receiverRegistrar.setReceiver(new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if (action.equals("RadioThermostat.com.REFRESH_VIEW_BROADCAST_SIGNAL")) {
					refreshView();
				} else if (action.equals("RadioThermostat.com.AUTH_EXCEPTION_BROADCAST_SIGNAL")) {
					handleAuthException(intent);
				} 
			}});
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The receiver set in initReceiver only acts on these two actions, so both are added here.
		receiverRegistrar.addAction("RadioThermostat.com.REFRESH_VIEW_BROADCAST_SIGNAL");
		receiverRegistrar.addAction("RadioThermostat.com.AUTH_EXCEPTION_BROADCAST_SIGNAL");
	}

    @Override
    public void onPause() {
        super.onPause();
        if (session != null) {
        	DebugLog.debug(TAG, "onPause, decrementing counter: " + session.activeViewCount);
        	// Paired with the increment in onResume, so when a session exists at both points the
        	// counter tracks how many polling screens are resumed.
        	session.activeViewCount--;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (session != null) {
        	DebugLog.debug(TAG, "onResume, incrementing counter: " + session.activeViewCount);
        	session.activeViewCount++;
        }
		refreshView();
		PollingService.startIfIdle(this, true, true);
    }
}
