/*
 * This screen lists the user's locations, grouped by location. Each location gets a header row
 * with away and radius buttons, followed by rows for its thermostats, and tapping a thermostat row
 * opens ThermostatView. refreshView rebuilds the whole list from the session each time it runs.
 * The refresh button marks the session as updating and asks the app to fetch settings again. At
 * most one radius tooltip bubble is shown at a time; it is placed after layout and dismissed by a
 * tap, a pause or an away change. Sign-out goes straight to signOut instead of being passed back
 * with result 591. PollingService is stopped on destroy unless the destroy is for a configuration
 * change.
 */
package net.lanlatra.android.view;

import RadioThermostat.com.R;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.support.DebugLog;

import app.geofence.GeofenceManager;

import app.popup.TutorialBubble;

import app.views.LocationViewHolder;
import app.views.ThermostatViewHolder;

import com.flurry.android.FlurryAgent;

import java.util.Collections;
import java.util.List;

import net.lanlatra.android.model.FeatureType;
import net.lanlatra.android.model.Location;
import net.lanlatra.android.model.Thermostat;
import net.lanlatra.android.services.PollingService;
import net.lanlatra.android.view.radius.RadiusSettingsView;
import net.lanlatra.android.view.radius.SetupView;

public class LocationView extends SetAwayActivity {
    public static final String TAG = LocationView.class.getSimpleName();

    public ProgressBar refreshProgress;
    public Button addButton;
    public Button refreshButton;
    public Button profileButton;

    public LinearLayout locationList;
    public TextView noThermostatsText;

    public LayoutInflater inflater;
    /**
     * This is set in onRetainNonConfigurationInstance and read in onDestroy to tell a
     * configuration-change restart from a real exit.
     */
    public boolean configurationRetained = false;
    /**
     * It is null whenever no bubble is attached to listLayout, and hideRadiusTooltip keeps it that
     * way.
     */
    public TutorialBubble radiusTooltip = null;
    public RelativeLayout listLayout;

    @Override
    public void handleAuthException(Intent data) {
        DebugLog.error(TAG, "AUTH_EXCEPTION, " + data.getStringExtra("msg"));
        signOut(data);
    }

    @Override
    public void refreshView() {
        // The refresh button and the spinner are swapped according to session.updating, so a
        // refresh begun elsewhere also shows the spinner.
        if (session.updating) {
            refreshButton.setVisibility(View.GONE);
            refreshProgress.setVisibility(View.VISIBLE);
        } else {
            refreshButton.setVisibility(View.VISIBLE);
            refreshProgress.setVisibility(View.GONE);
        }

        // The list is rebuilt from scratch on every call. Rows from the previous refresh are
        // discarded together with their listeners.
        locationList.removeAllViews();

        boolean radiusTooltipShown = false;
        List<Location> locations = session.getLocations();
        if (!locations.isEmpty()) {
            // Collections.sort orders the list the session returned, in place, by Location's
            // natural ordering.
            Collections.sort(locations);
        }
        for (Location location : locations) {
            List<Thermostat> tableThermostats = session.getThermostatsForLocation(location.getId());
            // A location with no thermostats gets no header row, which is what makes the
            // empty-list check below work.
            if (tableThermostats.isEmpty()) {
                continue;
            }

            final View locationHeaderRow = inflater.inflate(R.layout.location_row, null);
            LocationViewHolder locationViewHolder = new LocationViewHolder(locationHeaderRow);
            locationViewHolder.setLocationName(location.getName());
            locationList.addView(locationHeaderRow);

            Collections.sort(tableThermostats);
            for (final Thermostat thermostat : tableThermostats) {
                View thermostatRow = inflater.inflate(
                        R.layout.location_view_thermostat_row, null);
                ThermostatViewHolder viewHolder = new ThermostatViewHolder(this, thermostatRow);
                viewHolder.bind(thermostat, session.useFahrenheit);

                // The UUID is captured once per row so the click listener can save it to
                // preferences and pass it to ThermostatView.
                final String uuid = thermostat.getUUID();
                thermostatRow.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        FlurryAgent.logEvent("Row pressed: Thermostat from Locations");
                        DebugLog.debug(TAG, "going to ThermostatView, uuid = " + uuid);
                        app.getPreferences().setUuid(uuid);
                        Intent i = new Intent(LocationView.this,
                                ThermostatView.class);
                        i.putExtra("uuid", uuid);
                        startActivityForResult(i, 0);
                        overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
                    }
                });

                locationList.addView(thermostatRow);
            }

            // If the location's thermostats are in a locked DR event, the location's away button
            // is hidden instead of bound.
            if (Location.inLockedDrEvent(tableThermostats)) {
                locationViewHolder.hideAwayButton();
            } else {
                locationViewHolder.bindAwayButton(LocationView.this, location);
            }

            boolean showRadiusTooltip = false;
            // Radius needs both the theme flag and the location's AWAYBOT feature. Otherwise, any
            // geofence still stored for the location is removed so that monitoring stops along
            // with the button.
            if (themeAttributes.awaybotEnabled && location.hasFeature(FeatureType.AWAYBOT)) {
                locationViewHolder.bindRadiusButton(LocationView.this, location);
                showRadiusTooltip = true;
            } else {
                if (GeofenceManager.hasStoredRegion(LocationView.this, location.getId())) {
                    DebugLog.debug(TAG, "Radius feature removed. Disabling region monitoring for location: "
                            + location.getId()
                    );
                    GeofenceManager.removeGeofence(LocationView.this, location.getId());
                }
                locationViewHolder.hideRadiusButton();
            }

            // Only the first location whose call returns true gets a tooltip in each refresh. For
            // locations A and B, if A needs no tip, B is still tried; once one is scheduled, the
            // rest are skipped.
            if (!radiusTooltipShown && showRadiusTooltip) {
                radiusTooltipShown = showRadiusTipIfNeeded(location, locationHeaderRow, locationViewHolder);
            }
        }

        // The child count is zero only when no location had thermostats, since headers are added
        // only alongside thermostat rows. The message then depends on whether the theme uses the
        // local API.
        if (locationList.getChildCount() == 0) {
            if(themeAttributes.localApi)
                noThermostatsText.setText(getResources().getString(R.string.no_thermostats_local_api_message));
            else
                noThermostatsText.setText(getResources().getString(R.string.no_thermostats_message));
            noThermostatsText.setVisibility(View.VISIBLE);
        } else {
            noThermostatsText.setVisibility(View.GONE);
        }
    }

    @Override
    public void setAwayWithCheck(boolean active, String locationId) {
        // Any tooltip is hidden before the away state changes, then the request goes on to the
        // superclass.
        hideRadiusTooltip();
        super.setAwayWithCheck(active, locationId);
    }

    public void openRadiusSetup(Location location) {
        // A stored or disabled region means radius is already configured, so its settings open;
        // otherwise first-time setup opens.
        if (GeofenceManager.hasStoredRegion(LocationView.this, location.getId())
                || GeofenceManager.hasDisabledRegion(LocationView.this, location.getId())) {
            FlurryAgent.logEvent("Button pressed: Radius Settings from Locations");
            DebugLog.debug(TAG, "going to RadiusSettingsView");
            Intent i = new Intent(LocationView.this, RadiusSettingsView.class);
            i.putExtra("locationId", location.getId());
            startActivityForResult(i, 0);
            overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
        } else {
            FlurryAgent.logEvent("Button pressed: Setup Radius from Locations");
            DebugLog.debug(TAG, "going to SetupView");
            Intent i = new Intent(LocationView.this, SetupView.class);
            i.putExtra("locationId", location.getId());
            startActivityForResult(i, 0);
            overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
        }
    }

    public void hideRadiusTooltip() {
        if(radiusTooltip != null) {
            listLayout.removeView(radiusTooltip);
            radiusTooltip = null;
        }
    }

    /**
     * The hint is offered when the location has no stored region and has not been hinted yet. The
     * explanation is offered when a region exists and has not been explained yet. Each preference
     * flag is set when its bubble is shown, so each tip appears once. This returns true as soon as
     * a layout listener is scheduled, which happens before layout runs, so the bubble is
     * positioned only after row sizes and positions are known.
     */
    public boolean showRadiusTipIfNeeded(Location location, final View locationHeaderRow, final LocationViewHolder locationViewHolder) {
        boolean hasLocationRegion = GeofenceManager.hasStoredRegion(locationHeaderRow.getContext(), location.getId());
        final boolean showHint = !hasLocationRegion && !app.getPreferences().isAwayBotHinted();
        final boolean showExplain = hasLocationRegion && !app.getPreferences().isAwayBotExplained();
        boolean shouldShowTooltip = radiusTooltip == null && (showHint || showExplain);

        // A dead ViewTreeObserver cannot take listeners, so no tooltip is scheduled and false is
        // returned.
        if (shouldShowTooltip && locationHeaderRow.getViewTreeObserver().isAlive()) {
            locationHeaderRow.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Removed at once so the bubble is added only once, not on every later layout
                    // pass; the window's observer holds it even when a refresh has dropped the row.
                    listLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    // a second refresh before this layout pass scheduled a second listener
                    if (radiusTooltip != null) {
                        return;
                    }

                    String tipText;
                    // At least one of showHint and showExplain is true here. showHint takes
                    // priority, and its preference is marked so it will not show again.
                    if (showHint) {
                        app.getPreferences().setAwayBotHinted();
                        tipText = getResources().getString(R.string.tutorial_tip_radius_hint);
                    } else {
                        app.getPreferences().setAwayBotExplained();
                        tipText = getResources().getString(R.string.tutorial_tip_radius_explained);
                    }

                    // The pointer sits 4dp above the radius button's Y position. For example, at a
                    // density of 2.0 that is 8 pixels above. The bubble is sized against
                    // listLayout's measured width and height.
                    radiusTooltip = new RadiusTooltipView(LocationView.this,
                            tipText,
                            TutorialBubble.PointerSide.RIGHT,
                            listLayout.getMeasuredWidth(),
                            listLayout.getMeasuredHeight(),
                            (int) (locationViewHolder.getRadiusY() - 4 * getResources().getDisplayMetrics().density), 1.2d);

                    RelativeLayout.LayoutParams bubbleParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    // The left margin lines the bubble's pointer up with the radius button and
                    // adds 5dp. At a density of 3.0 that is 15 pixels to the right. The top margin
                    // is 4dp below the header row's top.
                    bubbleParams.leftMargin = locationViewHolder.getRadiusX() - radiusTooltip.getPointerX() + (int) (5 * getResources().getDisplayMetrics().density);
                    bubbleParams.topMargin = locationHeaderRow.getTop() + (int) (4 * getResources().getDisplayMetrics().density);
                    listLayout.addView(radiusTooltip, bubbleParams);
                }
            });
            return true;
        }
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // super.onActivityResult has already run handleSignOutResult, which sets result 591 and
        // finishes. signOut then also clears the sign-in state and opens Authentication.
        if(resultCode == 591) {
            signOut(data);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no session, the base class has already started Authentication and scheduled finish,
        // so the layout and views are not set up.
        if(session == null)
            return;

        setContentView(R.layout.location_view);

        profileButton = findViewById(R.id.profile_btn);
        profileButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                FlurryAgent.logEvent("Button pressed: Profile from Locations header");
                Intent i = new Intent(LocationView.this, ProfileView.class);
                startActivityForResult(i, 0);
                overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
            }
        });

        refreshProgress = findViewById(R.id.refresh_progress);
        refreshButton = findViewById(R.id.refresh_btn);
        refreshButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                FlurryAgent.logEvent("Button pressed: Refresh from Locations header");
                // updating is set before the fetch, so any refreshView while the fetch is running
                // keeps the spinner showing.
                session.updating = true;
                refreshButton.setVisibility(View.GONE);
                refreshProgress.setVisibility(View.VISIBLE);
                app.fetchAllSettings(true, true);
            }
        });

        // addButton is looked up and shown only when the theme enables it, and otherwise stays
        // null.
        if (themeAttributes.addThermostatEnabled) {
            addButton = findViewById(R.id.add_btn);
            addButton.setVisibility(View.VISIBLE);
            addButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    FlurryAgent.logEvent("Button pressed: Add new Thermostat from Location header");
                    startActivityWithSlide(themeAttributes.getResourceReference().getAddDeviceIntent());
                }
            });
        }


        locationList = findViewById(R.id.location_list);
        noThermostatsText = findViewById(R.id.no_thermostats);
        inflater = LayoutInflater.from(this);
        listLayout = findViewById(R.id.list_layout);
        // A tap on the list area outside any row dismisses the tooltip.
        locationList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideRadiusTooltip();
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Polling continues through a configuration-change restart and stops when the screen is
        // really destroyed.
        if(!configurationRetained) {
            PollingService.stop(this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hiding the bubble on pause means it is gone when the screen returns. Its preference flag
        // was set when it was shown, so the same tip is not offered again.
        hideRadiusTooltip();
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // This flag tells onDestroy that the destroy is for a configuration change, so polling is
        // kept running.
        configurationRetained = true;
        return super.onRetainNonConfigurationInstance();
    }

    /**
     * This tutorial bubble removes itself through hideRadiusTooltip when tapped, which also clears
     * radiusTooltip so a later refresh can show another bubble.
     */
    public static class RadiusTooltipView extends TutorialBubble {
        public RadiusTooltipView(final LocationView locationView, String tipText, PointerSide pointerSide, int containerWidth, int containerHeight, int pointerY, double widthToHeightRatio) {
            super(locationView, tipText, pointerSide, containerWidth, containerHeight, pointerY, widthToHeightRatio);
            setClickable(true);
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    locationView.hideRadiusTooltip();
                }
            });
        }
    }
}
