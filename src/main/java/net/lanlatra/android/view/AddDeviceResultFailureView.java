/*
 * Shows the result of a failed attempt to add a thermostat and lets the user retry or back out. It
 * reads the name, uuid, result text and two origin flags from the launching intent and shows the
 * name and result. Cancel goes back to the screen the flow began from: the location, thermostat or
 * profile screen. Try Again builds an intent for AddDeviceConnectView from the stored name and
 * uuid and hands it to finishWithResult instead of starting it here.
 */
package net.lanlatra.android.view;

import RadioThermostat.com.R;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class AddDeviceResultFailureView extends AddDeviceSearchingActivity {

    /**
     * Static accessors that the anonymous click listeners below use to read this activity's
     * fields.
     */
    public static boolean isFromLocationView(AddDeviceResultFailureView activity) { return activity.fromLocationView; }
    public static boolean isFromThermostatView(AddDeviceResultFailureView activity) { return activity.fromThermostatView; }
    public static String getName(AddDeviceResultFailureView activity) { return activity.name; }
    public static String getUuid(AddDeviceResultFailureView activity) { return activity.uuid; }

    public String name;
    public String uuid;
    public String result;
    public boolean fromThermostatView;
    public boolean fromLocationView;

    public TextView thermostatNameView;
    public TextView resultView;

    public Button secondaryButton;
    public Button primaryButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the superclass leaves session null, setup stops here and no layout is set.
        if(session == null) { return; }

        Bundle extras = getIntent().getExtras();

        // Without extras there is no name or result to show, so the activity closes with no
        // transition animation.
        if (extras == null) {
            finish();
            overridePendingTransition(0, 0);
            return;
        }

        name = extras.getString("name");
        uuid = extras.getString("uuid");
        result = extras.getString("result");
        // Both flags default to false, so a launch that sets neither sends Cancel to the profile
        // screen.
        fromThermostatView = extras.getBoolean("fromThermostatView", false);
        fromLocationView = extras.getBoolean("fromLocationView", false);

        setContentView(R.layout.add_device_result_failure_view);

        thermostatNameView = findViewById(R.id.thermostat_name);
        resultView = findViewById(R.id.result);
        primaryButton = findViewById(R.id.primary_btn);
        primaryButton.setText("Try Again");
        secondaryButton = findViewById(R.id.secondary_btn);
        secondaryButton.setText("Cancel");

        thermostatNameView.setText(name);
        resultView.setText(result);

        secondaryButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The location origin is checked first, so if both flags are true the location
                // screen is chosen.
                if (AddDeviceResultFailureView.isFromLocationView(AddDeviceResultFailureView.this)) {
                    Intent intent = new Intent(AddDeviceResultFailureView.this, LocationView.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivityForResultWithSlide(intent, 0);
                }
                else if (AddDeviceResultFailureView.isFromThermostatView(AddDeviceResultFailureView.this)) {
                    Intent intent = new Intent(AddDeviceResultFailureView.this, ThermostatView.class);
                    // SINGLE_TOP is added only for the thermostat screen, so an existing instance
                    // on top of the stack is reused rather than recreated.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivityForResultWithSlide(intent, 0);
                } else {
                    Intent intent = new Intent(AddDeviceResultFailureView.this, ProfileView.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivityForResultWithSlide(intent, 0);
                }
            }
        });

        primaryButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The retry sends an empty ip and forwards only fromThermostatView;
                // fromLocationView is not carried into the new attempt.
                Intent intent = new Intent(AddDeviceResultFailureView.this, AddDeviceConnectView.class);
                intent.putExtra("name", AddDeviceResultFailureView.getName(AddDeviceResultFailureView.this));
                intent.putExtra("ip", "");
                intent.putExtra("uuid", AddDeviceResultFailureView.getUuid(AddDeviceResultFailureView.this));
                intent.putExtra("fromThermostatView", AddDeviceResultFailureView.isFromThermostatView(AddDeviceResultFailureView.this));
                finishWithResult(intent);
            }
        });
    }
}
