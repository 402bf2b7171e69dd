/*
 * Holds the views of one location row and fills them from a Location. bindAwayButton sets the away
 * toggle's state, label and click handling, and shows a spinner while the session is processing
 * that location. bindRadiusButton marks whether a geofence region is stored and opens the radius
 * setup on click. getRadiusX and getRadiusY give a point on the radius button in the row's
 * coordinates.
 */
package app.views;

import RadioThermostat.com.R;

import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import app.geofence.GeofenceManager;
import net.lanlatra.android.model.Location;
import net.lanlatra.android.view.LocationView;
import net.lanlatra.android.view.SetAwayActivity;

public class LocationViewHolder {

    public final TextView locationNameView;
    public final Button awayButton;
    public final ProgressBar progressBar;
    public final LinearLayout awayButtons;
    public final ImageButton radiusButton;

    public LocationViewHolder(View tableRow) {
        locationNameView = tableRow.findViewById(R.id.location_name);
        awayButton = tableRow.findViewById(R.id.away_btn);
        progressBar = tableRow.findViewById(R.id.progress);
        awayButtons = tableRow.findViewById(R.id.away_buttons);
        radiusButton = tableRow.findViewById(R.id.radius_btn);
    }

    public void setLocationName(String name) {
        locationNameView.setText(name);
    }

    public void hideAwayButton() {
        awayButton.setVisibility(View.INVISIBLE);
    }

    public void hideRadiusButton() {
        radiusButton.setVisibility(View.GONE);
    }

    public void bindAwayButton(final SetAwayActivity activity, final Location location) {
        awayButton.setVisibility(View.VISIBLE);
        // The selected state mirrors location.isAway() at bind time, and the click handler reads
        // it back, so a click asks for the opposite of the state last bound: a location bound as
        // away sends goAway false.
        awayButton.setSelected(location.isAway());
        if (location.isAway()) {
            awayButton.setText(activity.getResources().getString(R.string.end_away_label));
        } else {
            awayButton.setText(activity.getResources().getString(R.string.set_away_label));
        }
        awayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final boolean goAway = !getAwayButton(LocationViewHolder.this).isSelected();
                FlurryAgent.logEvent("Button pressed: " + (goAway ? "Set Away" : "End Away") + " from Locations");
                activity.setAwayWithCheck(goAway, location.getId());
            }
        });

        // Visibility is set in both branches, so a row that is bound again doesn't keep the
        // spinner from its earlier binding.
        if (activity.session.isLocationProcessing(location.getId())) {
            progressBar.setVisibility(View.VISIBLE);
        } else {
            progressBar.setVisibility(View.GONE);
        }
    }

    public static Button getAwayButton(LocationViewHolder viewHolder) {
        return viewHolder.awayButton;
    }

    public void bindRadiusButton(final LocationView locationView, final Location location) {
        radiusButton.setVisibility(View.VISIBLE);
        radiusButton.setSelected(GeofenceManager.hasStoredRegion(locationView.getApplicationContext(), location.getId()));
        radiusButton.setImageResource(radiusButton.isSelected() ? R.drawable.ic_locations_green : R.drawable.ic_locations);
        radiusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                locationView.openRadiusSetup(location);
            }
        });
    }

    public int getRadiusX() {
        // radiusButton.getLeft() is measured from its parent, so the container's left is added to
        // reach row coordinates. For example, a container at 200 and a button at 40 give 240.
        return awayButtons.getLeft() + radiusButton.getLeft();
    }

    public int getRadiusY() {
        // The result is the container's top plus half the button's height. For example, a top of
        // 10 and a 48-pixel button give 34. The button's own top inside the container is not
        // added.
        return awayButtons.getTop() + ((radiusButton.getBottom() - radiusButton.getTop()) / 2);
    }
}
