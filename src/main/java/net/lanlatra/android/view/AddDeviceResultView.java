/*
 * Shows the success screen after a thermostat is added or reconnected, then drives the follow-up
 * steps. A reconnect (fromThermostatView) shows only the reconnect message and a Done button. A
 * new device without a name is sent to RenameView, and onActivityResult then chains request codes
 * 6173, 6174 and 6175 through naming, schedule intro and an optional away setup before landing on
 * LocationView. A new device that already has a name offers Add Another, which starts the
 * inherited SearchTask, and Done returns to the thermostat or profile screen.
 */
package net.lanlatra.android.view;

import RadioThermostat.com.R;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.geofence.GeofenceManager;

import app.views.TextHighlighter;

import com.flurry.android.FlurryAgent;

import net.lanlatra.android.model.FeatureType;
import net.lanlatra.android.model.Location;
import net.lanlatra.android.model.Thermostat;
import net.lanlatra.android.view.radius.SetupView;
import net.lanlatra.android.view.schedule.ScheduleIntroView;

public class AddDeviceResultView extends AddDeviceSearchingActivity {

    /**
     * Static accessors used by the anonymous click listeners to read the uuid and origin flag.
     */
    public static String getUuid(AddDeviceResultView activity) { return activity.uuid; }
    public static boolean isFromThermostatView(AddDeviceResultView activity) { return activity.fromThermostatView; }

    public String name;
    public String uuid;
    public boolean fromThermostatView;

    public TextView thermostatNameView;
    public TextView resultView;

    public Button primaryButton;
    public Button secondaryButton;

    public LinearLayout divider;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each request code is one step of the post-add chain, and each step starts the next with
        // its own code, so the codes must stay distinct from those used by the superclass.
        switch(requestCode) {
            case 6173:
                // Only RESULT_OK from the rename screen moves on to the schedule intro; a
                // cancelled rename leaves the user on this screen.
                if(resultCode == RESULT_OK) {
                    // returning from naming view after a success.
                    Intent intent = new Intent(this, ScheduleIntroView.class);
                    intent.putExtra("uuid", uuid);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivityForResultWithSlide(intent, 6174);
                }
                break;

            case 6174:
                Thermostat thermostat = session.getThermostat(uuid);
                Location location = session.getLocation(thermostat.getLocationId());
                // The single & evaluates all four operands, including the stored-region lookup,
                // even when an earlier one is false. Example: awaybot enabled, the location has
                // AWAYBOT, this is the only thermostat and no region is stored, so setup is shown;
                // with two thermostats it goes straight to LocationView.
                boolean shouldShowSetup = themeAttributes.awaybotEnabled
                        & location.hasFeature(FeatureType.AWAYBOT)
                        & session.getThermostats().size() == 1
                        & !GeofenceManager.hasStoredRegion(AddDeviceResultView.this, location.getId());

                if(shouldShowSetup) {
                    Intent intent = new Intent(this, SetupView.class);
                    intent.putExtra("locationId", location.getId());
                    // SHOW_SKIP_PARAM is passed so the setup screen can be left without finishing
                    // it.
                    intent.putExtra("SHOW_SKIP_PARAM", true);
                    startActivityForResultWithSlide(intent, 6175);
                } else {
                    Intent intent = new Intent(this, LocationView.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivityWithSlide(intent);
                }
                break;

            case 6175:
                // Whatever result the setup screen returns, the flow ends on the location screen.
                Intent intent = new Intent(this, LocationView.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivityWithSlide(intent);
                break;

            default:
                // Request codes outside this chain go to the superclass.
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(session == null) { return; }

        Bundle extras = getIntent().getExtras();

        if (extras == null) {
            finish();
            overridePendingTransition(0, 0);
            return;
        }

        name = extras.getString("name");
        uuid = extras.getString("uuid");
        fromThermostatView = extras.getBoolean("fromThermostatView", false);

        setContentView(R.layout.add_device_result_view);

        thermostatNameView = findViewById(R.id.thermostat_name);
        resultView = findViewById(R.id.result);
        primaryButton = findViewById(R.id.primary_btn);
        primaryButton.setText("Done");
        divider = findViewById(R.id.divider);
        secondaryButton = findViewById(R.id.secondary_btn);

        thermostatNameView.setText(name);

        // The reconnect path hides the secondary button and divider, so Done is the only action.
        if(fromThermostatView) {
            resultView.setText(getResources().getString(R.string.add_device_reconnect_success_message));
            secondaryButton.setVisibility(View.GONE);
            divider.setVisibility(View.GONE);
        } else {
            resultView.setText(getResources().getString(R.string.add_device_connect_success_message));

            // A missing or empty name marks a new, unnamed device; Done and the divider are hidden
            // so naming is the only way forward.
            if(name == null || name.length() == 0) {
                thermostatNameView.setText("Thermostat Online");
                // The prompt is appended to the success message first, and the same phrase is then
                // passed to TextHighlighter to make it bold.
                resultView.setText(resultView.getText() + "\n\nNext, assign your thermostat a nickname:");
                TextHighlighter.highlight(new StyleSpan(Typeface.BOLD), resultView, "Next, assign your thermostat a nickname:");
                secondaryButton.setText("Name Thermostat");
                secondaryButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        FlurryAgent.logEvent("Button pressed: Name Thermostat");
                        Intent intent = new Intent(AddDeviceResultView.this, RenameView.class);
                        intent.putExtra("uuid", AddDeviceResultView.getUuid(AddDeviceResultView.this));
                        // Code 6173 ties the rename result to the first step in onActivityResult.
                        startActivityForResultWithSlide(intent, 6173);
                    }
                });
                primaryButton.setVisibility(View.GONE);
                divider.setVisibility(View.GONE);
            }
            else {
                secondaryButton.setText("Add Another");
                secondaryButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // Each tap creates a new SearchTask, whose constructor shows the progress
                        // dialog; the outcome is handled by the superclass.
                        searchTask = new SearchTask(AddDeviceResultView.this, app);
                        searchTask.execute();
                    }
                });
            }
        }

        // This listener is attached on every path, including the unnamed-device path where the
        // button is hidden.
        primaryButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Done goes back to the thermostat screen for a reconnect and to the profile
                // screen otherwise.
                if (AddDeviceResultView.isFromThermostatView(AddDeviceResultView.this)) {
                    Intent intent = new Intent(AddDeviceResultView.this, ThermostatView.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivityForResultWithSlide(intent, 0);
                } else {
                    Intent intent = new Intent(AddDeviceResultView.this, ProfileView.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivityForResultWithSlide(intent, 0);
                }
            }
        });
    }

}
