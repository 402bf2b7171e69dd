/*
 * Lists the geofence devices of one location, with the user's own device in a fixed row and every
 * other device in a list sorted by last update. onCreate reads the location id from the intent,
 * and refreshDeviceList rebuilds all rows from the session on every resume. If the location or the
 * user's device is gone, the screen closes. Long-pressing a row marks it selected and opens a
 * context menu whose delete action goes to that row. Highlights are cleared when the menu closes
 * or the window regains focus. overrideProximityState asks for confirmation before flipping a
 * device between home and away.
 */
package net.lanlatra.android.view.radius;

import RadioThermostat.com.R;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.support.DebugLog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import net.lanlatra.android.model.GeofenceDevice;
import net.lanlatra.android.model.Location;
import net.lanlatra.android.view.radius.device.DeviceRow;

public class DevicesView extends AbstractRadiusView {
    public static final String TAG = DevicesView.class.getSimpleName();

    public String locationId;

    public LinearLayout deviceList;
    public DeviceRow deviceRow;
    public LayoutInflater inflater;
    public View selectedView;

    /**
     * A map's entry set cannot be sorted in place, so its entries are copied into a new list that
     * is sorted and returned, leaving the source unchanged.
     */
    public static <T> List<T> sortedCopy(Collection<T> unsorted, Comparator<T> comparator) {
        List<T> sorted = new ArrayList<T>(unsorted);
        Collections.sort(sorted, comparator);
        return sorted;
    }

    public void overrideProximityState(String deviceId, TextView statusText) {
        Location location = session.getLocation(locationId);
        GeofenceDevice theDevice = location.getGeofenceDevices().get(deviceId);
        // An unknown device id closes the screen with no transition animation.
        if (theDevice == null) {
            DebugLog.warn(TAG, "device null, finishing activity");
            finish();
            overridePendingTransition(0, 0);
            return;
        }
        GeofenceDevice.ProximityState currentState = theDevice.getState();
        // Example: AWAY gives HOME, while HOME or any other state gives AWAY.
        final GeofenceDevice.ProximityState targetState = currentState == GeofenceDevice.ProximityState.AWAY ? GeofenceDevice.ProximityState.HOME : GeofenceDevice.ProximityState.AWAY;

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this)
                .setTitle("Override Proximity State")
                .setMessage("Are you sure you want to override? " + theDevice.getDeviceName() + " will be set to " + getStateLabel(targetState) + ".")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Sends the new state by enum name and updates the shown label at once,
                        // without rebuilding the list.
                        app.setProximityState(locationId, deviceId, targetState.name());
                        statusText.setText(getStateLabel(targetState));
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Declining rebuilds the list from session data.
                        refreshDeviceList();
                    }
                });

        alertDialog.show();
    }

    /**
     * AWAY and HOME use localized resource strings; any other state falls back to its own label.
     */
    public final String getStateLabel(GeofenceDevice.ProximityState state) {
        String result;
        if (state == GeofenceDevice.ProximityState.AWAY) {
            result = getResources().getString(R.string.away_label);
        } else if (state == GeofenceDevice.ProximityState.HOME) {
            result = getResources().getString(R.string.home_label);
        } else {
            result = state.getLabel();
        }
        return result;
    }

    public void refreshDeviceList() {
        Location location = session.getLocation(locationId);
        if (location == null) {
            DebugLog.warn(TAG, "location null, finishing activity");
            finish();
            overridePendingTransition(0, 0);
            return;
        }

        Map<String, GeofenceDevice> devices = location.getGeofenceDevices();
        // The user's device is the entry keyed by the location's geofence device id; a null map
        // counts as missing.
        GeofenceDevice userDevice = devices != null ? devices.get(location.getGeofenceDeviceId()) : null;
        if (userDevice == null) {
            DebugLog.warn(TAG, "user device null, finishing activity");
            finish();
            overridePendingTransition(0, 0);
            return;
        }
        deviceRow.bindDevice(this, locationId, location.getGeofenceDeviceId(), false);
        deviceRow.setDeviceName(userDevice.getDeviceName());
        deviceRow.setLastUpdate(userDevice.getLastUpdateFormatted());
        deviceRow.setRegistered(userDevice.getRegisteredDateFormatted());
        deviceRow.setStatus(getStateLabel(userDevice.getState()));

        // The old rows are removed first so repeated resumes do not stack duplicate rows.
        deviceList.removeAllViews();

        // Entries with no last update sort first and two of them compare equal; the rest go in
        // ascending order, so with updates null, t2 and t1, where t1 is before t2, the order is
        // null, t1, t2.
        List<Map.Entry<String, GeofenceDevice>> sorted = sortedCopy(devices.entrySet(), new Comparator<Map.Entry<String, GeofenceDevice>>() {
            public int compare(Map.Entry<String, GeofenceDevice> lhs, Map.Entry<String, GeofenceDevice> rhs) {
                if (lhs.getValue().getLastUpdate() == null && rhs.getValue().getLastUpdate() != null) {
                    return -1;
                } else if (lhs.getValue().getLastUpdate() != null && rhs.getValue().getLastUpdate() == null) {
                    return 1;
                } else if (lhs.getValue().getLastUpdate() == null && rhs.getValue().getLastUpdate() == null) {
                    return 0;
                }
                return lhs.getValue().getLastUpdate().compareTo(rhs.getValue().getLastUpdate());
            }
        });

        for (Map.Entry<String, GeofenceDevice> entry : sorted) {
            String deviceId = entry.getKey();
            // The user's own device is already shown in the fixed row, so it is skipped here.
            if (deviceId.equals(location.getGeofenceDeviceId())) {
                continue;
            }
            // Each row is followed by a divider, so the list's children alternate between a row
            // and a divider.
            DeviceRow row = (DeviceRow)inflater.inflate(R.layout.radius_device_list_row, null);
            View divider = inflater.inflate(R.layout.settings_divider, null);
            row.bind(this, locationId, deviceId);
            row.setDeviceName(entry.getValue().getDeviceName());
            row.setLastUpdate(entry.getValue().getLastUpdateFormatted());
            row.setRegistered(entry.getValue().getRegisteredDateFormatted());
            row.setStatus(getStateLabel(entry.getValue().getState()));
            deviceList.addView(row);
            deviceList.addView(divider);
        }
    }

    /**
     * Walks every child, dividers included, and unmarks each one.
     */
    public void clearSelections() {
        for (int i = 0; i < deviceList.getChildCount(); ++i) {
            View child = deviceList.getChildAt(i);
            child.setSelected(false);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // selectedView is the view recorded in onCreateContextMenu, and the cast expects it to be
        // a DeviceRow.
        if (item.getItemId() != R.id.delete) {
            return super.onContextItemSelected(item);
        } else {
            ((DeviceRow)selectedView).deleteDevice();
            return true;
        }
    }

    @Override
    public void onContextMenuClosed(Menu menu) {
        super.onContextMenuClosed(menu);
        clearSelections();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Without extras, locationId stays null.
            locationId = extras.getString("locationId");
        }

        setContentView(R.layout.radius_devices_view);

        deviceRow = findViewById(R.id.device_row);
        deviceList = findViewById(R.id.device_list);
        inflater = LayoutInflater.from(this);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // The highlight stays until the context menu closes or the window regains focus.
        v.setSelected(true);
        selectedView = v;

        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.radius_device_menu, menu);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilding on each resume makes the list show current session data when the user returns
        // to the screen.
        refreshDeviceList();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (hasFocus) {
            clearSelections();
        }
    }
}
