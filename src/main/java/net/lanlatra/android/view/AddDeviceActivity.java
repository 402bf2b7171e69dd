/*
 * Base for the add-device screens. It registers for the auth-exception broadcast, picks a setup
 * theme from the flow's thermostat model, and binds the shared header and cancel button in
 * onStart. Results travel along a chain of screens using RESULT_FIRST_USER and request code 2530.
 * The flow's connect-task callback survives recreation: startConnectTask creates it,
 * onRetainNonConfigurationInstance hands it on, takeOverConnectTask reattaches it, and onDestroy
 * detaches the dying screen.
 */
package net.lanlatra.android.view;

import RadioThermostat.com.R;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import app.setup.wifi.ThermostatSetupFlow;
import c.a.a.n.setup.ResourceReference;

public abstract class AddDeviceActivity extends BroadcastReceiverActivity {
	public static final String tag = AddDeviceActivity.class.getSimpleName();

	public View cancelButton;
	public TextView headerView;
	/** The callback of the flow's connect task this screen started, kept across recreation. */
	public FlowCallback flowCallback;
	
    @Override
    public void initReceiver() {
    	receiverRegistrar.setReceiver(new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				// Only the auth-exception action is handled; onCreate adds the same action string
				// to receiverRegistrar.
				if (intent.getAction().equals("RadioThermostat.com.AUTH_EXCEPTION_BROADCAST_SIGNAL")) {
					handleAuthException(intent);
				}
			}
		});
    }

    @Override
    public void prepareIntent(Intent result) {
        String title = getTitleExtra();
        if (title != null) {
            result.putExtra("title", title);
        }
    }

    /**
     * Returns null when the intent has no extras or no title; subclasses may override this to
     * supply a default.
     */
    public String getTitleExtra() {
        Bundle extras = this.getIntent().getExtras();
        return extras != null ? extras.getString("title") : null;
    }
    
    public void finishWithLocation() {
        this.setResult(RESULT_OK);
        Intent result = new Intent(this, LocationView.class);
        // CLEAR_TOP removes any screens above an existing LocationView, so cancelling lands back
        // on it.
        result.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivityAndFinish(result);
	}

    /**
     * Inside a result chain, the intent goes back to the caller to launch; otherwise this screen
     * starts it itself. In both cases this screen then finishes.
     */
    public void finishWithResult(Intent result) {
        if (getCallingActivity() != null) {
            // RESULT_FIRST_USER is picked up by onActivityResult, which launches the intent
            // with request code 2530.
            setResult(RESULT_FIRST_USER, result);
        } else {
            startActivityWithSlide(result);
        }
        finish();
    }

    public final String getThemeName() {
    	try {
            PackageManager pm = getPackageManager();
            PackageInfo info = pm.getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);
            int themeId = info.applicationInfo.theme;
            String themeName = getResources().getResourceEntryName(themeId);
            // Strips the model suffix to get the base theme name; for example, an entry named
            // X_KONO becomes X, and onCreate appends whichever suffix it needs.
            themeName = themeName.replace("_KONO", "");
            return themeName;
        } catch (PackageManager.NameNotFoundException e) {
    	    return null;
        }
    }
    
    /**
     * Returns -1 only when the lookup throws.
     */
    public final int getStyleId(String name) {
    	try {
			return getResources().getIdentifier(name, "style", getPackageName()); 
		} catch (Exception e) {
			return -1;
		}
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        receiverRegistrar.addAction("RadioThermostat.com.AUTH_EXCEPTION_BROADCAST_SIGNAL");
        
        // The theme switches only for a ThermostatSetupFlow; other flows keep the current theme.
        if (themeAttributes.getResourceReference() instanceof ThermostatSetupFlow) {
        	ThermostatSetupFlow thermostatFlow = (ThermostatSetupFlow) themeAttributes.getResourceReference();
        	String themeName = getThemeName();
        	if (thermostatFlow.getModel() == ThermostatSetupFlow.ThermostatModel.KONO) {
				// The style name is the base theme plus the model suffix, and the model's
				// provisioning style is then laid over it with force set to true.
				setTheme(getStyleId(themeName+"_KONO"));
				getTheme().applyStyle(R.style.LuxKonoProvisioning, true);
			} else if (thermostatFlow.getModel() == ThermostatSetupFlow.ThermostatModel.CS1) {
				setTheme(getStyleId(themeName+"_CS1"));
				getTheme().applyStyle(R.style.LuxCs1Provisioning, true);
			} else {
				setTheme(getStyleId(themeName));
				getTheme().applyStyle(R.style.LuxGeoProvisioning, true);
			}
        }
        
    }
    
    
    @Override
    public void onStart() {
        super.onStart();
        bindHeader();
    }
    
    
    /**
     * Runs on every onStart, after the subclass has set its layout, and either view may be absent,
     * hence the null checks.
     */
    public final void bindHeader() {
		headerView = findViewById(R.id.header);
		cancelButton = findViewById(R.id.header_cancel);
		
		String headerText = getTitleExtra();
		if (headerView != null && headerText != null) {
			headerView.setText(headerText);
		}
		
		// Cancel always leaves the flow for LocationView rather than going back one screen.
		if (cancelButton != null) {
			cancelButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					finishWithLocation();
				}
			});
		}
	}  
    
    
    @Override
    public void onBackPressed() {
    	// Back is ignored on a screen that shows a cancel button and was not started for a result;
    	// there the user leaves through cancel.
    	if (cancelButton == null || getCallingActivity() != null) {
    		super.onBackPressed();
    	}
    }

    /**
     * Hands a setup flow's result to the screen showing now: a screen recreated while the flow
     * runs takes it over, and one destroyed for good no longer gets it. A result that came before
     * the takeover is handed on again.
     */
    public static class FlowCallback implements ResourceReference.SetupFlowCallback {
        public ResourceReference.SetupFlowCallback screen;
        /**
         * Null until the task reports, then true or false, and kept so that a later attach can
         * deliver it.
         */
        public Boolean succeeded;

        public FlowCallback(ResourceReference.SetupFlowCallback screen) {
            this.screen = screen;
        }

        /**
         * Passing null, as onDestroy does, stops delivery while keeping any stored result.
         */
        public final void attach(ResourceReference.SetupFlowCallback screen) {
            this.screen = screen;
            deliver();
        }

        @Override
        public void onSuccess() {
            succeeded = true;
            deliver();
        }

        @Override
        public void onFailure() {
            succeeded = false;
            deliver();
        }

        public final void deliver() {
            // Nothing is delivered without a screen or before a result; each attach that finds a
            // stored result calls the screen again.
            if (screen != null && succeeded != null) {
                if (succeeded) {
                    screen.onSuccess();
                } else {
                    screen.onFailure();
                }
            }
        }
    }

    /** Starts the flow's connect task, its result going to screen. */
    public final void startConnectTask(ResourceReference.SetupFlowCallback screen) {
        // The wrapper, not screen, is handed to the flow, so the result can be redirected to a
        // later instance.
        flowCallback = new FlowCallback(screen);
        themeAttributes.getResourceReference().startConnectTask(flowCallback);
    }

    /** A recreated screen takes over the connect task its former instance started. */
    public final void takeOverConnectTask(ResourceReference.SetupFlowCallback screen) {
        // Null when nothing was retained, as on a first launch, and flowCallback then stays null.
        flowCallback = (FlowCallback) getLastNonConfigurationInstance();
        if (flowCallback != null) {
            flowCallback.attach(screen);
        }
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Hands the callback to the next instance, where takeOverConnectTask reads it back.
        return flowCallback;
    }

    @Override
    public void onDestroy() {
        // Detaches this screen, so a result arriving after destruction is held rather than
        // delivered to it.
        if (flowCallback != null) {
            flowCallback.attach(null);
        }
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent result) {
        // RESULT_FIRST_USER from a child forwards its intent one step further. Request code 2530 marks
        // that forwarded step, and its RESULT_OK finishes this screen as well.
        if (resultCode == RESULT_FIRST_USER) {
            startActivityForResultWithSlide(result, 2530);
        } else if (resultCode == RESULT_OK) {
            // RESULT_OK for any other request code is ignored, and super is not called for it.
            if (requestCode == 2530) {
                setResult(RESULT_OK);
                finish();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, result);
        }
    }

}
