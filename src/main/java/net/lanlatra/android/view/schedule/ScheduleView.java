package net.lanlatra.android.view.schedule;

import RadioThermostat.com.R;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import net.lanlatra.android.view.BroadcastReceiverActivity;

/**
 * Base for the schedule screens: reacts to the auth-exception broadcast and sets up a cancel
 * button that unwinds the whole chain of schedule screens.
 */
public abstract class ScheduleView extends BroadcastReceiverActivity {

	public Button cancelButton;
	public boolean cancelBound=false;
	public boolean cancelled = false;

	@Override
	public void initReceiver() {
        receiverRegistrar.setReceiver(new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // The action is registered in onCreate, so only that broadcast is expected here.
                if (intent.getAction().equals(
                        "RadioThermostat.com.AUTH_EXCEPTION_BROADCAST_SIGNAL")) {
                	handleAuthException(intent);
                }
            }
        });
	}
	/**
	 * Binds the cancel button; subclasses extend this to set up the rest of the screen and return
	 * false when they finish instead. Expects the current layout to contain R.id.cancel_btn;
	 * without it the listener call fails.
	 */
	public boolean setupScreen() {
		cancelButton = findViewById(R.id.cancel_btn);
		cancelButton.setOnClickListener(new View.OnClickListener() {

			/* (non-Javadoc)
			 * @see android.view.View.OnClickListener#onClick(android.view.View)
			 */
			@Override
			public void onClick(View v) {
				// The flag makes a repeated tap a no-op, so the result is set and finish is called
				// only once.
				if(!cancelled) {
					cancelled = true;
					// Drops the schedule being edited so nothing half-built survives the cancel.
					session.schedule = null;
					// 8235 is the cancel code that every ScheduleView passes back up in
					// onActivityResult.
					setResult(8235, null);
					finish();
					overridePendingTransition(0, R.anim.slide_down);
				}
			}

		});
		return true;
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// a cancel further down closes every schedule screen on the way back
		if(resultCode==8235) {
			setResult(8235, data);
			finish();
			overridePendingTransition(0, R.anim.slide_down);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        receiverRegistrar.addAction("RadioThermostat.com.AUTH_EXCEPTION_BROADCAST_SIGNAL");
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	public void onResume() {
		super.onResume();
		// onResume runs on every return to the screen, so the flag keeps the button from being
		// bound more than once.
		if(!cancelBound) {
			cancelBound = true;
			setupScreen();
		}
	}
}
