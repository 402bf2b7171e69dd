/*
 * Shows a warning that a device is already registered for a location, then sends the user on to
 * SetupCompleteView by one of two paths. The location and device IDs come from the launching
 * intent's extras, and the device's name and registration date are filled into the layout's own
 * text. Both buttons start SetupCompleteView with a copy of every extra. Only the Remove path
 * keeps duplicateDeviceId; Leave drops it.
 */
package net.lanlatra.android.view.radius;

import RadioThermostat.com.R;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Locale;

import net.lanlatra.android.model.GeofenceDevice;
import net.lanlatra.android.model.Location;

public class DuplicateDeviceView extends AbstractRadiusView {
    public String locationId;
    public String duplicateDeviceId;
    public TextView duplicateText;
    public Button removeButton;
    public Button leaveButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        // With no extras there is no location or device to describe, so the activity closes at
        // once, and overridePendingTransition(0, 0) suppresses the exit animation.
        if (extras == null) {
            finish();
            overridePendingTransition(0, 0);
            return;
        }
        locationId = extras.getString("locationId");
        duplicateDeviceId = extras.getString("duplicateDeviceId");

        setContentView(R.layout.radius_duplicate_device_view);

        Location location = session.getLocation(locationId);
        GeofenceDevice device = location.getGeofenceDevices().get(duplicateDeviceId);
        // The pattern gives an unpadded month, a two-digit day, a two-digit year, the literal word
        // "at", then 12-hour time with an AM/PM marker. Locale.US fixes the AM/PM text.
        SimpleDateFormat dateFormat = new SimpleDateFormat("M/dd/yy 'at' h:mm a", Locale.US);
        // A device with no registered date shows the phrase "unknown date" in the %DATE% slot.
        String date = device.getRegisteredDate() == null ?
                "unknown date" : dateFormat.format(device.getRegisteredDate());

        duplicateText = findViewById(R.id.duplicate_device);
        // The placeholders are swapped into the layout's own text, the device name as it is.
        duplicateText.setText(duplicateText.getText().toString()
                .replace("%NAME%", device.getDeviceName())
                .replace("%DATE%", date));

        // forward all extras, including the duplicate device's ID, to SetupCompleteView
        final Intent intent = new Intent(this, SetupCompleteView.class);
        intent.putExtras(extras);

        removeButton = findViewById(R.id.primary_btn);
        // This text is set in code, so it replaces whatever label the layout gives the shared
        // primary button.
        removeButton.setText("Remove Existing Device");
        removeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Request code 0 is used for every screen started from here.
                startActivityForResult(intent, 0);
                overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
            }
        });

        leaveButton = findViewById(R.id.secondary_btn);
        leaveButton.setText("Leave Registered");
        leaveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The extra is removed from a copy, so a later tap on Remove still carries the
                // duplicate ID.
                Intent leave = new Intent(intent);
                leave.removeExtra("duplicateDeviceId");
                startActivityForResult(leave, 0);
                overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
            }
        });
    }
}
