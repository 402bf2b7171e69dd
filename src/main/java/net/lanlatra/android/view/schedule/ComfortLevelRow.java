/*
 * Shows one comfort level row whose efficiency level comes from an XML attribute on the view. The
 * constructor inflates the row layout, derives the label, the percent text and the check badge
 * from that level, and paints a two-colour vertical gradient. updateDescription must be called to
 * pick the level's five temps for heat or cooling and write the matching description; until then
 * getTemps returns null.
 */
package net.lanlatra.android.view.schedule;

import RadioThermostat.com.R;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.support.FormatUtils;
import app.support.ResourceIds;

import net.lanlatra.android.model.ThermostatMode;

public class ComfortLevelRow extends RelativeLayout
{
    /**
     * Declaration order matters: the ordinal indexes gradientColors, and the XML attribute must
     * give one of these names exactly.
     */
    static public enum EfficiencyLevel
    {
        SUPER_EFFICIENCY,
        HIGH_EFFICIENCY,
        STANDARD,
        LOW_EFFICIENCY,
        VERY_LOW_EFFICIENCY
    }

    // Corresponds to EfficiencyLevel enum
    public int[] gradientColors = new int[] {
            0xffacde51,
            0xffaedf54,
            0xffbae56a,
            0xffcaee87,
            0xffdaf7a5,
            0xffe5fdb9
    };

    public EfficiencyLevel efficiency;

    public RelativeLayout background;
    public TextView percentText;
    public TextView costText;
    public TextView labelText;
    public TextView descriptionText;
    public ImageView checkBadge;
    /**
     * Five temps chosen by updateDescription; null before its first call.
     */
    public double[] temps;

    public ComfortLevelRow(Context context, AttributeSet attrs) {
        super(context, attrs);
        View row = LayoutInflater.from(context).inflate(R.layout.comfort_level_row, this);

        background = row.findViewById(R.id.background);
        percentText = row.findViewById(R.id.percent);
        costText = row.findViewById(R.id.cost);
        labelText = row.findViewById(R.id.label);
        descriptionText = row.findViewById(R.id.description);
        checkBadge = row.findViewById(R.id.checkbadge);

        TypedArray styledAttrs = context.obtainStyledAttributes(attrs, ResourceIds.comfortLevelRow);
        // valueOf needs the attribute text to match a constant name exactly. Any other text throws
        // IllegalArgumentException, and a missing attribute gives null, which valueOf rejects with
        // a NullPointerException.
        efficiency = EfficiencyLevel.valueOf(styledAttrs.getString(0));
        styledAttrs.recycle();

        // 8% is the default, kept by SUPER_EFFICIENCY and STANDARD; HIGH_EFFICIENCY clears it.
        String percent = "8%";
        String label = null;
        switch(efficiency) {
            case SUPER_EFFICIENCY:
                costText.setText("less cost");
                label = "Super Efficiency";
                break;
            case HIGH_EFFICIENCY:
                percent = null;
                label = "High Efficiency";
                break;
            case STANDARD:
                label = "Standard";
                break;
            case LOW_EFFICIENCY:
                percent = "16%";
                label = "Low Efficiency";
                break;
            case VERY_LOW_EFFICIENCY:
                percent = "24%";
                label = "Very Low Efficiency";
                break;
        }

        labelText.setText(label);
        // Rows with a percent show it and hide the badge; the HIGH_EFFICIENCY row hides the
        // percent and cost text and keeps the badge.
        if (percent != null) {
            percentText.setText(percent);
            checkBadge.setVisibility(GONE);
        }
        else {
            percentText.setVisibility(GONE);
            costText.setVisibility(GONE);
        }

        // Each row blends its own colour into the next entry; for example, VERY_LOW_EFFICIENCY
        // (ordinal 4) uses entries 4 and 5, which is why the array holds six colours for five
        // levels.
        GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[] {gradientColors[efficiency.ordinal()],
                           gradientColors[efficiency.ordinal() + 1]});
        background.setBackgroundDrawable(gradient);
    }

    public void updateDescription(ThermostatMode mode, boolean fahrenheit) {
        // Update the description
        boolean isHeat = (mode == ThermostatMode.HEAT);
        String modeWord = (isHeat ? "heating" : "cooling");
        String description = null;
        // temps[0] is the value quoted in each description; for example, STANDARD in heat quotes
        // 70.
        switch(efficiency) {
            case SUPER_EFFICIENCY:
                temps = isHeat ? new double[]{66, 58, 66, 58, 60} : new double[]{80, 87, 80, 84, 87};
                description = "When you're at home, the target " + modeWord + " temp will be around " +
                        FormatUtils.formatTemperature(temps[0], fahrenheit);
                break;
            case HIGH_EFFICIENCY:
                temps = isHeat ? new double[]{68, 60, 68, 60, 62} : new double[]{78, 85, 78, 82, 85};
                description = "Use ENERGY STAR's " +
                        FormatUtils.formatTemperature(temps[0], fahrenheit) + " target recommended for saving energy";
                break;
            case STANDARD:
                temps = isHeat ? new double[]{70, 62, 70, 62, 64} : new double[]{76, 83, 76, 80, 83};
                description = "Keep your home around " +
                        FormatUtils.formatTemperature(temps[0], fahrenheit) + " \u2013 a balance of comfort & efficiency ";
                break;
            case LOW_EFFICIENCY:
                temps = isHeat ? new double[]{72, 64, 72, 64, 66} : new double[]{74, 81, 74, 78, 81};
                description = "When you're at home, the target " + modeWord + " temp will be around " +
                        FormatUtils.formatTemperature(temps[0], fahrenheit);
                break;
            // The default branch covers VERY_LOW_EFFICIENCY, the only level left.
            default:
                temps = isHeat ? new double[]{74, 66, 74, 66, 68} : new double[]{72, 79, 72, 76, 79};
                description = "The target " + modeWord + " temp will be around " +
                        FormatUtils.formatTemperature(temps[0], fahrenheit);
                break;
        }

        descriptionText.setText(description);
    }

    public double[] getTemps() {
        return temps;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Every event on its way to the children is also given to this row's own onTouchEvent;
        // returning false lets the children still receive it.
        onTouchEvent(ev);
        return false;
    }
}
