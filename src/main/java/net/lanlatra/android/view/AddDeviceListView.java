/*
 * Lists the devices passed in the intent extras, sorted by name, and opens AddDeviceConnectView
 * for the one picked, passing its name and IP. Without a session nothing is shown, and without
 * extras the screen closes at once.
 */
package net.lanlatra.android.view;

import RadioThermostat.com.R;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import app.support.DebugLog;
import app.views.ThermostatNameAdapter;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AddDeviceListView extends AddDeviceActivity {

    public ListView listView;
    public TextView listHeader;

    /**
     * Keyed by device name, so each name holds one IP.
     */
    public Map<String, String> devices = new HashMap<String, String>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (session == null) {
            return;
        }

        Bundle extras = this.getIntent().getExtras();
        if (extras != null) {
            // Each extra with a non-empty key becomes a device, with the key as its name and the
            // string value as its IP.
            for (String key : extras.keySet()) {
                if (!StringUtils.isEmpty(key)) {
                    devices.put(key, extras.getString(key));
                }
            }
        } else {
            // With no extras there is nothing to list, so the screen closes without an exit
            // animation.
            finish();
            overridePendingTransition(0, 0);
            return;
        }

        this.setContentView(R.layout.add_device_list_view);
        listView = findViewById(R.id.thermostat_list);

        listHeader = (TextView) LayoutInflater.from(this).inflate(R.layout.add_device_list_header, null);
        // The header adds a row at position 0 that can't be picked, so the clicked device is found
        // from the view tag rather than the position.
        listView.addHeaderView(listHeader, null, false);
        
        List<String> keys = new ArrayList<String>(devices.keySet());
        // Case-insensitive order, so the names come out as alpha, Beta, gamma instead of Beta,
        // alpha, gamma.
        Collections.sort(keys, String.CASE_INSENSITIVE_ORDER);

        listView.setAdapter(new ThermostatNameAdapter(this, keys));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                long id) {
                DebugLog.debug(tag, "selecting device at position " + position);
                String deviceName = (String) view.getTag();
                // Looks up the IP by name; the result is null if the tag matches no key.
                String ip = devices.get(deviceName);

                Intent intent = new Intent(AddDeviceListView.this, AddDeviceConnectView.class);
                intent.putExtra("name", deviceName);
                intent.putExtra("ip", ip);
                // Request code 0 means onActivityResult only finishes this screen through the
                // forwarded RESULT_FIRST_USER path.
                startActivityForResultWithSlide(intent, 0);
            }
        });
    }

}
