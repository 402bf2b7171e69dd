/*
 * Lets the user pick another thermostat whose heat and cool schedules are copied onto the current
 * one. onCreate reads the current uuid and a list of compatible uuids. It lists the session's
 * other thermostats in sorted order through CopyScheduleAdapter, and puts a header above the list
 * and a footer with the copy button below it. The adapter holds the selection: each row click
 * updates it, and updateCopyButton then enables the button. Pressing the button builds a new
 * Schedule from the chosen thermostat, logs an analytics event, stores the schedule on this
 * thermostat and through app.setSchedule, and closes with result 8235.
 */
package net.lanlatra.android.view.schedule;

import RadioThermostat.com.R;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.support.DebugLog;
import c.a.a.n.schedule.CopyScheduleAdapter;

import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.lanlatra.android.model.Schedule;
import net.lanlatra.android.model.ScheduleSettings;
import net.lanlatra.android.model.Thermostat;
import net.lanlatra.android.model.ThermostatMode;

public class CopyScheduleView extends ScheduleView {

    public static final String TAG = CopyScheduleView.class.getSimpleName();

    public ListView thermostatList;
    public TextView headerView;
    public LinearLayout footerView;
    public CopyScheduleAdapter adapter;

    public Button copyButton;

    public String uuid;
    public Thermostat thermostat;

    public List<String> compatibleUuids;

    /**
     * The button state follows the adapter's selection. With nothing selected it is disabled and
     * dimmed to alpha 100 of 255; once a uuid is chosen it is enabled and fully opaque.
     */
    public final void updateCopyButton() {
        if (adapter.getSelectedUuid() == null) {
            copyButton.setEnabled(false);
            copyButton.getBackground().setAlpha(100);
        } else {
            copyButton.setEnabled(true);
            copyButton.getBackground().setAlpha(255);
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        if (session == null)
            return;

        Bundle extras = this.getIntent().getExtras();
        if (extras != null) {
            uuid = extras.getString("uuid");
            compatibleUuids = extras.getStringArrayList("compatibleUuids");
        }

        thermostat = session.getThermostat(uuid);
        // The list is copied so that the current thermostat can be removed, since a thermostat
        // cannot be its own source. Sorting uses Thermostat's natural order.
        List<Thermostat> thermostats = new ArrayList<Thermostat>(session.getThermostats());
        thermostats.remove(thermostat);
        Collections.sort(thermostats);

        setContentView(R.layout.copy_schedule_view);

        thermostatList = findViewById(R.id.thermostat_list);
        headerView = (TextView) LayoutInflater.from(this).inflate(R.layout.copy_schedule_header, null);
        footerView = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.copy_schedule_footer, null);

        thermostatList.addHeaderView(headerView);
        thermostatList.addFooterView(footerView);
        adapter = new CopyScheduleAdapter(this, thermostats, compatibleUuids, session);
        thermostatList.setAdapter(adapter);
        thermostatList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int i, long l) {
                String thermostatId = (String) view.getTag();
                // Clicks on views that carry no uuid tag change nothing.
                if (thermostatId == null)
                    return;
                adapter.setSelectedUuid(thermostatId);
                // Redraws the rows so the new selection shows, then refreshes the button.
                adapter.notifyDataSetChanged();
                updateCopyButton();
            }
        });

        // Copies the selected thermostat's heat and cool schedules onto this thermostat
        copyButton = footerView.findViewById(R.id.copy_btn);
        copyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Thermostat schedulesThermostat = session.getThermostat(adapter.getSelectedUuid());
                // If the selected uuid no longer maps to a thermostat, the screen closes without
                // copying and without setting a result.
                if (schedulesThermostat == null) {
                    DebugLog.debug(TAG, "thermostat with uuid " + adapter.getSelectedUuid() +
                            " is null");
                    finish();
                    return;
                }

                // The new Schedule gets fresh ScheduleSettings objects, one per mode, built from
                // the source thermostat's heat and cool settings.
                Schedule schedule = new Schedule();
                schedule.putScheduleSettings(ThermostatMode.HEAT, new ScheduleSettings(ThermostatMode.HEAT,
                        schedulesThermostat.getSchedule().getScheduleSettings(ThermostatMode.HEAT)));
                schedule.putScheduleSettings(ThermostatMode.COOL, new ScheduleSettings(ThermostatMode.COOL,
                        schedulesThermostat.getSchedule().getScheduleSettings(ThermostatMode.COOL)));

                Map<String, String> params = new HashMap<String, String>();
                // The flag is read before setIsScheduleWizzed(true) below, so it records whether
                // guided setup had already been done before this copy.
                params.put("alreadyWizzed",
                        Boolean.valueOf(thermostat.isScheduleWizzed()).toString());
                params.put("copied", Boolean.TRUE.toString());
                FlurryAgent.logEvent("Finished guided schedule setup", params);

                thermostat.setSchedule(schedule);
                thermostat.setIsScheduleWizzed(true);
                // After storing the schedule on the local thermostat, passes the same schedule to
                // app.setSchedule together with the thermostat's location id.
                app.setSchedule(uuid, thermostat.getLocationId(), schedule, true);

                setResult(8235, null);
                finish();
            }
        });
        // Sets the starting button state from whatever the adapter has selected at creation.
        updateCopyButton();

    }

}
