/*
 * Lists the account's locations by name for the user to pick one, sorted by the natural ordering
 * of Location.
 */
package c.a.a.n.setup;

import RadioThermostat.com.R;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.Collections;
import java.util.List;

import net.lanlatra.android.model.Location;

public class LocationAdapter extends ArrayAdapter<LocationAdapter.LocationItem> {
	public class LocationItem
	{
		public String locationId;
		public String name;
		
		public LocationItem(Location l) {
			this.locationId = l.getId();
			this.name = l.getName();
		}
		
		public String getLocationId() {
			return locationId;
		}
		public String getName() {
			return name;
		}

	}
		
	
	
	public LocationAdapter(Context context, List<Location> locations) {
		super(context, R.layout.select_location_list_row, R.id.location_name);
		
		// Sorts the caller's list in place, so the caller sees the new order too.
		if (!locations.isEmpty()) {
			Collections.sort(locations);
		}
								
		for(Location l : locations) {
			add(new LocationItem(l));
		}
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The base adapter inflates or reuses the row and writes the item's toString into
		// location_name; the location name is then written over it.
		View v = super.getView(position, convertView, parent);
		
		LocationItem item = getItem(position);
		TextView locationName = v.findViewById(R.id.location_name);
		locationName.setText(item.getName());
		
		return v;
	}
}
