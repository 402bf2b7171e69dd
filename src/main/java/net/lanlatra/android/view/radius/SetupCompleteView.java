package net.lanlatra.android.view.radius;

import RadioThermostat.com.R;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.geofence.GeofenceManager;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import net.lanlatra.android.view.LocationView;

/**
 * Last radius setup screen: removes a duplicate device when one is given, starts geofencing the
 * chosen region and refreshes the settings. Done goes back to LocationView.
 */
public class SetupCompleteView extends AbstractRadiusView {
    public static final String TAG = SetupCompleteView.class.getSimpleName();

    public TextView messageView;
    public ProgressBar progressBar;
    public Button doneButton;

    public String locationId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        // Without extras there is no location to set up, and without a session no server call can
        // run. The screen closes with no animation.
        if ((extras == null) || (session == null)) {
            finish();
            overridePendingTransition(0, 0);
            return;
        }
        locationId = extras.getString("locationId");
        // getDouble gives 0.0 for a missing key, so absent coordinates or radius become 0.
        double latitude = extras.getDouble("latitude");
        double longitude = extras.getDouble("longitude");
        double radius = extras.getDouble("radius");
        String duplicateDeviceId = extras.getString("duplicateDeviceId");

        setContentView(R.layout.radius_setup_complete_view);

        messageView = findViewById(R.id.message);
        progressBar = findViewById(R.id.progress);

        doneButton = findViewById(R.id.primary_btn);
        doneButton.setText("Done");
        // Done stays disabled until showResult runs, so the user can't leave before geofencing has
        // succeeded or failed.
        doneButton.setEnabled(false);
        doneButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(SetupCompleteView.this, LocationView.class);
                // CLEAR_TOP with SINGLE_TOP returns to the LocationView already in the stack and
                // finishes the setup screens above it, instead of stacking a new one.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivityWithSlide(intent);
            }
        });

        // A null duplicate id, when the user chose to leave it registered, removes nothing.
        GeofenceManager.unregisterDevice(this, locationId, duplicateDeviceId);

        // With autoStart the success listener runs once this device is registered for the
        // location and the region is stored.
        GeofenceManager.startGeofencing(this, locationId, latitude, longitude, radius)
                .addSuccessListener(new OnSuccessListener<Void>() {
                    public void onSuccess(Void aVoid) {
                        FlurryAgent.logEvent("Radius setup completed");
                        // refresh all settings so the location shows this device
                        app.fetchAllSettings(true, true);
                        showResult(getString(R.string.radius_setup_complete_message));
                    }
                })
                .addFailureListener(new OnFailureListener() {
                    // A failure also enables Done, so the user is never left on this screen.
                    public void onFailure(Exception e) {
                        showResult(getString(R.string.radius_setup_failed_message));
                    }
                })
                .start();
    }

    /**
     * Listeners may run on a worker thread, so the views are updated on the main thread.
     */
    public final void showResult(final String message) {
        runOnUiThread(new Runnable() {
            public void run() {
                progressBar.setVisibility(View.INVISIBLE);
                messageView.setText(message);
                doneButton.setEnabled(true);
            }
        });
    }
}
