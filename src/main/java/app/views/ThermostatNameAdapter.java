/*
 * Lists thermostat names in add_device_list_row rows. Each name is written into the row's text
 * view and also set as the row's tag, so code holding the view can read the name back.
 */
package app.views;

import RadioThermostat.com.R;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public class ThermostatNameAdapter extends ArrayAdapter<String> {
    public LayoutInflater inflater;

    public ThermostatNameAdapter(Context context, List<String> objects) {
        super(context, R.layout.add_device_list_row, objects);
        inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // A given convertView is reused as is. Only when none is passed is a new row inflated,
        // with no parent.
        if (view == null) view = inflater.inflate(R.layout.add_device_list_row, null);
        String item = getItem(position);
        TextView nameView = view.findViewById(R.id.thermostat_name);
        nameView.setText(item);
        view.setTag(item);
        return view;
    }
}
