/*
 * Lets the user confirm or edit a location's street address, geocodes it and shows the result on a
 * map, then saves it. onCreate fills four fields from the stored location. The editor and focus
 * listeners run validateField, which keeps invalidAddress current. Search actions and map
 * readiness join the fields into one string for searchAddress, which runs a GeocodeTask whose
 * result reaches showAddress. saveAndContinue writes back changed fields, then either moves an
 * existing geofence to the geocoded point or passes the point on to DistanceSetupView.
 */
package net.lanlatra.android.view.radius;

import RadioThermostat.com.R;

import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.support.DebugLog;
import app.geofence.GeofenceManager;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import net.lanlatra.android.geofence.MonitoredRegion;
import net.lanlatra.android.model.Location;
import net.lanlatra.android.view.BaseMapActivity;

public class LocationSetupView extends BaseMapActivity {
    public TextView titleView;

    public String locationId;

    public EditText addressField;
    public EditText cityField;
    public EditText stateField;
    public EditText zipField;
    public Button useLocationButton;

    /**
     * True while any of the four fields is empty, and recomputed by validateField. It blocks both
     * searching and saving. It starts false, so the search fired when the map becomes ready runs
     * before any field is validated.
     */
    public boolean invalidAddress = false;

    public GoogleMap map;
    public SupportMapFragment mapFragment;
    /**
     * Holds the single pin on the map; showAddress removes the old one before adding a new one.
     */
    public Marker marker;
    /**
     * The last non-null geocode result, kept when a later search finds nothing; saveAndContinue
     * reads its latitude and longitude.
     */
    public Address address;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (session == null) {
            return;
        }

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            locationId = extras.getString("locationId");
        }
        setContentView(R.layout.radius_location_view);

        titleView = findViewById(R.id.title);
        // A stored region means the geofence is already set up, so the screen is used to adjust
        // it. setTitle copies whichever title text the view ends up with.
        if (GeofenceManager.hasStoredRegion(this, locationId)) {
            titleView.setText("Adjust Address");
        }
        setTitle(titleView.getText());

        addressField = findViewById(R.id.address);
        cityField = findViewById(R.id.city);
        stateField = findViewById(R.id.state);
        zipField = findViewById(R.id.zip);

        Location location = session.getLocation(locationId);
        if (location == null) {
            DebugLog.warn(TAG, "location null, finishing activity");
            finish();
            overridePendingTransition(0, 0);
            return;
        }

        addressField.setText(location.getStreetAddress());
        cityField.setText(location.getLocality());
        stateField.setText(location.getRegion());
        zipField.setText(location.getPostalCode());

        TextView.OnEditorActionListener onEditorActionListener = new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Validation runs first on every editor action, so the check below sees
                // invalidAddress for the current contents.
                validateField(v);
                boolean isActionSearch = (actionId == EditorInfo.IME_ACTION_SEARCH);
                // An IME action can arrive with a null event, so Enter is only recognised from a
                // real key-down event.
                boolean isActionEnter = ((event != null) &&
                        (event.getAction() == KeyEvent.ACTION_DOWN) &&
                        (event.getKeyCode() == KeyEvent.KEYCODE_ENTER));

                // A search starts only on the IME search action from any field, or on Enter in the
                // zip field, and only when all fields are filled. Returning false leaves the
                // action to the default handling.
                if (invalidAddress || !(isActionSearch || (isActionEnter && (v == zipField)))) {
                        return false;
                }

                // search the address
                String searchText = addressField.getText() + ", " +
                        cityField.getText() + ", " +
                        stateField.getText() + ", " +
                        zipField.getText();
                searchAddress(searchText);

                InputMethodManager inputManager = (InputMethodManager)
                        getSystemService(Context.INPUT_METHOD_SERVICE);
                // Hides the soft keyboard for the field's window once the search has started;
                // returning true marks the action as consumed.
                inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                return true;
            }
        };
        // Validation runs both when a field gains focus and when it loses focus.
        View.OnFocusChangeListener onFocusChangeListener = new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                validateField((TextView)v);
            }
        };
        addressField.setOnEditorActionListener(onEditorActionListener);
        addressField.setOnFocusChangeListener(onFocusChangeListener);
        cityField.setOnEditorActionListener(onEditorActionListener);
        cityField.setOnFocusChangeListener(onFocusChangeListener);
        stateField.setOnEditorActionListener(onEditorActionListener);
        stateField.setOnFocusChangeListener(onFocusChangeListener);
        zipField.setOnEditorActionListener(onEditorActionListener);
        zipField.setOnFocusChangeListener(onFocusChangeListener);

        useLocationButton = findViewById(R.id.use_location);
        useLocationButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                saveAndContinue();
            }
        });

        mapFragment = (SupportMapFragment)getSupportFragmentManager().findFragmentById(R.id.map_view);
        // The map arrives asynchronously, and the map field stays null until this callback runs.
        // showAddress depends on that.
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map = googleMap;
                map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                map.getUiSettings().setZoomControlsEnabled(true);
                // search the entered address once the map is ready
                String searchText = addressField.getText() + ", " +
                        cityField.getText() + ", " +
                        stateField.getText() + ", " +
                        zipField.getText();
                searchAddress(searchText);
            }
        });
    }

    /**
     * Called by GeocodeTask.onPostExecute on the main thread. A null result only changes the
     * label, and the button stays disabled as searchAddress left it. Only a successful geocode
     * turns the button back on, so the user cannot continue without a found address.
     */
    public final void showAddress(final Address result) {
        if (result == null) {
            useLocationButton.setText("Location Not Found!");
        } else {
            address = result;
            useLocationButton.setText("Use This Location");
            useLocationButton.setEnabled(true);

            // Before the map is ready nothing is moved; its ready callback searches again.
            if (mapFragment.getView() != null && map != null) {
                // newLatLngBounds with only a padding needs the map view to have been laid out
                // already; posting to that view runs the camera move after pending layout.
                mapFragment.getView().post(new Runnable() {
                    @Override
                    public void run() {
                        LatLng point = new LatLng(result.getLatitude(), result.getLongitude());

                        double radius = 1250.0;
                        // The bounds come from GeofenceManager.getBoundsAround using the fixed
                        // 1250.0 value, with padding 0.
                        LatLngBounds bounds = GeofenceManager.getBoundsAround(point, radius);
                        map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 0));
                        // The previous marker is removed so at most one pin is shown, titled with
                        // the street field's text.
                        if (marker != null) {
                            marker.remove();
                        }
                        marker = map.addMarker(new MarkerOptions()
                                .position(point)
                                .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED))
                                .title(addressField.getText().toString()));
                    }
                });
            }
        }
    }

    /**
     * Ignored while invalidAddress is set. Otherwise it disables the button and shows
     * "Searching..." until showAddress replaces the label. Each call starts a new GeocodeTask.
     */
    public final void searchAddress(String address) {
        if (!invalidAddress) {
            useLocationButton.setEnabled(false);
            useLocationButton.setText("Searching...");

            GeocodeTask geocodeTask = new GeocodeTask(this);
            geocodeTask.execute(address);
        }
    }

    /**
     * Does nothing while any field is empty. Otherwise it compares each field with the stored
     * value, and only if at least one differs does it update all four and pass the location to
     * app.setLocationAddress.
     */
    public final void saveAndContinue() {
        if (invalidAddress) {
            return;
        }

        Location location = session.getLocation(locationId);
        if (!addressField.getText().toString().equals(location.getStreetAddress()) ||
                !cityField.getText().toString().equals(location.getLocality()) ||
                !stateField.getText().toString().equals(location.getRegion()) ||
                !zipField.getText().toString().equals(location.getPostalCode())) {
            location.setStreetAddress(addressField.getText().toString());
            location.setLocality(cityField.getText().toString());
            location.setRegion(stateField.getText().toString());
            location.setPostalCode(zipField.getText().toString());
            app.setLocationAddress(location);
        }

        if (GeofenceManager.hasStoredRegion(this, locationId)) {
            // move the stored region to the new address, keeping its radius
            MonitoredRegion region = GeofenceManager.getRegion(this, locationId);
            GeofenceManager.GeofenceRequest setupGeofence =
                    GeofenceManager.startGeofencing(this, locationId,
                    address.getLatitude(), address.getLongitude(), region.getRadius());
            // The geofence request is started and the activity finishes right away, without
            // waiting for the request's outcome.
            setupGeofence.start();
            finish();
        } else {
            // continue with setup
            Intent distance = new Intent(this, DistanceSetupView.class);
            distance.putExtra("locationId", locationId);
            distance.putExtra("latitude", address.getLatitude());
            distance.putExtra("longitude", address.getLongitude());
            // Latitude and longitude travel as double extras next to locationId.
            startActivityForResult(distance, 0);
            overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
        }
    }

    /**
     * Sets or clears the "Required" error only on the field passed in, then rechecks all four
     * fields to recompute invalidAddress. Becoming valid again leaves the button label as it is
     * until the next search or result replaces it.
     */
    public final void validateField(TextView v) {
        if (v.getText().length() == 0) {
            String errorString = "Required";
            SpannableStringBuilder errorSpanString = new SpannableStringBuilder(errorString);
            // The color span covers the whole error string, from 0 to its length of 8, with no
            // span flags.
            errorSpanString.setSpan(
                    new ForegroundColorSpan(getResources().getColor(R.color.heating_red)),
                    0, errorSpanString.length(), 0);
            v.setError(errorSpanString);
        } else {
            v.setError(null); // clear existing error
        }

        if (addressField.getText().length() == 0 ||
                cityField.getText().length() == 0 ||
                stateField.getText().length() == 0 ||
                zipField.getText().length() == 0) {
            invalidAddress = true;
            useLocationButton.setText("Invalid Address!");
        } else {
            invalidAddress = false;
        }
    }

    /**
     * An inner class, so it can call the enclosing activity's showAddress. doInBackground runs on
     * a worker thread and stores the geocode of params[0] in result, and onPostExecute hands that
     * value over on the main thread.
     */
    public class GeocodeTask extends AsyncTask<String, Void, Void> {
        public Context context;
        public Address result;

        public GeocodeTask(Context context) {
            super();
            this.context = context;
        }

        @Override
        public Void doInBackground(String... params) {
            result = GeofenceManager.geocodeAddress(context, params[0]);
            return null;
        }

        @Override
        public void onPostExecute(Void ignore) {
            super.onPostExecute(ignore);
            showAddress(result);
        }
    }
}
