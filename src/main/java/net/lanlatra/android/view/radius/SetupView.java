/*
 * Reads the location id and skip flag from the launch extras, then wires Continue and Skip.
 * Continue first needs the location permission, then calls checkLocationServices, which reports
 * through setServicesReady into servicesReady. That field is read right after the call, so the
 * result has to be recorded before checkLocationServices returns.
 */
package net.lanlatra.android.view.radius;

import RadioThermostat.com.R;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import app.webview.LocationPermissions;

import com.flurry.android.FlurryAgent;

/**
 * First radius setup screen: explains radius, runs the location checks on Continue and goes on
 * to LocationSetupView. Skip is offered only when the caller set SHOW_SKIP_PARAM.
 */
public class SetupView extends AbstractRadiusSetupView {
    public static final String TAG = SetupView.class.getSimpleName();

    public Button continueButton;
    public Button skipButton;
    public LinearLayout divider;

    public String locationId;
    public boolean showSkip;

    /**
     * Left on by checkLocationServices only when every check passed.
     */
    public boolean servicesReady;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without a session the screen returns before any layout or listener is set up.
        if (session == null) {
            return;
        }

        Bundle extras = getIntent().getExtras();
        // Missing extras leave locationId null and showSkip false, so Skip stays hidden.
        if (extras != null) {
            locationId = extras.getString("locationId");
            showSkip = extras.getBoolean("SHOW_SKIP_PARAM", false);
        }
        setContentView(R.layout.radius_setup_view);

        continueButton = findViewById(R.id.primary_btn);
        continueButton.setText("Continue");
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FlurryAgent.logEvent("Button pressed: Radius Setup Continue");

                // Without the permission, checkPermission asks for it, and the result runs the
                // checks again through onRequestPermissionsResult.
                if (!LocationPermissions.checkPermission(SetupView.this)) {
                    return;
                }
                checkLocationServices();
                // A false value keeps the user on this screen; only a passing check moves on,
                // carrying the location id forward.
                if (servicesReady) {
                    Intent intent = new Intent(SetupView.this, LocationSetupView.class);
                    intent.putExtra("locationId", locationId);
                    startActivityForResult(intent, 0);
                    overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
                }
            }
        });

        skipButton = findViewById(R.id.secondary_btn);
        skipButton.setText("Skip");
        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FlurryAgent.logEvent("Button pressed: Radius Setup Skip");
                finishWithSlideOut(SetupView.this);
            }
        });

        divider = findViewById(R.id.divider);

        // GONE rather than INVISIBLE, so neither Skip nor its divider keeps any room in the
        // layout.
        if (!showSkip) {
            skipButton.setVisibility(View.GONE);
            divider.setVisibility(View.GONE);
        }
    }

    /**
     * Hook the inherited checks call with their outcome; it only stores the flag that the Continue
     * handler reads.
     */
    @Override
    public void setServicesReady(boolean ready) { servicesReady = ready; }
}
