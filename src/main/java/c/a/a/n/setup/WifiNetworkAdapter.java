/*
 * Lists scanned Wi-Fi networks by SSID; it starts empty and is filled by the caller.
 */
package c.a.a.n.setup;

import RadioThermostat.com.R;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import net.lanlatra.android.model.WifiNetwork;

public class WifiNetworkAdapter extends ArrayAdapter<WifiNetwork> {
	public WifiNetworkAdapter(Context context) {
		super(context, R.layout.select_wifi_list_row, R.id.ssid_name);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final WifiNetwork network = getItem(position);

		View v = super.getView(position, convertView, parent);

		TextView ssidName = v.findViewById(R.id.ssid_name);
		// Overwrites the toString text the base adapter put in ssid_name with the network's SSID.
		ssidName.setText(network.getSSID());
		
		return v;
	}
}
