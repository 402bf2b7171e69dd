/*
 * Settings screen for one location's geofence. onCreate reads the location ID and wires four rows
 * to the devices, address, distance and help screens. Each onResume syncs the toggle with whether
 * a stored region exists, enables the rows to match, and shows the last entry and exit times. The
 * toggle disables itself and shows progress while a request runs. Turning it on re-enables
 * geofencing, going to reenableMonitoring on success or restartSetup on failure. Turning it off
 * disables geofencing and locks the rows. servicesReady gates the location and radius rows.
 */
package net.lanlatra.android.view.radius;

import RadioThermostat.com.R;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import app.support.DebugLog;
import app.geofence.GeofenceManager;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import net.lanlatra.android.geofence.LocationStats;
import net.lanlatra.android.model.GeofenceDevice;
import net.lanlatra.android.model.Location;

public class RadiusSettingsView extends AbstractRadiusSetupView {
    public static final String TAG = RadiusSettingsView.class.getSimpleName();

    public RelativeLayout devicesLayout;
    public RelativeLayout locationLayout;
    public RelativeLayout radiusLayout;
    public RelativeLayout helpLayout;
    public TextView lastEnteredView;
    public TextView lastExitedView;
    public ProgressBar progressBar;
    public ToggleButton radiusToggle;

    /**
     * The pattern gives a two-digit month and day, a four-digit year, then 12-hour time with an
     * AM/PM marker; Locale.US fixes the marker text.
     */
    public SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy h:mm a", Locale.US);
    /**
     * Starts true and is changed through setServicesReady. It is combined with region state
     * whenever the location and radius rows are enabled.
     */
    public boolean servicesReady = true;
    public String locationId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            locationId = extras.getString("locationId");
        }
        setContentView(R.layout.radius_settings_view);

        lastEnteredView = findViewById(R.id.radius_last_entered);
        lastExitedView = findViewById(R.id.radius_last_exited);
        radiusToggle = findViewById(R.id.radius_toggle);
        progressBar = findViewById(R.id.progress);

        devicesLayout = findViewById(R.id.radius_devices);
        devicesLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(RadiusSettingsView.this, DevicesView.class);
                intent.putExtra("locationId", locationId);
                startActivityForResult(intent, 0);
                overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
            }
        });

        locationLayout = findViewById(R.id.radius_location);
        locationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(RadiusSettingsView.this, LocationSetupView.class);
                intent.putExtra("locationId", locationId);
                startActivityForResult(intent, 0);
                overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
            }
        });

        radiusLayout = findViewById(R.id.radius_radius);
        radiusLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(RadiusSettingsView.this, DistanceSetupView.class);
                intent.putExtra("locationId", locationId);
                startActivityForResult(intent, 0);
                overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
            }
        });

        helpLayout = findViewById(R.id.radius_help);
        helpLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No locationId is passed to the help screen; HelpView reads only the session.
                Intent intent = new Intent(RadiusSettingsView.this, HelpView.class);
                startActivityForResult(intent, 0);
                overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        radiusToggle.setOnCheckedChangeListener(null); // quell listener while we set its value

        // This is recomputed on every resume, so returning from a setup or address screen
        // refreshes the toggle and rows.
        boolean radiusEnabled = GeofenceManager.hasStoredRegion(this, locationId);
        radiusToggle.setChecked(radiusEnabled);
        // Location and radius editing need both a stored region and passed location checks.
        locationLayout.setEnabled(radiusEnabled && servicesReady);
        radiusLayout.setEnabled(radiusEnabled && servicesReady);
        radiusToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, boolean isChecked) {
                // The toggle stays disabled while the request runs, which blocks a second tap. It
                // is turned back on by reenableMonitoring or by the disable callback; on the
                // failure path it stays off and restartSetup opens SetupView.
                buttonView.setEnabled(false);
                progressBar.setVisibility(View.VISIBLE);

                // Checked turns the disabled region on again; unchecked sets it aside.
                if (isChecked) {
                    GeofenceManager.GeofenceRequest reenableRequest =
                            GeofenceManager.reenableGeofencing(buttonView.getContext(), locationId);

                    reenableRequest.addSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {
                            reenableMonitoring();
                        }
                    });

                    reenableRequest.addFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            restartSetup();
                        }
                    });

                    // The listeners are attached before start() sends the request.
                    reenableRequest.start();
                } else {
                    GeofenceManager.disableGeofencing(buttonView.getContext(), locationId,
                            new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(Task<Void> task) {
                            buttonView.setEnabled(true);
                            progressBar.setVisibility(View.INVISIBLE);
                        }
                    });
                    // The rows are locked at once, before the disable request completes.
                    devicesLayout.setEnabled(false);
                    locationLayout.setEnabled(false);
                    radiusLayout.setEnabled(false);

                    FlurryAgent.logEvent("Button pressed: Radius Off");
                }
            }
        });

        // The toggle listener is installed before this check, so a missing location finishes the
        // activity with the listener already in place.
        Location location = session.getLocation(locationId);
        if (location == null) {
            DebugLog.warn(TAG, "location null, finishing activity");
            finish();
            overridePendingTransition(0, 0);
            return;
        }

        // The devices row needs both an enabled region and the location's current geofence device
        // to be present in its device map; a null map counts as no device.
        GeofenceDevice device = location.getGeofenceDevices() == null ? null :
                location.getGeofenceDevices().get(location.getGeofenceDeviceId());
        if (device == null) {
            devicesLayout.setEnabled(false);
        } else {
            devicesLayout.setEnabled(radiusEnabled);
        }

        // Stats are looked up by location ID. A missing entry leaves that view's text unchanged,
        // either the layout's default or an earlier value.
        LocationStats locationStats = app.getPreferences().getLocationStats();

        Date lastEntered = locationStats.getLastEnter().get(locationId);
        if (lastEntered != null) {
            lastEnteredView.setText(dateFormat.format(lastEntered));
        }

        Date lastExited = locationStats.getLastExit().get(locationId);
        if (lastExited != null) {
            lastExitedView.setText(dateFormat.format(lastExited));
        }
    }

    @Override
    public void setServicesReady(boolean ready) { servicesReady = ready; }

    public final void restartSetup() {
        DebugLog.debug(TAG, "failed to re-enable disabled region for: " + locationId);
        DebugLog.debug(TAG, "Restarting Radius setup");

        Intent intent = new Intent(this, SetupView.class);
        // With FLAG_ACTIVITY_CLEAR_TOP, if a SetupView is already in the task, the activities
        // above it are finished and it is brought forward instead of stacking a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("locationId", locationId);
        startActivityForResult(intent, 0);
        overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
    }

    /**
     * Runs after a successful re-enable. Unlike onResume, it enables the devices row without
     * looking for a geofence device, and the next onResume recomputes that row.
     */
    public final void reenableMonitoring() {
        // Make UI updates on the main thread
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // re-enable the button since we toggled it off to guard re-enter/double tap
                DebugLog.debug(TAG, "Re-enabled region monitoring for location: " + locationId);

                radiusToggle.setEnabled(true);
                progressBar.setVisibility(View.INVISIBLE);
                devicesLayout.setEnabled(true);
                locationLayout.setEnabled(servicesReady);
                radiusLayout.setEnabled(servicesReady);

                FlurryAgent.logEvent("Button pressed: Radius On");
            }
        });
    }
}
