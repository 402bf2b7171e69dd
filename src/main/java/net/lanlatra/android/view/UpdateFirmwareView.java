/*
 * Checks and installs firmware for the thermostat whose uuid arrives in the intent. On a fresh
 * start, onCreate runs a FirmwareCheckTask to fetch the target version and read the thermostat's
 * own version; after a configuration change it reattaches the task carried in SavedState instead.
 * The button starts a FirmwareUpdateTask, or closes the screen once updateDone is set. The tasks
 * reach the views through their activity field. onRetainNonConfigurationInstance detaches them and
 * packs the running task, the texts and updateDone into SavedState. onPause cancels them when the
 * screen is finishing.
 */
package net.lanlatra.android.view;

import RadioThermostat.com.R;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.support.DebugLog;
import app.firmware.FirmwareUpdater;
import app.firmware.HttpClients;
import app.setup.cloud.FirmwareTask;

import net.lanlatra.android.model.Thermostat;

public class UpdateFirmwareView extends AddDeviceActivity {
	@SuppressWarnings("hiding")
	public final static String TAG = UpdateFirmwareView.class.getSimpleName();
	
	public String uuid;
	public Thermostat thermostat;
	
	public TextView currentVersionText;
	public TextView updateVersionText;
	public ProgressBar currentVersionProgress;
	public ProgressBar updateVersionProgress;
	public ProgressBar updateProgress;
	
	public Button updateButton;
	
	public TextView currentStepText;
	
	public FirmwareCheckTask checkTask;
	public FirmwareUpdateTask updateTask;
	
	/**
	 * Turns the button into a close action. It is set after a successful update, or after a check
	 * that found no update to apply or could not decide.
	 */
	public boolean updateDone = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (session == null) {
			return;
		}

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            uuid = extras.getString("uuid");
        }
        
        // A missing uuid or an unknown thermostat closes the screen with no transition animation.
        if (uuid == null) {
        	this.finish();
        	this.overridePendingTransition(0, 0);
        	return;
        }
        
        thermostat = session.getThermostat(uuid);
        
        if (thermostat == null) {
        	this.finish();
        	this.overridePendingTransition(0, 0);
        	return;
        }
        
        setContentView(R.layout.update_firmware_view);
        
        currentVersionText = findViewById(R.id.current_version);
        updateVersionText = findViewById(R.id.update_version);
        currentVersionProgress = findViewById(R.id.progress_current_version);
        updateVersionProgress = findViewById(R.id.progress_update_version);
        updateProgress = findViewById(R.id.progress_update);
        currentStepText = findViewById(R.id.current_step);
        updateButton = findViewById(R.id.update_btn);
        
        updateButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (updateDone) {
					finish();
					return;
				}
				// Each press builds a new task. The parameters are user agent, name, token, base
				// URL and IP address, the same order the check task reads them by index.
				updateTask = new FirmwareUpdateTask(UpdateFirmwareView.this);
				updateTask.execute(app.getUserAgent(), 
						thermostat.getName(), session.authToken, 
						session.baseUrl, thermostat.getIpAddress());
			}
        });
        
        Object savedObject = this.getLastNonConfigurationInstance();
        // At most one task is carried over, and an update task is preferred. A running update
        // keeps its progress bar visible; a running check keeps the spinners in place of the
        // version texts; with neither, the button is shown. The step, the version texts and
        // updateDone are restored in every case.
        if (savedObject instanceof SavedState) {
        	SavedState state = (SavedState) savedObject;
        	if (state != null) {
        		if (SavedState.getUpdateTask(state) != null) {
        			updateTask = SavedState.getUpdateTask(state);
                	updateTask.attach(this);
                	updateProgress.setVisibility(View.VISIBLE);
        		} else if (SavedState.getCheckTask(state) != null) {
        			checkTask = SavedState.getCheckTask(state);
                	checkTask.attach(this);
                	
                	currentVersionText.setVisibility(View.GONE);
                	updateVersionText.setVisibility(View.GONE);
                	
                	currentVersionProgress.setVisibility(View.VISIBLE);
                	updateVersionProgress.setVisibility(View.VISIBLE);
        		} else {
        			updateButton.setVisibility(View.VISIBLE);
        		}
        		updateDone = SavedState.isUpdateDone(state);
        		currentStepText.setText(SavedState.getCurrentStep(state));
        		
        		currentVersionText.setText(SavedState.getCurrentVersion(state));
        		updateVersionText.setText(SavedState.getUpdateVersion(state));
        	}
        } else {
        	checkTask = new FirmwareCheckTask(UpdateFirmwareView.this);
			checkTask.execute(app.getUserAgent(), thermostat.getName(), 
					session.authToken, session.baseUrl, thermostat.getIpAddress());
        }
        
        // The label follows updateDone, which the restored state may have set.
        if (updateDone) {
        	updateButton.setText("Done");
        } else {
        	updateButton.setText("Update");
        }
	}
	
	@Override
	public void onPause() {
		// Only when the screen is really finishing are both tasks detached and cancelled. On a
		// configuration change they keep running and are handed to the next instance.
		if (this.isFinishing()) {
			if (updateTask != null) {
				updateTask.detach();
				updateTask.cancel(true);
			}
			
			if (checkTask != null) {
				checkTask.detach();
				checkTask.cancel(true);
			}
		}
		
		super.onPause();
	}
	
	/**
	 * Carries task references, view texts and updateDone from one instance to the next. The static
	 * accessors read and write the public fields; each setter returns the value it stored.
	 */
	public static class SavedState {
		public String currentStep;
		public String currentVersion;
		public String updateVersion;
		public FirmwareUpdateTask updateTask = null;
		public FirmwareCheckTask checkTask = null;
		public boolean updateDone;
		
		public static FirmwareUpdateTask getUpdateTask(SavedState state) {
			return state.updateTask;
		}
		public static FirmwareUpdateTask setUpdateTask(SavedState state, FirmwareUpdateTask value) {
			state.updateTask = value;
			return state.updateTask;
		}
		public static FirmwareCheckTask getCheckTask(SavedState state) {
			return state.checkTask;
		}
		public static FirmwareCheckTask setCheckTask(SavedState state, FirmwareCheckTask value) {
			state.checkTask = value;
			return state.checkTask;
		}
		
		public static boolean isUpdateDone(SavedState state) {
			return state.updateDone;
		}
		public static boolean setUpdateDone(SavedState state, boolean value) {
			state.updateDone = value;
			return state.updateDone;
		}
		
		public static String getCurrentStep(SavedState state) {
			return state.currentStep;
		}
		public static String setCurrentStep(SavedState state, String value) {
			state.currentStep = value;
			return state.currentStep;
		}
		
		public static String getCurrentVersion(SavedState state) {
			return state.currentVersion;
		}
		public static String setCurrentVersion(SavedState state, String value) {
			state.currentVersion = value;
			return state.currentVersion;
		}
		
		public static String getUpdateVersion(SavedState state) {
			return state.updateVersion;
		}
		public static String setUpdateVersion(SavedState state, String value) {
			state.updateVersion = value;
			return state.updateVersion;
		}
		
		
	}
	
	@Override
	public Object onRetainNonConfigurationInstance() {
		// Both tasks are detached before the state is built. Only a task that has not reached
		// FINISHED is kept, and an unfinished update task wins over an unfinished check task.
		SavedState state = new SavedState();
		if (updateTask != null) {
			updateTask.detach();
		}
		if (checkTask != null) {
			checkTask.detach();
		}
		
		if (updateTask != null && updateTask.getStatus() != AsyncTask.Status.FINISHED) {
	    	SavedState.setUpdateTask(state, updateTask);
	    	
		} else if (checkTask != null && checkTask.getStatus() != AsyncTask.Status.FINISHED) {
			SavedState.setCheckTask(state, checkTask);
		}
		
		SavedState.setUpdateDone(state, this.updateDone);
		// Texts are read back from the views, so whatever the tasks last displayed survives the
		// change.
		SavedState.setCurrentStep(state, this.currentStepText.getText().toString());
		
		SavedState.setCurrentVersion(state, this.currentVersionText.getText().toString());
		SavedState.setUpdateVersion(state, this.updateVersionText.getText().toString());
		
		return state;
	}

	
	/**
	 * Each UI callback first checks that activity is an UpdateFirmwareView. A detached task whose
	 * activity is null fails that instanceof check and skips the view updates.
	 */
	public static class FirmwareUpdateTask extends FirmwareTask {
		public FirmwareUpdateTask(BaseActivity activity) {
			super(activity);
		}

		@Override
		public void onPostExecute(Boolean result) {
			if (this.activity instanceof UpdateFirmwareView) {
				UpdateFirmwareView firmwareView = (UpdateFirmwareView) activity;
				// On success the shown current version is refreshed from the updater and
				// updateDone is set. On failure updateDone stays false, so the button can retry
				// the update.
				if (result.booleanValue()) {
					firmwareView.currentStepText.setText("Updated successfully.");
					firmwareView.currentVersionText.setText(updater.getCurrentVersion());
					
					firmwareView.currentVersionText.setVisibility(View.VISIBLE);
					firmwareView.updateButton.setText("Done");
					firmwareView.updateDone = true;
				} else {
					firmwareView.currentStepText.setText("Update failed.");
				}
				
				firmwareView.updateProgress.setVisibility(View.GONE);
				firmwareView.updateButton.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public void onPreExecute() {
			if (this.activity instanceof UpdateFirmwareView) {
				UpdateFirmwareView firmwareView = (UpdateFirmwareView) activity;
				firmwareView.updateButton.setVisibility(View.GONE);
				firmwareView.currentStepText.setText("Starting firmware update.");
				firmwareView.updateProgress.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public void onProgressUpdate(String... values) {
			if (this.activity instanceof UpdateFirmwareView) {
				UpdateFirmwareView firmwareView = (UpdateFirmwareView) activity;
				// Only the first progress value is shown as the step text.
				firmwareView.currentStepText.setText(values[0]);
			}
		}
	}
	
	public static class FirmwareCheckTask extends ActivityTask<String, Void, Boolean> {
		public FirmwareUpdater updater;
		
		public String ipAddress;

		public FirmwareCheckTask(UpdateFirmwareView activity) {
			this.activity = activity;
		}
		
		@Override
		public Boolean doInBackground(String... params) {
			// TRUE only when the target version was fetched and the thermostat was found. It does
			// not compare versions; onPostExecute combines it with updater.needsUpdate().
			Boolean needsUpdate = Boolean.FALSE;
			final String userAgent = params[0];
			final String thermostatName = params[1];
			final String apiToken = params[2];
			final String baseUrl = params[3];
			this.ipAddress = params[4];
			
			updater = new FirmwareUpdater(HttpClients.createClientWithUserAgent(userAgent), 
					activity.app, activity);
			
			// The updater receives an IP address only when one was passed.
			if (ipAddress != null) {
				updater.setIpAddress(ipAddress);
			}
			
    		DebugLog.debug(TAG, "Loading target version");
    		try {
    			updater.fetchTargetVersion(apiToken, baseUrl);
    			needsUpdate = Boolean.TRUE;
    		} catch (Exception ex) {
    			error = ex;
    			needsUpdate = Boolean.FALSE;
    		}

    		DebugLog.debug(TAG, "Loading local version");
    		// If the thermostat is not found, the method returns FALSE without refreshing its
    		// firmware info.
    		if (!updater.discoverThermostat(thermostatName)) {
    			return Boolean.FALSE;
    		}
    		
    		updater.refreshFirmwareInfo();
			return needsUpdate;
		}
		
		@Override
		public void onPostExecute(Boolean result) {
			if (this.activity instanceof UpdateFirmwareView) {
				UpdateFirmwareView firmwareView = (UpdateFirmwareView) activity;

	        	firmwareView.currentVersionProgress.setVisibility(View.GONE);
	        	final String currentVersion;
	        	// A null version from the updater is shown as "Unknown".
	        	if (updater.getCurrentVersion() == null) {
	        		currentVersion = "Unknown";
	        	} else {
	        		currentVersion = updater.getCurrentVersion();
	        	}
	        	firmwareView.currentVersionText.setText(currentVersion);
	        	firmwareView.currentVersionText.setVisibility(View.VISIBLE);
	        	
	        	firmwareView.updateVersionProgress.setVisibility(View.GONE);
	        	final String targetVersion;
	        	if (updater.getTargetVersion() == null) {
	        		targetVersion = "Unknown";
	        	} else {
	        		targetVersion = updater.getTargetVersion();
	        	}
	        	firmwareView.updateVersionText.setText(targetVersion);
	        	firmwareView.updateVersionText.setVisibility(View.VISIBLE);
	        	
	        	firmwareView.updateButton.setVisibility(View.VISIBLE);
	        	
	        	// An update is offered only when the updater reports one is needed and the check
	        	// succeeded; the button then keeps its "Update" label. If the check succeeded but
	        	// no update is needed, the screen says so and sets done. If the check failed, done
	        	// is set with no step message, so an update cannot be started from this screen.
	        	if (updater.needsUpdate() && result) {
	        		updater.logEvent("Firmware update needed");
	        	} else {
	        		if (result) {
	        			updater.logEvent("Firmware update not needed");
			        	firmwareView.currentStepText.setText("No update necessary.");
	        		} else {
	        			updater.logEvent("Firmware update state indeterminate, not allowing");
	        			
	        		}
		        	firmwareView.updateButton.setText("Done");
		        	firmwareView.updateDone = true;
	        	}
			}
		}
		
		@Override
		public void onPreExecute() {
			if (this.activity instanceof UpdateFirmwareView) {
				UpdateFirmwareView firmwareView = (UpdateFirmwareView) activity;
				firmwareView.currentVersionText.setVisibility(View.GONE);
	        	firmwareView.updateVersionText.setVisibility(View.GONE);
	        	firmwareView.currentVersionProgress.setVisibility(View.VISIBLE);
	        	firmwareView.updateVersionProgress.setVisibility(View.VISIBLE);
			}
			// The base class's onPreExecute runs after the spinners have replaced the version
			// texts.
			super.onPreExecute();
		}
		
	}
}
