/*
 * Lists the session's locations. A tap stores the chosen location id in the resource reference and
 * starts the next screen for the SELECT_LOCATION step with request code 2530. The click listener
 * reads items back, by position, from the adapter built in populateLocations.
 */
package net.lanlatra.android.view.provisioning;

import RadioThermostat.com.R;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import app.support.ThemeAttributes;
import c.a.a.n.setup.LocationAdapter;
import c.a.a.n.setup.ResourceReference;

import java.util.List;

import net.lanlatra.android.view.AddDeviceActivity;

public class SelectLocationActivity extends AddDeviceActivity {

    public ListView locationList;

    public LocationAdapter locationAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.select_location_activity);

        locationList = findViewById(R.id.list_view);

        // Without a session there are no locations to list
        if (session == null) {
            return;
        }

        // Order matters: the click listener reads locationAdapter, which populateLocations must
        // create first.
        populateLocations();
        setupItemClickListener();
    }

    public final void populateLocations() {
        List<net.lanlatra.android.model.Location> locations = session.getLocations();

        locationAdapter = new LocationAdapter(this, locations);
        locationList.setAdapter(locationAdapter);
    }

    public final void setupItemClickListener() {

        locationList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes the same adapter that fills the list, so the tapped row and
                // the item match.
                LocationAdapter.LocationItem item = locationAdapter.getItem(position);

                ResourceReference resourceReference = getSettings(
                    SelectLocationActivity.this).getResourceReference();

                // Set before getNextIntent is called, so the next step's intent is built with the
                // location already chosen.
                resourceReference.setLocationId(item.getLocationId());

                startActivityForResultWithSlide(
                    resourceReference.getNextIntent(ResourceReference.ProvisioningStep.SELECT_LOCATION),
                    2530
                );
            }
        });
    }

    public static LocationAdapter getLocationAdapter(SelectLocationActivity activity) {
        return activity.locationAdapter;
    }

    public static ThemeAttributes getSettings(SelectLocationActivity activity) {
        return activity.themeAttributes;
    }
}
