/*
 * Shows how a temperature change affects energy cost, using the signed change, an up or down icon,
 * and a percentage range worded as an increase or a decrease. The heat flag decides whether a
 * positive change counts as raising or lowering cost. It is set through setIsHeat and is false
 * until then.
 */
package net.lanlatra.android.widget;

import RadioThermostat.com.R;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.support.FormatUtils;

public class CostDifferenceView extends RelativeLayout {

    public ImageView icon;
    public TextView change;
    public TextView changeLabel;
    public TextView percent;
    public boolean heat;

    public CostDifferenceView(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater inflater = LayoutInflater.from(context);

        View layout = inflater.inflate(R.layout.cost_difference_view, this);
        icon = layout.findViewById(R.id.cost_icon);
        change = layout.findViewById(R.id.change);
        changeLabel = layout.findViewById(R.id.change_label);
        percent = layout.findViewById(R.id.percent);
    }

    public void updateCostText(double difference, boolean isFahrenheit) {
        // low and high are the two ends of the percentage range printed in the sentence below.
        int low = FormatUtils.scaleShort(difference, isFahrenheit);
        int high = FormatUtils.scaleLong(difference, isFahrenheit);

        String changeText = FormatUtils.formatSignedTemp(difference, isFahrenheit);
        change.setText(changeText);

        // When there is no change, the icon is hidden and the percentage sentence is cleared.
        if (difference == 0) {
            icon.setImageResource(R.drawable.ic_costs_up);
            icon.setVisibility(View.INVISIBLE);
            change.setTextColor(getResources().getColor(R.color.medium_grey));
            changeLabel.setTextColor(getResources().getColor(R.color.medium_grey));
            percent.setText("");

        } else {
            // Cost rises when the heating setting goes up or the cooling setting goes down. For
            // example, heat true with difference 2 takes this branch, and so does heat false with
            // difference -1.
            if (difference > 0 && heat || difference < 0 && !heat) {
                icon.setVisibility(View.VISIBLE);
                icon.setImageResource(R.drawable.ic_costs_up);
                change.setTextColor(getResources().getColor(R.color.medium_grey));
                changeLabel.setTextColor(getResources().getColor(R.color.medium_grey));

                percent.setTextColor(getResources().getColor(R.color.medium_grey));
                percent.setText("increases " + (heat ? "heating" : "cooling") + " costs " + low + "% to " + high + "%");
            } else {
                icon.setVisibility(View.VISIBLE);
                icon.setImageResource(R.drawable.ic_costs_down);
                change.setTextColor(getResources().getColor(R.color.efficient_green));
                changeLabel.setTextColor(getResources().getColor(R.color.efficient_green));


                // Savings are shown capped
                high = high > 100 ? 100 : high;
                // For example, a range of 80 to 120 is shown as 75% to 100%.
                low = low > 75 ? 75 : low;

                percent.setTextColor(getResources().getColor(R.color.efficient_green));
                percent.setText("decreases " + (heat ? "heating" : "cooling") + " costs " + low + "% to " + high + "%");
            }
        }
    }

    public void setIsHeat(boolean heat) {
        this.heat = heat;
    }
}
