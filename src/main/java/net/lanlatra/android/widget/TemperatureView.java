/*
 * Displays a temperature as three text views: the whole number, the decimal part and a degree
 * sign. The constructor styles them from XML attributes with a colour, two sizes and an optional
 * emboss. setTemperature and updateTemperature split the value with FormatUtils and fill in the
 * text, and setColor later recolours all three views.
 */
package net.lanlatra.android.widget;

import RadioThermostat.com.R;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.EmbossMaskFilter;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.support.FormatUtils;
import app.support.ResourceIds;

public class TemperatureView extends RelativeLayout {

    public TextView temp;
    public TextView decimal;
    public TextView degree;

    public TemperatureView(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater inflater = LayoutInflater.from(context);
        View layout = inflater.inflate(R.layout.temperature_view, this);

        temp = layout.findViewById(R.id.temp);
        decimal = layout.findViewById(R.id.decimal);
        degree = layout.findViewById(R.id.degree);

        // Attribute indices are positions in ResourceIds.temperatureView: 0 colour, 1 decimal size,
        // 2 emboss flag, 3 main size.
        TypedArray arr = context.obtainStyledAttributes(attrs, ResourceIds.temperatureView);

        // The defaults are dark grey text, 50px for the number and the degree sign, 25px for the
        // decimal, and no emboss.
        int color = arr.getColor(0, context.getResources().getColor(R.color.dark_grey));
        temp.setTextColor(color);
        decimal.setTextColor(color);
        degree.setTextColor(color);

        float textSize = arr.getDimension(3, 50f);
        float decimalSize = arr.getDimension(1, 25f);
        temp.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        decimal.setTextSize(TypedValue.COMPLEX_UNIT_PX, decimalSize);
        degree.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

        boolean mask = arr.getBoolean(2, false);
        if (mask) {
            float[] direction = new float[]{ 0, -4, 1 };
            // One filter is shared by all three paints. The light comes from direction {0, -4, 1},
            // with ambient 0.66, specular 15 and blur radius 2.
            EmbossMaskFilter emboss = new EmbossMaskFilter(direction, 0.66f, 15, 2f);
            temp.getPaint().setMaskFilter(emboss);
            decimal.getPaint().setMaskFilter(emboss);
            degree.getPaint().setMaskFilter(emboss);
        }
        // The array is recycled only after every attribute has been read.
        arr.recycle();
    }

    public void setTemperature(Double temperature, boolean wholeDegrees) {
        updateTemperature(temperature, wholeDegrees, true);
    }

    /**
     * The isFahrenheit flag is passed to splitTemperature; setTemperature always passes true.
     */
    public void updateTemperature(Double temperature, boolean wholeDegrees, boolean isFahrenheit) {
        if (temp != null) {
            // pieces[0] holds the whole part and pieces[1] holds the decimal digits. When
            // pieces[1] is null, the decimal view keeps the text it showed before.
            String[] pieces = FormatUtils.splitTemperature(temperature, wholeDegrees, isFahrenheit);
            temp.setText(pieces[0]);
            if (pieces[1] != null) {
                decimal.setText("." + pieces[1]);
            }
        } else {
            this.degree.setVisibility(View.GONE);
        }
    }

    public void setColor(int selectedColor) {
        // These colours replace the ones taken from the XML attributes in the constructor.
        this.temp.setTextColor(selectedColor);
        this.decimal.setTextColor(selectedColor);
        this.degree.setTextColor(selectedColor);
    }
}
