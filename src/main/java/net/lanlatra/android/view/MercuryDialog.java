/*
 * Shows one connection-error alert chosen from the launching intent's extras, and closes itself
 * once that alert is dismissed. showConnectionError reads the isLocal, msg, refresh and GET
 * extras, picks a dialog id from 201 to 211 and calls showDialog. onCreateDialog maps that id to a
 * title and message, and buildErrorDialog builds the alert after removing the one this activity
 * built before. The static lastErrorTime is shared by every instance: a refresh stamps it, and a
 * GET failure within five minutes of the stamp shows nothing. onRetainNonConfigurationInstance
 * hands Boolean.TRUE to onCreate so a configuration change does not show the error a second time.
 */
package net.lanlatra.android.view;

import RadioThermostat.com.R;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import app.support.DebugLog;

import com.flurry.android.FlurryAgent;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class MercuryDialog extends Activity {
	
	public static final String TAG = MercuryDialog.class.getSimpleName();
	
	/**
	 * Static, so shared by every instance, in milliseconds since the epoch. It starts at 0, so the
	 * first GET failure always passes the quiet-period check.
	 */
	public static Long lastErrorTime = 0L;
	/**
	 * Id of the alert this activity last built, or null when it owns none. buildErrorDialog uses
	 * it to remove the old alert, and showConnectionError uses null to decide whether to finish.
	 */
	public Integer dialogId = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// After a configuration change this returns the Boolean.TRUE from
		// onRetainNonConfigurationInstance, so the error is not shown again. On a first launch it
		// returns null and the error is shown.
		if (!(getLastNonConfigurationInstance() instanceof Boolean)) {
			showConnectionError(getIntent().getExtras());
		}
	}
	
	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// An error arriving while the activity is already running replaces the current alert with
		// one built from the new extras.
		showConnectionError(intent.getExtras());
	}
	
	@Override
	public Dialog onCreateDialog(int id) {
		// Odd ids (201, 203, 205, 207, 209) come from a GET failure outside the quiet period and
		// use the plain message. Even ids use the try-again variant. 207 and 208 share one text,
		// and 211 has no pair. Any other id goes to the superclass.
		switch (id) {
	    case 201: return buildErrorDialog(id, getString(R.string.TIMEOUT_ERROR_LOCAL_TITLE), getString(R.string.UNABLE_TO_CONNECT_LOCAL));
	    case 202: return buildErrorDialog(id, getString(R.string.TIMEOUT_ERROR_LOCAL_TITLE), getString(R.string.UNABLE_TO_CONNECT_LOCAL_TRY_AGAIN));
	    case 203: return buildErrorDialog(id, getString(R.string.CONNECTION_ERROR_LOCAL_TITLE), getString(R.string.UNABLE_TO_CONNECT_LOCAL));
	    case 204: return buildErrorDialog(id, getString(R.string.CONNECTION_ERROR_LOCAL_TITLE), getString(R.string.UNABLE_TO_CONNECT_LOCAL_TRY_AGAIN));
	    case 205: return buildErrorDialog(id, getString(R.string.TIMEOUT_ERROR_TITLE), getString(R.string.UNABLE_TO_CONNECT));
	    case 206: return buildErrorDialog(id, getString(R.string.TIMEOUT_ERROR_TITLE), getString(R.string.UNABLE_TO_CONNECT_TRY_AGAIN));
	    case 207:
	    case 208: return buildErrorDialog(id, getString(R.string.INTERNAL_SERVER_ERROR_TITLE), getString(R.string.INTERNAL_SERVER_ERROR));
	    case 209: return buildErrorDialog(id, getString(R.string.CONNECTION_ERROR_TITLE), getString(R.string.UNABLE_TO_CONNECT));
	    case 210: return buildErrorDialog(id, getString(R.string.CONNECTION_ERROR_TITLE), getString(R.string.UNABLE_TO_CONNECT_TRY_AGAIN));
	    case 211: return buildErrorDialog(id, getString(R.string.CONNECTION_ERROR_TITLE), getString(R.string.FORBIDDEN_ERROR));
	    }
		return super.onCreateDialog(id);
	}
	
	@Override
	public void finish() {
		// Clears the owned-dialog marker so that null again means no alert is up.
		dialogId = null;
		super.finish();
	}
	
	public final AlertDialog buildErrorDialog(int id, String title, String msg) {
		// Drops the previously built alert so that a newer error replaces it rather than stacking
		// on top of it.
		if (dialogId != null) removeDialog(dialogId);
		dialogId = id;
		// Both OK and cancel (the back key) finish the activity, so it lives only as long as its
		// alert.
		return new AlertDialog.Builder(this)
			.setTitle(title).setMessage(msg).setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					MercuryDialog.this.finish();
				}}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						MercuryDialog.this.finish();
					}}).create();
	}
	
    public final void showConnectionError(Bundle extras) {
    	// With no extras there is nothing to show, so the activity closes at once.
    	if (extras == null) {
	    	finish();
	    	return;
    	}
		// 1 when a GET failure is outside the five-minute quiet period
		int dialogId = 0;
		boolean isLocal = extras.getBoolean("isLocal", false);
		String errorCode = extras.getString("msg");
		boolean isRefresh = extras.getBoolean("refresh", false);
		boolean isGet = extras.getBoolean("GET", false);
		// A refresh only restamps the time without checking it. It still shows an alert, using an
		// even id because dialogId stays 0.
		if (isRefresh) {
			synchronized (lastErrorTime) {
				lastErrorTime = System.currentTimeMillis();
			}
		} else if (isGet) {
			synchronized (lastErrorTime) {
				DebugLog.debug(TAG, "last error alert on GET connection failure: " + new Date(lastErrorTime));
				// 300000 ms is five minutes. Example: stamped at 10:00:00, a GET failure at
				// 10:03:00 falls inside the window and returns; one at 10:06:00 passes, restamps
				// the time and sets dialogId to 1.
				if (lastErrorTime > System.currentTimeMillis() - 300000L) {
					// Finishes only when this instance has no alert up. An alert already showing
					// from an earlier intent is left on screen.
					if (this.dialogId == null) {
						finish();
					}
					return;
				}
				lastErrorTime = System.currentTimeMillis();
				dialogId = 1;
			}
		}
		// Example: a local "TIMEOUT_ERROR" from a GET outside the window gives 201; the same error
		// on a refresh gives 202.
		if (isLocal) {
			if ("TIMEOUT_ERROR".equals(errorCode)) {
				if (dialogId != 0) {
					dialogId = 201;
					showDialog(dialogId);
				} else {
					dialogId = 202;
					showDialog(dialogId);
				}
			} else {
				if (dialogId != 0) {
					dialogId = 203;
					showDialog(dialogId);
				} else {
					dialogId = 204;
					showDialog(dialogId);
				}
			}
		} else {
			if ("INTERNAL_SERVER_ERROR".equals(errorCode)) {
				if (dialogId != 0) {
					dialogId = 207;
					showDialog(dialogId);
				} else {
					dialogId = 208;
					showDialog(dialogId);
				}
			} else if ("TIMEOUT_ERROR".equals(errorCode)) {
				if (dialogId != 0) {
					dialogId = 205;
					showDialog(dialogId);
				} else {
					dialogId = 206;
					showDialog(dialogId);
				}
			} else if ("FORBIDDEN_ERROR".equals(errorCode)) {
				// A forbidden error always gets 211, whether or not the quiet period applies.
				dialogId = 211;
				showDialog(dialogId);
			} else {
				if (dialogId != 0) {
					dialogId = 209;
					showDialog(dialogId);
				} else {
					dialogId = 210;
					showDialog(dialogId);
				}
			}
		}
		// Logged after each alert shown, tagged only with whether the failure was local.
		Map<String,String> flurryParams = new HashMap<String,String>();
		flurryParams.put("local", Boolean.toString(isLocal));
		FlurryAgent.logEvent("Connection error dialog displayed", flurryParams);
    }
    
    @Override
    public Object onRetainNonConfigurationInstance() {
    	// Read back by onCreate after a configuration change.
    	return Boolean.TRUE;
    }
}
