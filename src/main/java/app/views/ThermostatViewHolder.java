/*
 * Caches the views of one thermostat row and binds a Thermostat to them. bind chooses between an
 * offline layout and a live layout that shows indoor temperature, mode and, for heating or
 * cooling, the target setpoint. The stored Context supplies strings, colors and a dimension.
 */
package app.views;

import RadioThermostat.com.R;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.lanlatra.android.model.Thermostat;
import net.lanlatra.android.widget.TemperatureView;

public class ThermostatViewHolder {

    public final Context context;
    public final TextView nameView;
    public final TextView offlineLabel;
    public final TextView offlineExplanation;
    public final TextView indoorTempLabel;
    public TemperatureView indoorTemp;
    public final TextView targetTempLabel;
    public TemperatureView targetTemp;
    public final TextView modeView;
    public RelativeLayout awayFlag;
    public ImageView smartShiftIcon;

    public ThermostatViewHolder(Context context, View tableRow) {
        this.context = context;
        nameView = tableRow.findViewById(R.id.thermostat_name);
        indoorTempLabel = tableRow.findViewById(R.id.indoor_temp_label);
        indoorTemp = tableRow.findViewById(R.id.indoor_temp);
        targetTempLabel = tableRow.findViewById(R.id.target_temp_label);
        targetTemp = tableRow.findViewById(R.id.target_temp);
        modeView = tableRow.findViewById(R.id.mode);
        offlineLabel = tableRow.findViewById(R.id.offline_label);
        offlineExplanation = tableRow.findViewById(R.id.offline_explanation);
        awayFlag = tableRow.findViewById(R.id.away_flag);
        smartShiftIcon = tableRow.findViewById(R.id.smart_shift_icon);
    }

    public void bind(Thermostat thermostat, boolean useFahrenheit) {
        nameView.setText(thermostat.getName());
        // A thermostat counts as offline only when it is also not directly connected. A directly
        // connected unit flagged offline still gets the live layout.
        if (thermostat.isOffline() && !thermostat.isDirectlyConnected()) {
            offlineLabel.setVisibility(View.VISIBLE);
            offlineExplanation.setVisibility(View.VISIBLE);
            // isRtcoa selects which of the two offline hint strings is shown: check wifi or check
            // network.
            if (thermostat.isRtcoa()) {
                offlineExplanation.setText(context.getResources().getString(R.string.offline_check_wifi));
            } else {
                offlineExplanation.setText(context.getResources().getString(R.string.offline_check_network));
            }
            indoorTempLabel.setVisibility(View.GONE);
            indoorTemp.setVisibility(View.GONE);
            targetTempLabel.setVisibility(View.GONE);
            targetTemp.setVisibility(View.GONE);
            modeView.setVisibility(View.GONE);
        } else {
            if (thermostat.isAway()) {
                awayFlag.setVisibility(View.VISIBLE);
            }
            indoorTemp.setTemperature(thermostat.getAmbientTemp(), useFahrenheit);
            // When the mode is null, only the name, the away flag and the indoor temperature are
            // bound.
            if (thermostat.getThermostatMode() != null) {
                modeView.setText(thermostat.getThermostatMode().getLabel());
                // Heat and emergency heat show the heat setpoint with red mode text, and cool
                // shows the cool setpoint in blue. In each of these three modes the smart-shift
                // icon appears if isSmartShift is true.
                switch (thermostat.getThermostatMode()) {
                    case HEAT:
                    case EMERGENCY_HEAT:
                        targetTemp.setTemperature(thermostat.getHeatSetpoint(), useFahrenheit);
                        modeView.setTextColor(context.getResources().getColor(R.color.heating_red));
                        if (thermostat.isSmartShift()) smartShiftIcon.setVisibility(View.VISIBLE);
                        break;
                    case COOL:
                        targetTemp.setTemperature(thermostat.getCoolSetpoint(), useFahrenheit);
                        modeView.setTextColor(context.getResources().getColor(R.color.cooling_blue));
                        if (thermostat.isSmartShift()) smartShiftIcon.setVisibility(View.VISIBLE);
                        break;
                    // Every other mode hides the target temperature and its label, and the mode
                    // text takes their place at 18dp.
                    default:
                        targetTempLabel.setVisibility(View.GONE);
                        targetTemp.setVisibility(View.GONE);
                        // These params place modeView at x 0 and at the y read from
                        // location_view_center_row, wrapping its content. They position the view
                        // only when its parent is an AbsoluteLayout.
                        modeView.setLayoutParams(new AbsoluteLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, (int) context.getResources().getDimension(R.dimen.location_view_center_row)));
                        modeView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18.f);
                        break;
                }
            }
        }
    }
}
