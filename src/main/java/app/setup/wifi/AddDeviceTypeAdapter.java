/*
 * Backs a list of selectable device types, binding each DeviceType's label, icon and enabled flag
 * into the add_device_type_list_row layout. The label comes from the literal string when one is
 * set and otherwise from a string resource id, and a disabled entry both hides its arrow and
 * reports itself to the list as not enabled.
 */
package app.setup.wifi;

import RadioThermostat.com.R;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class AddDeviceTypeAdapter extends ArrayAdapter<AddDeviceTypeAdapter.DeviceType> {
  public AddDeviceTypeAdapter(Context context, List<AddDeviceTypeAdapter.DeviceType> deviceTypes) {
    // The text view id lets ArrayAdapter find the row's TextView; getView then overwrites the text
    // ArrayAdapter fills in.
    super(context, R.layout.add_device_type_list_row, R.id.add_device_type_text, deviceTypes);
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    AddDeviceTypeAdapter.DeviceType item = getItem(position);
    // A null item yields no row view at all.
    if (item == null) {
      return null;
    }

    View view = super.getView(position, convertView, parent);
    TextView text = view.findViewById(R.id.add_device_type_text);
    // A non-null label wins over labelResId; with the resource constructor label stays null, and
    // with the string constructor labelResId stays 0.
    if (item.getLabel() != null) {
      text.setText(item.getLabel());
    } else {
      text.setText(item.getLabelResId());
    }

    ImageView icon = view.findViewById(R.id.add_device_type_icon);
    icon.setImageResource(item.getIconResId());

    ImageView arrow = view.findViewById(R.id.add_device_type_arrow);
    // INVISIBLE rather than GONE keeps the arrow's space, so enabled and disabled rows line up.
    arrow.setVisibility(item.isEnabled() ? View.VISIBLE : View.INVISIBLE);
    return view;
  }

  @Override
  public boolean isEnabled(int position) {
    // Disabled entries cannot be clicked or selected in the list view.
    return getItem(position).isEnabled();
  }

  /**
   * Exactly one of label or labelResId is set, depending on the constructor used.
   */
  public static class DeviceType {
    public String label;
    public int labelResId;
    public int iconResId;
    public boolean enabled;

    public DeviceType(String label, int iconResId, boolean enabled) {
      this.label = label;
      this.iconResId = iconResId;
      this.enabled = enabled;
    }

    public DeviceType(int labelResId, int iconResId, boolean enabled) {
      this.labelResId = labelResId;
      this.iconResId = iconResId;
      this.enabled = enabled;
    }

    public int getIconResId() {
      return iconResId;
    }

    public String getLabel() {
      return label;
    }

    public int getLabelResId() {
      return labelResId;
    }

    public boolean isEnabled() {
      return enabled;
    }
  }
}
