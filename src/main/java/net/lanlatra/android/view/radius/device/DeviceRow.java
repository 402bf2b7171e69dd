package net.lanlatra.android.view.radius.device;

import RadioThermostat.com.R;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.sync.CompletionListener;

import net.lanlatra.android.MercuryApplication;
import net.lanlatra.android.view.radius.DevicesView;

/**
 * One geofence device of a location in DevicesView. Tapping the status overrides the device's
 * proximity state; a removable row offers a context menu whose delete calls deleteDevice.
 */
public class DeviceRow extends RelativeLayout {

    public TextView deviceNameView;
    public TextView lastUpdateView;
    public TextView registeredView;
    public TextView statusView;

    public String locationId;
    public String deviceId;

    public DeviceRow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Child views exist only after inflation. The fields stay null until then, so bind must come
     * after it.
     */
    @Override
    public void onFinishInflate() {
        super.onFinishInflate();

        deviceNameView = findViewById(R.id.device_name);
        lastUpdateView = findViewById(R.id.last_update);
        registeredView = findViewById(R.id.registered);
        statusView = findViewById(R.id.status);
    }

    /**
     * Binds a row of another device; it can be removed through the context menu.
     */
    public void bind(DevicesView activity, String locationId, String deviceId) {
        bindDevice(activity, locationId, deviceId, true);
    }

    /**
     * This phone's own device is bound with removable false, so it gets no context menu.
     */
    public void bindDevice(final DevicesView activity, String locationId, final String deviceId,
            boolean removable) {
        this.locationId = locationId;
        this.deviceId = deviceId;

        if (removable) {
            // Registration is never undone here, so a row once bound as removable keeps its menu
            // if it is bound again with false.
            activity.registerForContextMenu(this);
        }

        statusView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.overrideProximityState(deviceId, statusView);
            }
        });
    }

    public void setDeviceName(String deviceName) {
        deviceNameView.setText(deviceName);
    }

    public void setLastUpdate(String lastUpdate) {
        lastUpdateView.setText(lastUpdate);
    }

    public void setRegistered(String registered) {
        registeredView.setText(registered);
    }

    public void setStatus(String status) {
        statusView.setText(status);
    }

    /**
     * Unregisters the device from the location on the server and hides the row at once; the
     * settings are fetched again afterwards so the location's device list no longer holds it.
     */
    public void deleteDevice() {
        // This cast holds only while the manifest's Application class is MercuryApplication.
        final MercuryApplication app = (MercuryApplication) getContext().getApplicationContext();

        app.unregisterGeofenceDevice(locationId, deviceId, new CompletionListener() {
            @Override
            public void onComplete() {
                app.fetchAllSettings(true, true);
            }
        });

        // The row is hidden right away, without waiting for the server call to complete.
        setVisibility(View.GONE);
    }
}
