/*
 * Lets the user pick a geofence radius around a location with a stepped slider and previews it as
 * a circle on a map. The center and radius come from a stored region when one exists; otherwise
 * they come from intent extras, with a default radius of one display unit. The slider indexes a
 * step table in miles or kilometers, and the chosen step is converted to meters into radius, which
 * the text and the circle both read. The button either restarts geofencing on the stored region
 * with the new radius, or passes the chosen values to a duplicate-device or completion screen.
 */
package net.lanlatra.android.view.radius;

import RadioThermostat.com.R;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import app.support.FormatUtils;
import app.geofence.GeofenceManager;
import app.sync.RegistrationTask;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import net.lanlatra.android.geofence.MonitoredRegion;
import net.lanlatra.android.view.BaseMapActivity;

public class DistanceSetupView extends BaseMapActivity {
    /**
     * The center is in degrees; radius below is always held in meters.
     */
    public double latitude;
    public double longitude;

    public double[] distanceSteps;
    public double radius;

    public TextView distanceText;
    public SeekBar radiusSlider;
    public Button useDistanceButton;

    public String locationId;

    /**
     * Set only once the map has finished loading; the slider redraws the circle only after that,
     * and the load callback draws the first circle.
     */
    public boolean mapReady;
    public GoogleMap map;
    public Circle radiusCircle;
    public SupportMapFragment mapFragment;
    public TextView instructionsView;
    public TextView titleView;

    /**
     * Step values are in the display unit, not meters: miles when the session uses miles,
     * kilometers otherwise.
     */
    public static double[] mileDistanceSteps = {0.3, 0.4, 0.5, 0.6, 0.7, 0.8, 0.9, 1.0, 1.5, 2.0, 3.5, 4.0, 4.5, 5.0, 10.0, 20.0, 30.0, 40.0, 60.0};
    public static double[] kilometerDistanceSteps = {0.4, 0.6, 0.8, 1.0, 2.0, 4.0, 6.0, 8.0, 10.0, 20.0, 40.0, 80.0, 100.0};

    /**
     * radius is converted from meters back to the display unit for the label.
     */
    public final void updateDistanceText() {
        double distanceInUnit = GeofenceManager.convertMetersToUnit(radius, session.useMiles);
        distanceText.setText("Your distance: " + FormatUtils.formatDistance(distanceInUnit, session.useMiles));
    }

    public final void drawRadiusCircle() {
        // Posting onto the map view's queue runs the update on the UI thread after pending layout,
        // which newLatLngBounds with no map size given needs.
        mapFragment.getView().post(new Runnable() {
            public void run() {
                LatLng center = new LatLng(latitude, longitude);
                // Passes the diameter so the camera frames the whole circle.
                LatLngBounds bounds = GeofenceManager.getBoundsAround(center, radius * 2.0);
                map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 0));
                // The old circle is removed so only one is ever shown.
                if (radiusCircle != null) {
                    radiusCircle.remove();
                }
                radiusCircle = map.addCircle(new CircleOptions().center(center).radius(radius).strokeColor(getResources().getColor(R.color.radius_stroke)).strokeWidth(2.0f).fillColor(getResources().getColor(R.color.radius_fill)));
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        // Without extras or a session the screen closes at once.
        if ((extras == null) || (session == null)) {
            finish();
            overridePendingTransition(0, 0);
            return;
        }

        locationId = extras.getString("locationId");

        setContentView(R.layout.radius_distance_view);

        titleView = findViewById(R.id.title);
        // The title changes only when a region is already stored; otherwise the layout's text is
        // kept.
        if (GeofenceManager.hasStoredRegion(this, locationId)) {
            titleView.setText("Adjust Distance");
        }
        setTitle(titleView.getText());

        instructionsView = findViewById(R.id.instructions);
        instructionsView.setText("Set the distance from your location that will adjust Away mode.");

        mapFragment = (SupportMapFragment)getSupportFragmentManager().findFragmentById(R.id.map_view);
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            public void onMapReady(GoogleMap googleMap) {
                map = googleMap;
                map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                    public void onMapLoaded() {
                        mapReady = true;
                        drawRadiusCircle();
                    }
                });
            }
        });

        MonitoredRegion region = GeofenceManager.getRegion(this, locationId);
        if (region != null) {
            latitude = region.getLatitude();
            longitude = region.getLongitude();
            radius = region.getRadius();
        } else {
            latitude = extras.getDouble("latitude");
            longitude = extras.getDouble("longitude");
            // The default radius is one mile or one kilometer, in meters.
            radius = GeofenceManager.convertUnitToMeters(1.0, session.useMiles);
        }

        distanceSteps = session.useMiles ? mileDistanceSteps : kilometerDistanceSteps;

        distanceText = findViewById(R.id.distance);
        updateDistanceText();

        radiusSlider = findViewById(R.id.radius_slider);
        radiusSlider.setMax(distanceSteps.length - 1);
        double currentLocationDistanceInUnit = GeofenceManager.convertMetersToUnit(radius, session.useMiles);
        int progress = 0;
        // Picks the index of the largest step not above the current distance, or 0 if the distance
        // is below every step; a stored distance of about 1.7 miles lands on 1.5 at index 8.
        for (int i = 0; i < distanceSteps.length && distanceSteps[i] <= currentLocationDistanceInUnit; ++i) {
            progress = i;
        }
        // The progress is set before the listener is attached, so a stored radius that lies
        // between steps is kept rather than snapped to the step.
        radiusSlider.setProgress(progress);
        radiusSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                double r = GeofenceManager.convertUnitToMeters(distanceSteps[progress], session.useMiles);
                // The text and circle update only when the step actually changes the radius.
                if (r != radius) {
                    radius = r;
                    updateDistanceText();
                    if (mapReady) {
                        drawRadiusCircle();
                    }
                }
            }

            public void onStartTrackingTouch(SeekBar seekBar) {}

            public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        useDistanceButton = findViewById(R.id.use_distance);
        useDistanceButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = null;
                // For a stored region, only the radius is replaced and the stored center is kept;
                // the screen then closes.
                if (GeofenceManager.hasStoredRegion(v.getContext(), locationId)) {
                    MonitoredRegion region = GeofenceManager.getRegion(v.getContext(), locationId);
                    GeofenceManager.startGeofencing(v.getContext(), locationId, region.getLatitude(), region.getLongitude(), radius).start();
                    finish();
                } else {
                    // A non-null duplicate id for this device's description routes to
                    // DuplicateDeviceView instead of SetupCompleteView.
                    String duplicateId = session.getLocation(locationId).findDuplicateGeofenceDevice(RegistrationTask.describeDevice());
                    if (duplicateId != null) {
                        intent = new Intent(DistanceSetupView.this, DuplicateDeviceView.class);
                        intent.putExtra("duplicateDeviceId", duplicateId);
                    } else {
                        intent = new Intent(DistanceSetupView.this, SetupCompleteView.class);
                    }
                    // Both target screens get the same location id, center and radius in meters.
                    intent.putExtra("locationId", locationId);
                    intent.putExtra("latitude", latitude);
                    intent.putExtra("longitude", longitude);
                    intent.putExtra("radius", radius);
                    startActivityForResult(intent, 0);
                    overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
                }
            }
        });
    }
}
