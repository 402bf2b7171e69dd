/*
 * Lists thermostats as radio-button rows for picking one target to copy a schedule to. Each
 * Thermostat is reduced to a ThermostatItem at construction, and getView renders it with its
 * location name from the shared app state. Rows whose uuid is in compatibleUuids are enabled and
 * show a radio button; the rest show an incompatible notice instead. selectedUuid decides which
 * radio is checked, and setSelectedUuid does not redraw rows by itself.
 */
package c.a.a.n.schedule;

import RadioThermostat.com.R;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.List;

import net.lanlatra.android.MercuryApplication;
import net.lanlatra.android.model.Thermostat;

public class CopyScheduleAdapter extends ArrayAdapter<CopyScheduleAdapter.ThermostatItem> {
    /**
     * Copies uuid, name and location id out of a Thermostat when built, so later changes to that
     * Thermostat do not show here.
     */
    public static class ThermostatItem {
        public String uuid;
        public String name;
        public String locationId;

        public ThermostatItem(Thermostat t) {
            this.uuid = t.getUUID();
            this.name = t.getName();
            this.locationId = t.getLocationId();
        }

        public String getLocationId() {
            return locationId;
        }

        public String getName() {
            return name;
        }

        public String getUuid() {
            return uuid;
        }
    }

    public String selectedUuid;

    /**
     * A null list marks every row incompatible.
     */
    public List<String> compatibleUuids;

    public String getSelectedUuid() {
        return selectedUuid;
    }

    public void setSelectedUuid(String selectedUuid) {
        this.selectedUuid = selectedUuid;
    }

    public MercuryApplication.AppState session;

    public LayoutInflater inflater;

    public CopyScheduleAdapter(Context context, List<Thermostat> thermostats, List<String> compatibleUuids, MercuryApplication.AppState session) {
        super(context, R.layout.copy_schedule_row);

        inflater = LayoutInflater.from(context);
        this.compatibleUuids = compatibleUuids;
        this.session = session;

        // Items keep the order of the thermostats list.
        for (Thermostat t : thermostats) {
            this.add(new ThermostatItem(t));
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row;

        // Rows can be recycled, which is why both branches below reset enabled state, visibility
        // and tag, and the checked state is set for every row.
        if (convertView == null) {
            row = inflater.inflate(R.layout.copy_schedule_row, null);
        } else {
            row = convertView;
        }

        ThermostatItem item = this.getItem(position);
        ((TextView) row.findViewById(R.id.thermostat_name)).setText(item.getName());
        ((TextView) row.findViewById(R.id.location_name)).setText(
                session.getLocation(item.getLocationId()).getName());

        TextView incompatible = row.findViewById(R.id.incompatible);
        RadioButton radioButton = row.findViewById(R.id.radio);

        if (compatibleUuids != null && compatibleUuids.contains(item.getUuid())) {
            row.setEnabled(true);
            incompatible.setVisibility(View.GONE);
            radioButton.setVisibility(View.VISIBLE);
            // The tag holds the uuid only for choosable rows; incompatible rows get a null tag.
            row.setTag(item.getUuid());
        }
        else {
            row.setEnabled(false);
            incompatible.setVisibility(View.VISIBLE);
            radioButton.setVisibility(View.GONE);
            row.setTag(null);
        }

        // A null selectedUuid leaves every radio unchecked.
        radioButton.setChecked(item.getUuid().equals(selectedUuid));

        return row;
    }
}
